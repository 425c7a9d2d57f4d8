/*
 * A mutable holder of five int image measurements, which callers fill in field by field.
 */
package unnamed;

public final class ImageMetadata {
    public int rawWidth;
    public int rawHeight;
    public int width;
    public int height;
    public int rotationDegrees;
}
