/*
 * Tests static helpers on FontLoader under Robolectric with native graphics. They cover audio
 * argument parsing, result codes, image track metadata, EXIF mirroring, array widening, font
 * choice, temporary-file cleanup, a forwarding wrapper, name conversions, style attributes and a
 * manifest flag. RecordingLoader subclasses FontLoader and logs the name of each overridden hook.
 * This lets a test see which hooks a helper or wrapper calls and in what order.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Typeface;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.os.Bundle;

import com.mivanex.word_adventure.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FontLoaderTest {
    /**
     * Supplies resources, the cache directory and package metadata.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    // A subclass as a caller writes one: each hook records its name.
    private static class RecordingLoader extends FontLoader {
        final List<Object> calls = new ArrayList<>();

        /**
         * Logs the hook's name and returns the given answer, so each hook fits on one line.
         */
        private <T> T record(String name, T answer) {
            calls.add(name);
            return answer;
        }

        public void onStart() { record("onStart", null); }
        public void setSpeakerphoneOn(boolean enabled) { record("setSpeakerphoneOn", null); }
        public void applyAudioConfig(AudioConfig config) { record("applyAudioConfig", null); }
        public void onReset() { record("onReset", null); }
        public Typeface createFromProvider(Context c, FontRequest r, Resources res, int style) { return record("createFromProvider", null); }
        public Typeface createFromFontFiles(Context c, FontFile[] fonts, int style) { return record("createFromFontFiles", null); }
        public String decodeBytes(byte[] bytes, int offset, int length) { return record("decodeBytes", null); }
        public int queryFontId(String name, byte[] bytes, int offset, int length) { return record("queryFontId", 0); }
        public AudioConfig getAudioConfig() { return record("getAudioConfig", null); }
        /**
         * The state holder logs "resume" when called, and the result holder is calls::add, so a
         * value set on it lands in the log itself.
         */
        public PlayerController getStateHolder() { return record("getStateHolder", () -> calls.add("resume")); }
        public BooleanStateFlow getResultHolder() { return record("getResultHolder", calls::add); }
        public unnamed.DataSource getDataSource() { return record("getDataSource", null); }
        public void onPause() { record("onPause", null); }
        public boolean isPlaying() { return record("isPlaying", false); }
    }

    @Test
    public void audioConfigurationNeedsAllSixArgumentsAndNamesTheFirstMissing() {
        // Holds five of the six keys, with audioMode absent. It is a mutable copy because Map.of
        // cannot be changed and audioMode is added later.
        Map<String, Object> arguments = new HashMap<>(Map.of("isSpeakerphoneOn", true, "stayAwake", false,
                "contentType", 2, "usageType", 1, "audioFocus", 3));
        IllegalStateException missing = assertThrows(IllegalStateException.class,
                () -> FontLoader.parseAudioConfiguration(new MethodCall("setAudioContext", arguments)));
        // The message has the form "<key> is required" for the first absent key.
        assertEquals("audioMode is required", missing.getMessage());
        arguments.put("audioMode", 0);
        // With all six keys present, parsing succeeds and the fields carry the given values, for
        // example audioFocus 3.
        AudioConfig config = FontLoader.parseAudioConfiguration(new MethodCall("setAudioContext", arguments));
        assertTrue(config.speakerphoneOn);
        assertEquals(3, config.audioFocus);
    }

    @Test
    public void applyResultCodeSetsTheResultOrResumesThePlayer() {
        RecordingLoader loader = new RecordingLoader();
        for (int code : new int[] {-2, -1, 0, 1}) {
            loader.applyResultCode(code);
        }
        // Read from the log: -2 sets true on the result holder, -1 sets false, 0 does nothing, and
        // 1 fetches the state holder and resumes it.
        assertEquals(List.of("getResultHolder", true, "getResultHolder", false, "getStateHolder", "resume"), loader.calls);
    }

    @Test
    public void readImageTrackMetadataTakesTheFirstImageTrackAndSwapsSidesOnQuarterTurns() throws Exception {
        // An audio track comes first, so the image track at index 1 has to be found by its MIME
        // type.
        MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 44100, 1);
        MediaFormat image = new MediaFormat();
        image.setString(MediaFormat.KEY_MIME, "image/vnd.android.heic");
        image.setInteger("rotation-degrees", 90);
        // Both tracks are registered for the same path, so the extractor sees two tracks.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/photo.heic"), audio, new byte[0]);
        ShadowMediaExtractor.addTrack(DataSource.toDataSource("/photo.heic"), image, new byte[0]);
        MediaExtractor extractor = new MediaExtractor();
        extractor.setDataSource("/photo.heic");
        ImageMetadata metadata = new ImageMetadata();
        // The raw size is 4000 by 3000 with a rotation of 90. A quarter turn swaps the sides,
        // giving width 3000 and height 4000.
        metadata.rawWidth = 4000;
        metadata.rawHeight = 3000;
        FontLoader.readImageTrackMetadata(metadata, extractor);
        assertArrayEquals(new int[] {3000, 4000, 90}, new int[] {metadata.width, metadata.height, metadata.rotationDegrees});
    }

    @Test
    public void applyExifOrientationMirrorsOnlyTheFlippedOrientations() {
        // Two pixels, red then blue, so a horizontal mirror shows up as swapped colours.
        Bitmap bitmap = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        bitmap.setPixel(0, 0, Color.RED);
        bitmap.setPixel(1, 0, Color.BLUE);
        // EXIF orientation 6 is a rotation with no flip, so the same bitmap object comes back.
        assertSame(bitmap, FontLoader.applyExifOrientation(bitmap, 6));
        // Orientation 2 is the horizontal flip, which gives a new bitmap with blue at x 0 and red
        // at x 1.
        Bitmap mirrored = FontLoader.applyExifOrientation(bitmap, 2);
        assertEquals(Color.BLUE, mirrored.getPixel(0, 0));
        assertEquals(Color.RED, mirrored.getPixel(1, 0));
    }

    @Test
    public void toLongArrayWidensIntsKeepsLongsAndRefusesTheRest() {
        // An int[] is widened into a new long[], a long[] comes back as the same object, and
        // anything else, here a String, gives null.
        assertArrayEquals(new long[] {1, -2}, FontLoader.toLongArray(new int[] {1, -2}));
        long[] longs = {3};
        assertSame(longs, FontLoader.toLongArray(longs));
        assertNull(FontLoader.toLongArray("1"));
    }

    @Test
    public void selectBestFontWeighsWeightBeforeItalicAndKeepsTheFirstOfATie() {
        FontFile upright700 = new FontFile(700, false);
        FontFile italic600 = new FontFile(600, true);
        FontFile first500 = new FontFile(500, false);
        FontFile second300 = new FontFile(300, false);
        // Style 3 asks for bold italic, yet the upright 700 beats the italic 600, so weight is
        // compared before italic.
        assertSame(upright700, FontLoader.selectBestFont(new FontFile[] {italic600, upright700}, 3));
        // Style 0 asks for normal weight. 500 and 300 are each 100 away from 400, and the first in
        // the array wins the tie.
        assertSame(first500, FontLoader.selectBestFont(new FontFile[] {first500, second300}, 0));
        // An empty array gives null.
        assertNull(FontLoader.selectBestFont(new FontFile[0], 0));
    }

    @Test
    public void createFromResourceFileAlwaysDeletesItsTemporaryCopy() {
        RecordingLoader loader = new RecordingLoader();
        // Called once with an existing XML resource and once with an id that makes the call return
        // null. Either way the cache directory ends up empty.
        loader.createFromResourceFile(context, context.getResources(), R.xml.file_paths, "", 0);
        assertNull(loader.createFromResourceFile(context, context.getResources(), 0x7f7f0000, "", 0));
        assertEquals(0, context.getCacheDir().list().length);
    }

    @Test
    public void createForOrientationWrapsTheLoaderAndHandsEveryHookOn() throws Exception {
        RecordingLoader loader = new RecordingLoader();
        // Orientation 2 is refused, while 0 and 1 are accepted.
        assertThrows(IllegalArgumentException.class, () -> FontLoader.createForOrientation(loader, 2));
        FontLoader.createForOrientation(loader, 0);
        FontLoader wrapper = FontLoader.createForOrientation(loader, 1);
        wrapper.onStart();
        wrapper.setSpeakerphoneOn(true);
        wrapper.applyAudioConfig(null);
        wrapper.onReset();
        wrapper.createFromProvider(context, null, null, 0);
        wrapper.createFromFontFiles(context, null, 0);
        wrapper.decodeBytes(null, 0, 0);
        wrapper.queryFontId(null, null, 0, 0);
        wrapper.getAudioConfig();
        wrapper.getStateHolder();
        wrapper.getResultHolder();
        wrapper.getDataSource();
        wrapper.onPause();
        wrapper.isPlaying();
        // Each hook called on the wrapper reaches the wrapped loader exactly once and in the same
        // order.
        assertEquals(List.of("onStart", "setSpeakerphoneOn", "applyAudioConfig", "onReset", "createFromProvider",
                "createFromFontFiles", "decodeBytes", "queryFontId", "getAudioConfig", "getStateHolder",
                "getResultHolder", "getDataSource", "onPause", "isPlaying"), loader.calls);
    }

    @Test
    public void namesAndBytePrefixes() {
        // java.lang.Integer maps to Int, and a nested class's "$" becomes "." under the
        // kotlin.collections name. Void has no Kotlin simple name, so the result is null.
        assertEquals("Int", FontLoader.toKotlinSimpleName("java.lang.Integer"));
        assertEquals("kotlin.collections.Map.Entry", FontLoader.toKotlinQualifiedName("java.util.Map$Entry"));
        assertNull(FontLoader.toKotlinSimpleName("java.lang.Void"));
        // A space and a lower-to-upper change both split words. "ABC" gives A_BC, not A_B_C.
        assertEquals("FOO_BAR_BAZ", FontLoader.toUpperSnakeCase("fooBar baz"));
        assertEquals("A_BC", FontLoader.toUpperSnakeCase("ABC"));
        // The first array has to start with the second. A longer prefix or a null prefix gives
        // false.
        assertTrue(FontLoader.hasBytePrefix(new byte[] {1, 2}, new byte[] {1}));
        assertFalse(FontLoader.hasBytePrefix(new byte[] {1}, new byte[] {1, 2}));
        assertFalse(FontLoader.hasBytePrefix(new byte[] {1}, null));
    }

    @Test
    public void parseStyleAttributesReadsTheDeclaredAttributes() {
        // The attribute values are strings, so "horizontal" has to resolve to orientation 0 and
        // "3" and "true" to their number and booleans.
        StyleAttributes attributes = FontLoader.parseStyleAttributes(context, Robolectric.buildAttributeSet()
                .addAttribute(android.R.attr.orientation, "horizontal")
                .addAttribute(R.attr.spanCount, "3")
                .addAttribute(R.attr.reverseLayout, "true")
                .addAttribute(R.attr.stackFromEnd, "true")
                .build(), 0, 0);
        assertEquals(0, attributes.orientation);
        assertEquals(3, attributes.spanCount);
        assertTrue(attributes.reverseLayout);
        assertTrue(attributes.stackFromEnd);
    }

    @Test
    public void contentSizingFollowsTheApplicationsMetaData() {
        // Without the meta-data key the answer is false. The shadow package manager then lets the
        // test set the application's meta-data directly.
        assertFalse(FontLoader.isContentSizingEnabled(context));
        Bundle metaData = new Bundle();
        metaData.putBoolean("io.flutter.embedding.android.EnableContentSizing", true);
        shadowOf(context.getPackageManager()).getInternalMutablePackageInfo(context.getPackageName()).applicationInfo.metaData = metaData;
        assertTrue(FontLoader.isContentSizingEnabled(context));
    }
}
