package unnamed;

import java.util.function.Supplier;

// Computes its value once, on first use, and keeps it.
public final class LazyService {
    private Supplier<?> provider;
    private Object value;

    public LazyService(Supplier<?> provider) {
        this.provider = provider;
    }

    public synchronized Object getValue() {
        if (provider != null) {
            value = provider.get();
            provider = null;
        }
        return value;
    }
}
