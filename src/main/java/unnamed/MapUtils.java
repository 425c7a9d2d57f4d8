package unnamed;

public final class MapUtils {
    private MapUtils() {
    }

    // A HashMap capacity that holds n entries under the default load factor without rehashing.
    public static int capacityFor(int n) {
        return (int) Math.ceil(n / 0.75);
    }
}
