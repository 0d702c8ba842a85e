/*
 * Holds one constant and cannot be instantiated.
 */
package belsarix;

/**
 * 示例 PDF 所在目录，相对于运行时的工作目录
 */
public final class SamplePaths {
    public static final String sampleDir = "samples";

    private SamplePaths() {
    }
}
