/*
 * Mutable holder of four layout settings: orientation, span count and two flags.
 */
package unnamed;

public final class StyleAttributes {
    public int orientation;
    public int spanCount;
    public boolean reverseLayout;
    public boolean stackFromEnd;
}
