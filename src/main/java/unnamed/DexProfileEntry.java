package unnamed;

import java.util.TreeMap;

// One dex file's profile data: its key and checksum, its type and method counts, its methods
// (method index to flags: HOT, STARTUP, POST_STARTUP) and its class (type) indices.
public final class DexProfileEntry {
    public static final int HOT = 1;
    public static final int STARTUP = 2;
    public static final int POST_STARTUP = 4;

    public final String apkName;
    public final String key;
    public final long checksum;
    public long typeIdCount;
    public final int numMethodIds;
    public final TreeMap<Integer, Integer> methods = new TreeMap<>();
    public int[] classes;

    public DexProfileEntry(String apkName, String key, long checksum, int numMethodIds, int[] classes) {
        this.apkName = apkName;
        this.key = key;
        this.checksum = checksum;
        this.numMethodIds = numMethodIds;
        this.classes = classes;
    }
}
