/*
 * Reads and writes ART baseline profiles. readProfile parses a version 010 body into
 * DexProfileEntry objects, readMetadata merges class lists and type counts from the metadata into
 * those same entries, and transcodeAndWriteBody writes them out in the version a device reads. The
 * entries are mutated in place, so readMetadata takes readProfile's result and writing follows
 * both. Numbers are little-endian unsigned integers of one, two or four bytes, and index lists are
 * mostly delta-coded. The thread-context helpers used around a coroutine resume also live here.
 */
package unnamed;

import android.content.Context;
import android.content.res.Resources;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Map;
import java.util.zip.DataFormatException;
import java.util.zip.DeflaterOutputStream;
import java.util.zip.Inflater;

public final class StreamUtils {
    /**
     * Four magic bytes that precede a profile's version; writeSections counts their length when it
     * computes section offsets.
     */
    public static final byte[] profileMagic = {'p', 'r', 'o', 0};
    /**
     * Magic bytes of the metadata stream, which readMetadata takes after this magic and its
     * version.
     */
    public static final byte[] metadataMagic = {'p', 'r', 'm', 0};
    /**
     * Marks that no thread element was put in place, so restoreThreadContext does nothing for it.
     */
    public static final Object noThreadElements = new StateSentinel("NO_THREAD_ELEMENTS", 3);

    // ART profile versions (N, O, O MR1, P, S) and metadata versions.
    static final byte[] V001 = version("001");
    static final byte[] V005 = version("005");
    static final byte[] V009 = version("009");
    static final byte[] V010 = version("010");
    static final byte[] V015 = version("015");
    /**
     * Metadata version 002; metadata version 001 shares V001's bytes.
     */
    static final byte[] METADATA_V002 = version("002");

    private StreamUtils() {
    }

    /**
     * Three digits plus a trailing NUL byte, four bytes in all, in the form compared with
     * Arrays.equals throughout this class.
     */
    private static byte[] version(String digits) {
        return (digits + "\0").getBytes(Charsets.defaultCharset);
    }

    // Puts the context's thread element in place; noThreadElements when there is none.
    public static Object updateThreadContext(CoroutineContext context, Object countOrElement) {
        if (countOrElement instanceof ThreadContextElement) {
            return ((ThreadContextElement) countOrElement).updateThreadContext(context);
        }
        return noThreadElements;
    }

    public static void restoreThreadContext(CoroutineContext context, Object oldValue) {
        // Only an old value produced by an element needs undoing; the element is looked up again
        // in the context rather than kept.
        if (oldValue != noThreadElements) {
            ((ThreadContextElement) context.get(CoroutineKeys.threadContextKey)).restoreThreadContext(context, oldValue);
        }
    }

    // A new empty file in the cache dir, or null.
    public static File getTempFile(Context context) {
        try {
            // createTempFile with a null suffix gives the file a .tmp suffix; an IOException, such
            // as an unwritable cache dir, yields null.
            return File.createTempFile("font", null, context.getCacheDir());
        } catch (IOException e) {
            return null;
        }
    }

    public static boolean copyResourceToFile(File file, Resources resources, int id) {
        // Both streams are closed by try-with-resources. Any read or write failure returns false,
        // and the file may then hold part of the resource.
        try (InputStream in = resources.openRawResource(id); OutputStream out = new FileOutputStream(file)) {
            in.transferTo(out);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    // Reads the body of a baseline profile as build tools ship it (version 010), after its
    // magic and version.
    public static DexProfileEntry[] readProfile(InputStream in, byte[] version, String apkName) throws IOException {
        // Only 010 bodies are parsed; any other version is rejected before anything is read.
        if (!Arrays.equals(version, V010)) {
            throw new IllegalStateException("Unsupported version");
        }
        // The dex count is a single byte outside the compressed body, so a profile holds at most
        // 255 dex files.
        int dexCount = (int) readUInt(in, 1);
        // From here every read comes from the inflated body; readCompressedBody also insists that
        // the outer stream ends right after the body.
        InputStream data = readCompressedBody(in);
        DexProfileEntry[] entries = new DexProfileEntry[dexCount];
        int[] classCounts = new int[dexCount];
        long[] hotRegionSizes = new long[dexCount];
        // All headers come first, so each dex file's hot-region size and class count are kept for
        // the second pass.
        for (int i = 0; i < dexCount; i++) {
            int keySize = (int) readUInt(data, 2);
            classCounts[i] = (int) readUInt(data, 2);
            hotRegionSizes[i] = readUInt(data, 4);
            long checksum = readUInt(data, 4);
            int numMethodIds = (int) readUInt(data, 4);
            String key = new String(CoroutineHelpers.readBytes(data, keySize), Charsets.defaultCharset);
            entries[i] = new DexProfileEntry(apkName, key, checksum, numMethodIds, null);
        }
        for (int i = 0; i < dexCount; i++) {
            DexProfileEntry entry = entries[i];
            readHotMethods(data, entry, hotRegionSizes[i]);
            entry.classes = readClasses(data, classCounts[i]);
            // The bitmap holds two blocks of numMethodIds bits: bit m is startup and bit m +
            // numMethodIds is post-startup. For 10 methods that is 20 bits, read as 3 bytes;
            // BitSet.valueOf counts bits from the low bit of the first byte.
            BitSet bitmap = BitSet.valueOf(CoroutineHelpers.readBytes(data, bitmapSize(2 * entry.numMethodIds)));
            for (int method = 0; method < entry.numMethodIds; method++) {
                int flags = (bitmap.get(method) ? DexProfileEntry.STARTUP : 0)
                        | (bitmap.get(method + entry.numMethodIds) ? DexProfileEntry.POST_STARTUP : 0);
                if (flags != 0) {
                    // merge ORs with any HOT flag that readHotMethods already set, so a hot
                    // startup method ends up with flags 3.
                    entry.methods.merge(method, flags, (a, b) -> a | b);
                }
            }
        }
        // ByteArrayInputStream.available is exact, so this catches a body longer than its headers
        // describe.
        if (data.available() != 0) {
            throw new IllegalStateException("Unread profile data");
        }
        return entries;
    }

    private static void readHotMethods(InputStream data, DexProfileEntry entry, long regionSize) throws IOException {
        // The region's end is measured as bytes left in the body: with 100 bytes left and a region
        // of 40, reading stops when 60 remain.
        long end = data.available() - regionSize;
        if (end < 0) {
            throw new IllegalStateException("Hot method region too large");
        }
        int method = 0;
        while (data.available() > end) {
            // Method indices are deltas: 5, 3 and 10 mean methods 5, 8 and 18.
            method += (int) readUInt(data, 2);
            entry.methods.put(method, DexProfileEntry.HOT);
            // Inline caches are parsed only to be skipped; the entry keeps just the HOT flag.
            for (int caches = (int) readUInt(data, 2); caches > 0; caches--) {
                readUInt(data, 2);
                int pcMapSize = (int) readUInt(data, 1);
                // 6 and 7 stand for missing types and megamorphic caches, with no types listed.
                if (pcMapSize == 6 || pcMapSize == 7) {
                    continue;
                }
                for (; pcMapSize > 0; pcMapSize--) {
                    // Each listed item is a byte, then a count byte and that many two-byte values.
                    readUInt(data, 1);
                    CoroutineHelpers.readBytes(data, 2 * (int) readUInt(data, 1));
                }
            }
        }
        // A cache that ran past the region's end leaves fewer bytes than expected.
        if (data.available() != end) {
            throw new IllegalStateException("Hot method region overrun");
        }
    }

    // Merges the .profm metadata (versions 001 and 002), after its magic and version, into
    // the profile read for desiredVersion.
    public static DexProfileEntry[] readMetadata(InputStream in, byte[] metaVersion, byte[] desiredVersion,
            DexProfileEntry[] profile) throws IOException {
        boolean v001 = Arrays.equals(metaVersion, V001);
        if (!v001 && !Arrays.equals(metaVersion, METADATA_V002)) {
            throw new IllegalStateException("Unsupported meta version");
        }
        if (v001 && Arrays.equals(desiredVersion, V015)) {
            throw new IllegalStateException("Metadata version 001 has no type counts for version 015");
        }
        // Metadata version 001 stores the dex count in one byte, version 002 in two.
        int dexCount = (int) readUInt(in, v001 ? 1 : 2);
        InputStream data = readCompressedBody(in);
        if (dexCount != profile.length) {
            throw new IllegalStateException("Mismatched number of dex files found in metadata");
        }
        // Version 001 lists all keys and class counts first, then each dex file's delta-coded
        // classes. The keys must match the profile in the same order, and the classes replace the
        // profile's own.
        if (v001) {
            String[] keys = new String[dexCount];
            int[] classCounts = new int[dexCount];
            for (int i = 0; i < dexCount; i++) {
                int keySize = (int) readUInt(data, 2);
                classCounts[i] = (int) readUInt(data, 2);
                keys[i] = new String(CoroutineHelpers.readBytes(data, keySize), Charsets.defaultCharset);
            }
            for (int i = 0; i < dexCount; i++) {
                if (!profile[i].key.equals(keys[i])) {
                    throw new IllegalStateException("Order of dex files in metadata did not match baseline");
                }
                profile[i].classes = readClasses(data, classCounts[i]);
            }
            return profile;
        }
        // Version 002 records are self-contained and are matched to profile entries by name rather
        // than by position.
        for (int i = 0; i < dexCount; i++) {
            // A two-byte field that is read and not used.
            readUInt(data, 2);
            String key = new String(CoroutineHelpers.readBytes(data, (int) readUInt(data, 2)), Charsets.defaultCharset);
            long typeIdCount = readUInt(data, 4);
            int[] classes = readClasses(data, (int) readUInt(data, 2));
            // The dex name is the part after '!', or after ':' when there is no '!'. For example,
            // base.apk!classes2.dex gives classes2.dex, while a key with neither separator gets
            // indexOf -1 and so stays whole.
            String dexName = key.substring(key.indexOf(key.contains("!") ? '!' : ':') + 1);
            DexProfileEntry entry = null;
            // When several entries share that name, the last one in the profile is used.
            for (DexProfileEntry candidate : profile) {
                if (candidate.key.equals(dexName)) {
                    entry = candidate;
                }
            }
            if (entry == null) {
                throw new IllegalStateException("Missing profile key: " + key);
            }
            entry.typeIdCount = typeIdCount;
            // Classes are replaced only for a 001 target. The type count is kept for every target,
            // and writeSections needs it for 015.
            if (Arrays.equals(desiredVersion, V001)) {
                entry.classes = classes;
            }
        }
        return profile;
    }

    // Writes the profile body in the desired version (001, 005, 009, 010 or 015); false for
    // any other.
    public static boolean transcodeAndWriteBody(OutputStream out, byte[] desiredVersion, DexProfileEntry[] entries)
            throws IOException {
        if (Arrays.equals(desiredVersion, V015)) {
            writeSections(out, entries);
        } else if (Arrays.equals(desiredVersion, V010) || Arrays.equals(desiredVersion, V009)) {
            // 009 writes each dex file's data right after its header; 010 writes all headers
            // first, then all data.
            boolean interleaved = Arrays.equals(desiredVersion, V009);
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            for (DexProfileEntry entry : entries) {
                String key = dexKey(entry, "!");
                writeUInt(body, utf8Length(key), 2);
                writeUInt(body, entry.classes.length, 2);
                // The hot region size is hotMethodCount times 4, because writeHotMethods writes
                // two two-byte values per hot method.
                writeUInt(body, hotMethodCount(entry) * 4L, 4);
                writeUInt(body, entry.checksum, 4);
                writeUInt(body, entry.numMethodIds, 4);
                body.write(key.getBytes(Charsets.defaultCharset));
                if (interleaved) {
                    writeEntryData(body, entry);
                }
            }
            if (!interleaved) {
                for (DexProfileEntry entry : entries) {
                    writeEntryData(body, entry);
                }
            }
            // As in readProfile, the one-byte dex count sits outside the compressed body.
            writeUInt(out, entries.length, 1);
            writeCompressed(out, body.toByteArray());
        } else if (Arrays.equals(desiredVersion, V005)) {
            // 005 is uncompressed. Every profiled method, not only hot ones, is written as an
            // absolute index with an empty cache count, and classes are absolute too.
            writeUInt(out, entries.length, 1);
            for (DexProfileEntry entry : entries) {
                String key = dexKey(entry, ":");
                writeUInt(out, utf8Length(key), 2);
                writeUInt(out, entry.classes.length, 2);
                writeUInt(out, entry.methods.size() * 4L, 4);
                writeUInt(out, entry.checksum, 4);
                out.write(key.getBytes(Charsets.defaultCharset));
                for (int method : entry.methods.keySet()) {
                    writeUInt(out, method, 2);
                    writeUInt(out, 0, 2);
                }
                for (int type : entry.classes) {
                    writeUInt(out, type, 2);
                }
            }
        } else if (Arrays.equals(desiredVersion, V001)) {
            // 001 has a two-byte dex count and gives method and class counts in the header instead
            // of a region size.
            writeUInt(out, entries.length, 2);
            for (DexProfileEntry entry : entries) {
                String key = dexKey(entry, ":");
                writeUInt(out, utf8Length(key), 2);
                writeUInt(out, entry.methods.size(), 2);
                writeUInt(out, entry.classes.length, 2);
                writeUInt(out, entry.checksum, 4);
                out.write(key.getBytes(Charsets.defaultCharset));
                for (int method : entry.methods.keySet()) {
                    writeUInt(out, method, 2);
                }
                for (int type : entry.classes) {
                    writeUInt(out, type, 2);
                }
            }
        } else {
            return false;
        }
        return true;
    }

    // Version 015: a table of sections (type, offset, size, inflated size or 0), then the
    // dex files (plain), the classes and the methods (both compressed); each dex file's methods
    // are its flags, its bitmap and its hot methods.
    private static void writeSections(OutputStream out, DexProfileEntry[] entries) throws IOException {
        ByteArrayOutputStream dexFiles = new ByteArrayOutputStream();
        ByteArrayOutputStream classes = new ByteArrayOutputStream();
        ByteArrayOutputStream methods = new ByteArrayOutputStream();
        // Each dex file's index i, written again in the class and method records, ties those
        // records back to its place in this list.
        writeUInt(dexFiles, entries.length, 2);
        for (int i = 0; i < entries.length; i++) {
            DexProfileEntry entry = entries[i];
            String key = dexKey(entry, "!");
            writeUInt(dexFiles, entry.checksum, 4);
            writeUInt(dexFiles, entry.typeIdCount, 4);
            writeUInt(dexFiles, entry.numMethodIds, 4);
            writeUInt(dexFiles, utf8Length(key), 2);
            dexFiles.write(key.getBytes(Charsets.defaultCharset));

            writeUInt(classes, i, 2);
            writeUInt(classes, entry.classes.length, 2);
            writeClasses(classes, entry);

            ByteArrayOutputStream data = new ByteArrayOutputStream();
            int flags = 0;
            for (int methodFlags : entry.methods.values()) {
                flags |= methodFlags;
            }
            // The flags word is the OR of every method's flags. With only HOT methods it is 1, and
            // writeBitmap then writes no bitmap bytes.
            writeUInt(data, flags, 2);
            writeBitmap(data, entry, flags);
            writeHotMethods(data, entry);
            writeUInt(methods, i, 2);
            writeUInt(methods, data.size(), 4);
            data.writeTo(methods);
        }
        // Only the dex file section stays uncompressed, which its inflated size of 0 records.
        byte[][] contents = {dexFiles.toByteArray(), compress(classes.toByteArray()), compress(methods.toByteArray())};
        int[] types = {0, 2, 3};
        long[] inflated = {0, classes.size(), methods.size()};
        // Offsets count from the start of the file: 4 magic bytes, 4 version bytes, the 4-byte
        // section count and 16 bytes per table entry. With three sections, the first starts at 60.
        long offset = profileMagic.length + V015.length + 4 + 16L * contents.length;
        writeUInt(out, contents.length, 4);
        for (int i = 0; i < contents.length; i++) {
            writeUInt(out, types[i], 4);
            writeUInt(out, offset, 4);
            writeUInt(out, contents[i].length, 4);
            writeUInt(out, inflated[i], 4);
            // Sections follow one another in table order, so each offset adds the previous
            // section's stored, compressed length.
            offset += contents[i].length;
        }
        for (byte[] content : contents) {
            out.write(content);
        }
    }

    // The hot methods, the classes, then the bitmap of startup and post-startup methods.
    private static void writeEntryData(OutputStream out, DexProfileEntry entry) throws IOException {
        writeHotMethods(out, entry);
        writeClasses(out, entry);
        // The flags here always ask for both blocks, even when no method has either flag.
        writeBitmap(out, entry, DexProfileEntry.STARTUP | DexProfileEntry.POST_STARTUP);
    }

    // Each hot method as a delta from the one before, with no inline caches.
    private static void writeHotMethods(OutputStream out, DexProfileEntry entry) throws IOException {
        int last = 0;
        for (Map.Entry<Integer, Integer> method : entry.methods.entrySet()) {
            if ((method.getValue() & DexProfileEntry.HOT) != 0) {
                // Only HOT methods are written, each as a delta from the previous hot method;
                // TreeMap iterates keys in ascending order, so readHotMethods can add the deltas
                // back up.
                writeUInt(out, method.getKey() - last, 2);
                writeUInt(out, 0, 2);
                last = method.getKey();
            }
        }
    }

    // One block of numMethodIds bits for each of startup and post-startup set in flags, in that
    // order, rounded up to whole bytes.
    private static void writeBitmap(OutputStream out, DexProfileEntry entry, int flags) throws IOException {
        BitSet bitmap = new BitSet();
        int blocks = 0;
        for (int flag : new int[] {DexProfileEntry.STARTUP, DexProfileEntry.POST_STARTUP}) {
            if ((flags & flag) != 0) {
                for (Map.Entry<Integer, Integer> method : entry.methods.entrySet()) {
                    // Setting false leaves a bit clear, so only methods carrying this flag are
                    // marked in the current block.
                    bitmap.set(method.getKey() + blocks * entry.numMethodIds, (method.getValue() & flag) != 0);
                }
                blocks++;
            }
        }
        // BitSet.toByteArray drops trailing zero bytes, so copyOf pads or cuts to the exact size;
        // 10 methods with both flags give 20 bits, which is 3 bytes.
        out.write(Arrays.copyOf(bitmap.toByteArray(), bitmapSize(blocks * entry.numMethodIds)));
    }

    private static void writeClasses(OutputStream out, DexProfileEntry entry) throws IOException {
        int last = 0;
        for (int type : entry.classes) {
            // Each type is written as its difference from the previous one, and readClasses adds
            // the differences back up.
            writeUInt(out, type - last, 2);
            last = type;
        }
    }

    private static int[] readClasses(InputStream in, int count) throws IOException {
        int[] classes = new int[count];
        int last = 0;
        for (int i = 0; i < count; i++) {
            last += (int) readUInt(in, 2);
            classes[i] = last;
        }
        return classes;
    }

    private static int hotMethodCount(DexProfileEntry entry) {
        int count = 0;
        for (int flags : entry.methods.values()) {
            // HOT is bit 0, so this adds 1 per hot method: flags 1, 3 and 2 count 2.
            count += flags & DexProfileEntry.HOT;
        }
        return count;
    }

    // Bytes that hold this many bits.
    private static int bitmapSize(int bits) {
        return (bits + 7) / 8;
    }

    // The key ART looks the dex file up by: the APK's name for its first dex file, else the
    // APK's name and the dex file's, joined by the version's separator ('!' from 009 on, ':'
    // before); a key that already holds a separator only gets the version's one.
    private static String dexKey(DexProfileEntry entry, String separator) {
        String name = entry.key.replace("!", separator).replace(":", separator);
        // With no APK name, a key that is already joined or a key ending in .apk, the name is used
        // as it is.
        if (entry.apkName.isEmpty() || name.contains(separator) || name.endsWith(".apk")) {
            return name;
        }
        // With APK name base.apk and separator '!', classes2.dex becomes base.apk!classes2.dex and
        // classes.dex becomes just base.apk.
        return name.equals("classes.dex") ? entry.apkName : entry.apkName + separator + name;
    }

    private static int utf8Length(String text) {
        return text.getBytes(Charsets.defaultCharset).length;
    }

    private static long readUInt(InputStream in, int size) throws IOException {
        byte[] bytes = CoroutineHelpers.readBytes(in, size);
        long value = 0;
        for (int i = 0; i < size; i++) {
            // Little-endian: the bytes 0x34 0x12 read as 0x1234, which is 4660.
            value |= (long) (bytes[i] & 0xff) << (8 * i);
        }
        return value;
    }

    private static void writeUInt(OutputStream out, long value, int size) throws IOException {
        for (int i = 0; i < size; i++) {
            // Writes the low size bytes, least significant first, and drops higher bits, so 70000
            // written in two bytes reads back as 4464.
            out.write((int) (value >> (8 * i)) & 0xff);
        }
    }

    // An uncompressed size and a compressed size (u32 each), the zlib data, and nothing after.
    private static InputStream readCompressedBody(InputStream in) throws IOException {
        // The first word is the inflated size, the second the compressed size.
        int size = (int) readUInt(in, 4);
        byte[] compressed = CoroutineHelpers.readBytes(in, (int) readUInt(in, 4));
        // The compressed body must be the last thing in the stream.
        if (in.read() != -1) {
            throw new IllegalStateException("Content found after the end of file");
        }
        Inflater inflater = new Inflater();
        try {
            inflater.setInput(compressed);
            byte[] body = new byte[size];
            int read = 0;
            // If the inflater needs input while the output is still short, the data has run out;
            // the loop then stops and the size check below fails.
            while (read < size && !inflater.finished() && !inflater.needsInput()) {
                read += inflater.inflate(body, read, size - read);
            }
            if (read != size || !inflater.finished()) {
                throw new IllegalStateException("Inflated size does not match");
            }
            return new ByteArrayInputStream(body);
        } catch (DataFormatException e) {
            throw new IllegalStateException("Bad compressed data", e);
        } finally {
            // end frees the inflater's native memory on every path, including the throwing ones.
            inflater.end();
        }
    }

    /**
     * Writes the same layout that readCompressedBody reads: the inflated size, then the compressed
     * size, then the zlib data.
     */
    private static void writeCompressed(OutputStream out, byte[] data) throws IOException {
        byte[] compressed = compress(data);
        writeUInt(out, data.length, 4);
        writeUInt(out, compressed.length, 4);
        out.write(compressed);
    }

    private static byte[] compress(byte[] data) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // Closing the DeflaterOutputStream finishes the zlib stream before out is read.
        try (DeflaterOutputStream deflater = new DeflaterOutputStream(out)) {
            deflater.write(data);
        }
        return out.toByteArray();
    }
}
