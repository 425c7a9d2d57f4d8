/*
 * Tests reading, merging and rewriting dex method profiles, and installProfile's status reports.
 * Small compressed profiles in version 010 and metadata in version 002 are built by hand as
 * little-endian buffers and read into DexProfileEntry objects. The entries are then transcoded to
 * version 015 and to older versions. The 015 output is parsed back section by section through its
 * table, so the expected values spell out the layout field by field.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.Deflater;
import java.util.zip.Inflater;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    /**
     * Version tags are three digits and a NUL terminator, compared as bytes.
     */
    private static final byte[] V010 = "010\0".getBytes();
    private static final byte[] V015 = "015\0".getBytes();

    @Test
    public void installProfileReportsThisReleaseAsUnsupportedThenSkipsOnceWritten() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        List<Object> heard = new ArrayList<>();
        // The executor runs tasks inline, so reports arrive before the call returns. Here the
        // first report is "3:35".
        FontLoader.installProfile(context, Runnable::run, (code, data) -> heard.add(code + ":" + data), false);
        assertEquals(List.of("3:35"), heard);
        // A status file is written even when the first report is not a success.
        assertTrue(new File(context.getFilesDir(), ProfileStatusReporter.STATUS_FILE).exists());

        // After the timestamp for the current package info is written, the next installProfile
        // skips and reports "2:null".
        FontLoader.writeProfileTimestamp(context.getPackageManager().getPackageInfo(context.getPackageName(), 0),
                context.getFilesDir());
        FontLoader.installProfile(context, Runnable::run, (code, data) -> heard.add(code + ":" + data), false);
        assertEquals(List.of("3:35", "2:null"), heard);
    }

    private static ByteBuffer buffer() {
        // 256 bytes is room for every body built here, and the profile fields are little-endian.
        return ByteBuffer.allocate(256).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static byte[] bytes(ByteBuffer buffer) {
        // Copies only the bytes written so far, up to the buffer's position.
        return Arrays.copyOf(buffer.array(), buffer.position());
    }

    // A count of the given size, then the body's sizes and the zlib-compressed body.
    private static byte[] compressed(int count, int countSize, ByteBuffer body) {
        Deflater deflater = new Deflater();
        deflater.setInput(bytes(body));
        deflater.finish();
        // The compressed data has to fit in 512 bytes, and deflate returns how many it wrote.
        byte[] data = new byte[512];
        int size = deflater.deflate(data);
        ByteBuffer file = buffer();
        // The profile uses a one-byte count and the metadata a two-byte count.
        if (countSize == 1) {
            file.put((byte) count);
        } else {
            file.putShort((short) count);
        }
        // The uncompressed size is the body's position, followed by the compressed size and the
        // data.
        file.putInt(body.position()).putInt(size).put(data, 0, size);
        return bytes(file);
    }

    // Dex "classes.dex", checksum 0xCAFE, 10 method ids: hot methods 1 and 4, method 4 also at
    // startup, method 7 post-startup; classes 2 and 5. Dex "classes2.dex", checksum 0xBEEF,
    // 13 method ids: hot methods 0 and 6, startup methods 6 and 12; no classes.
    private static DexProfileEntry[] readSmallProfile() throws Exception {
        ByteBuffer body = buffer();
        // Each dex header holds the name length, class count, hot-method block size, checksum and
        // method id count, then the name. The 8 is the four shorts each dex writes below.
        body.putShort((short) 11).putShort((short) 2).putInt(8).putInt(0xCAFE).putInt(10).put("classes.dex".getBytes());
        body.putShort((short) 12).putShort((short) 0).putInt(8).putInt(0xBEEF).putInt(13).put("classes2.dex".getBytes());
        // Hot methods are stored as delta and inline-cache pairs: delta 1 gives method 1, and
        // delta 3 after it gives method 4.
        body.putShort((short) 1).putShort((short) 0).putShort((short) 3).putShort((short) 0);
        // Classes are stored as deltas, so 2 then 3 gives classes 2 and 5.
        body.putShort((short) 2).putShort((short) 3);
        // For 10 methods there are 10 startup bits and then 10 post-startup bits, 20 bits in 3
        // bytes. 0x10 sets bit 4 (startup method 4), and 0x02 in the third byte sets bit 17, which
        // is 10 plus post-startup method 7.
        body.put(new byte[] {0x10, 0, 0x02});
        // Deltas 0 and 6 give hot methods 0 and 6 for classes2.dex.
        body.putShort((short) 0).putShort((short) 0).putShort((short) 6).putShort((short) 0);
        // For 13 methods there are 26 bits in 4 bytes. 0x40 sets bit 6 and 0x10 in the second byte
        // sets bit 12, so methods 6 and 12 are startup.
        body.put(new byte[] {0x40, 0x10, 0, 0});
        // The count 2 is one byte, and "base.apk" is the APK name the dex entries are read under.
        return StreamUtils.readProfile(new ByteArrayInputStream(compressed(2, 1, body)), V010, "base.apk");
    }

    private static byte[] metadata002(String... keys) {
        ByteBuffer body = buffer();
        for (int i = 0; i < keys.length; i++) {
            // Each key is written with its index, name length and name, then the int 77. That 77
            // shows up beside each checksum in the 015 dex section.
            body.putShort((short) i).putShort((short) keys[i].length()).put(keys[i].getBytes()).putInt(77);
            body.putShort((short) 2).putShort((short) 2).putShort((short) 3);
        }
        return compressed(keys.length, 2, body);
    }

    private static byte[] inflate(byte[] content, int size) throws Exception {
        Inflater inflater = new Inflater();
        inflater.setInput(content);
        byte[] inflated = new byte[size];
        inflater.inflate(inflated);
        return inflated;
    }

    private static ByteBuffer section(byte[] file, Map<Integer, int[]> table, int type) throws Exception {
        int[] entry = table.get(type);
        // Each table entry gives an offset, a stored size and an inflated size. An inflated size
        // of 0 means the section is stored raw. Each offset is 8 more than the index into these
        // bytes.
        byte[] content = Arrays.copyOfRange(file, entry[0] - 8, entry[0] - 8 + entry[1]);
        return ByteBuffer.wrap(entry[2] == 0 ? content : inflate(content, entry[2])).order(ByteOrder.LITTLE_ENDIAN);
    }

    private static short[] shorts(ByteBuffer buffer, int count) {
        short[] values = new short[count];
        // asShortBuffer leaves the source position where it was, so the position is moved by hand.
        buffer.asShortBuffer().get(values);
        buffer.position(buffer.position() + 2 * count);
        return values;
    }

    private static String key(ByteBuffer dexFiles) {
        // A key is a short length followed by that many bytes.
        byte[] key = new byte[dexFiles.getShort()];
        dexFiles.get(key);
        return new String(key);
    }

    @Test
    public void aVersion010ProfileWithMetadataTranscodesTo015WithTheSameMethodsAndClasses() throws Exception {
        DexProfileEntry[] entries = readSmallProfile();
        // One metadata key is a bare dex name, and the other already carries the APK name with
        // "!". Both match the profile's dex entries.
        entries = StreamUtils.readMetadata(new ByteArrayInputStream(metadata002("classes.dex", "base.apk!classes2.dex")),
                "002\0".getBytes(), V015, entries);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // True means version 015 is supported and the body was written.
        assertTrue(StreamUtils.transcodeAndWriteBody(out, V015, entries));

        byte[] file = out.toByteArray();
        ByteBuffer header = ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN);
        Map<Integer, int[]> table = new HashMap<>();
        // The table is a count, then per section a type followed by offset, stored size and
        // inflated size.
        for (int count = header.getInt(); count > 0; count--) {
            table.put(header.getInt(), new int[] {header.getInt(), header.getInt(), header.getInt()});
        }
        ByteBuffer dexFiles = section(file, table, 0);
        // Section 0 holds the dex files: a count of 2, then per dex the checksum, the metadata's
        // 77, the method id count and the key.
        assertEquals(2, dexFiles.getShort());
        assertArrayEquals(new int[] {0xCAFE, 77, 10}, new int[] {dexFiles.getInt(), dexFiles.getInt(), dexFiles.getInt()});
        assertEquals("base.apk", key(dexFiles));
        assertArrayEquals(new int[] {0xBEEF, 77, 13}, new int[] {dexFiles.getInt(), dexFiles.getInt(), dexFiles.getInt()});
        assertEquals("base.apk!classes2.dex", key(dexFiles));

        // Section 2 holds classes: dex 0 with count 2 and deltas 2 and 3, then dex 1 with count 0.
        assertArrayEquals(new short[] {0, 2, 2, 3, 1, 0}, shorts(section(file, table, 2), 6));

        // Section 3 holds per dex an index, a block size, flags, the flag bitmap and the
        // hot-method list.
        ByteBuffer methods = section(file, table, 3);
        assertEquals(0, methods.getShort());
        // 13 bytes: 2 for the flags, 3 for the bitmap and 8 for the hot-method pairs.
        assertEquals(2 + 3 + 8, methods.getInt());
        // Flags 7 mean hot, startup and post-startup, compared with 3 for classes2.dex below.
        assertEquals(7, methods.getShort());
        byte[] bitmap = new byte[3];
        methods.get(bitmap);
        assertArrayEquals(new byte[] {0x10, 0, 0x02}, bitmap);
        assertArrayEquals(new short[] {1, 0, 3, 0}, shorts(methods, 4));
        // Only a startup block for classes2.dex, whose flags are hot and startup.
        assertEquals(1, methods.getShort());
        assertEquals(2 + 2 + 8, methods.getInt());
        assertEquals(3, methods.getShort());
        bitmap = new byte[2];
        methods.get(bitmap);
        // Two bytes hold only the 13 startup bits, since classes2.dex has no post-startup flag.
        assertArrayEquals(new byte[] {0x40, 0x10}, bitmap);
        assertArrayEquals(new short[] {0, 0, 6, 0}, shorts(methods, 4));
        // Nothing follows the second dex.
        assertEquals(0, methods.remaining());

        // '!' joins the APK and dex names from 009 on, ':' before, and replaces a key's own mark
        // without a second APK name; 005 (last) lists every profiled method.
        DexProfileEntry keyed = new DexProfileEntry("base.apk", "base.apk:classes3.dex", 1, 0, new int[0]);
        // The same three entries, with a hand-made keyed entry first, go through each older target
        // version.
        for (String version : new String[] {"009", "010", "001", "005"}) {
            out.reset();
            assertTrue(StreamUtils.transcodeAndWriteBody(out, (version + "\0").getBytes(),
                    new DexProfileEntry[] {keyed, entries[0], entries[1]}));
            file = out.toByteArray();
            // Versions compare as strings, and three digits keep that order numeric.
            String mark = version.compareTo("009") >= 0 ? "!" : ":";
            if (mark.equals("!")) { // a count, the body's sizes, then the compressed body
                // From 009 on, the output is a count byte, the inflated size at offset 1 and the
                // compressed size, so the compressed body starts at offset 9.
                file = inflate(Arrays.copyOfRange(file, 9, file.length), ByteBuffer.wrap(file).order(ByteOrder.LITTLE_ENDIAN).getInt(1));
            }
            String text = new String(file);
            assertTrue(version, text.contains("base.apk" + mark + "classes2.dex") && text.contains("base.apk" + mark + "classes3.dex")
                    && !text.contains(mark + "base.apk"));
        }
        // Methods 0, 6 and 12, each with 0 inline caches.
        ByteBuffer entry005 = buffer().putShort((short) 21).putShort((short) 0).putInt(12).putInt(0xBEEF);
        // A 005 entry has key length 21, inline-cache size 0, a method block of 12 bytes and the
        // checksum, then the key and each method as an int.
        entry005.put("base.apk:classes2.dex".getBytes()).putInt(0).putInt(6).putInt(12);
        // It is compared against the end of the output because classes2.dex is written last.
        assertArrayEquals(bytes(entry005), Arrays.copyOfRange(file, file.length - entry005.position(), file.length));
    }

    @Test
    public void badVersionsAndMetadataForAnotherDexFileAreRefused() throws Exception {
        // 009 is refused as a version to read, even with empty input.
        assertThrows(IllegalStateException.class,
                () -> StreamUtils.readProfile(new ByteArrayInputStream(new byte[0]), "009\0".getBytes(), "base.apk"));
        // "classes3.dex" matches no dex entry read from the profile.
        assertThrows(IllegalStateException.class, () -> StreamUtils.readMetadata(
                new ByteArrayInputStream(metadata002("classes.dex", "classes3.dex")), "002\0".getBytes(), V015, readSmallProfile()));
        // Metadata version 001 is refused.
        assertThrows(IllegalStateException.class, () -> StreamUtils.readMetadata(
                new ByteArrayInputStream(new byte[0]), "001\0".getBytes(), V015, readSmallProfile()));
        // An unsupported target version such as 011 gives false rather than throwing.
        assertEquals(false, StreamUtils.transcodeAndWriteBody(new ByteArrayOutputStream(), "011\0".getBytes(), readSmallProfile()));
    }
}
