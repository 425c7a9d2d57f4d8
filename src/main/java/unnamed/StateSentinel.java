/*
 * A marker object compared by identity; toString shows its name in angle brackets, as <NAME>.
 */
package unnamed;

// A named marker state.
public final class StateSentinel {
    public final String name;
    public final int mask;

    public StateSentinel(String name, int mask) {
        this.name = name;
        this.mask = mask;
    }

    @Override
    public String toString() {
        return "<" + name + ">";
    }
}
