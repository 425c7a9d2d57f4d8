/*
 * An immutable description of a font file: its weight and whether it is italic.
 */
package unnamed;

public final class FontFile {
    public final int weight;
    public final boolean italic;

    public FontFile(int weight, boolean italic) {
        this.weight = weight;
        this.italic = italic;
    }
}
