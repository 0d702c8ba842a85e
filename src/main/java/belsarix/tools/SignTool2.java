/*
 * Holds an empty entry point; running main does nothing.
 */
package belsarix.tools;

public class SignTool2 {

  public static void main(String[] args) throws Exception {
  }

}
