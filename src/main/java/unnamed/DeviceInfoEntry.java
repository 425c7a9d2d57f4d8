/*
 * An immutable pair of a string key and a value of any type.
 */
package unnamed;

public final class DeviceInfoEntry {
    public final String key;
    public final Object value;

    public DeviceInfoEntry(String key, Object value) {
        this.key = key;
        this.value = value;
    }
}
