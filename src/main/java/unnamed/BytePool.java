package unnamed;

// The type of FontLoader.emptyPool: a pool of the given capacity.
public final class BytePool {
    public final int capacity;

    public BytePool(int capacity) {
        this.capacity = capacity;
    }
}
