/*
 * Holds stamp settings: page mode, page list, position, size and image.
 */
package belsarix.tools.eqianbao;

public interface StampTool {
    final static class StampParams {
        public int pageMode;
        public String pages;
        public float posX, posY;
        public float width, height;
        public String imageData;
    }
}
