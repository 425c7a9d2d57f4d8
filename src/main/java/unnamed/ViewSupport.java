/*
 * Holds one mutable static int, initMarker, shared across the whole process.
 */
package unnamed;

public final class ViewSupport {
    public static int initMarker;

    private ViewSupport() {
    }
}
