package com.mivanex.word_adventure;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.Signature;
import android.content.pm.SigningInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.AudioManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAudioManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ChannelsTest {
    private ActivityController<MainActivity> controller;
    private MainActivity activity;

    @Before
    public void start() {
        controller = Robolectric.buildActivity(MainActivity.class).setup();
        activity = controller.get();
    }

    private static Map<String, Object> args(Object... keysAndValues) {
        Map<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    private static byte[] image(int width, int height, Bitmap.CompressFormat format) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(format, 90, out);
        return out.toByteArray();
    }

    private static String sha256(byte[] bytes) throws Exception {
        StringBuilder hex = new StringBuilder();
        for (byte b : MessageDigest.getInstance("SHA-256").digest(bytes)) {
            hex.append(String.format("%02x", b & 0xff));
        }
        return hex.toString();
    }

    private ShadowAudioManager audio() {
        return shadowOf(activity.getAudioManager());
    }

    private Dart call(String channel, String method, Object arguments) {
        return Dart.call(activity, channel, method, arguments);
    }

    @Test
    public void lifecycleTellsDartGivesUpFocusAndEndsAPendingPick() {
        List<String> events = new ArrayList<>();
        activity.dartHandlers.put("com.mivanex.word_adventure/lifecycle",
                (call, result) -> events.add(call.method + "=" + call.arguments));
        assertEquals(true, call("audio_focus", "requestFocus", null).value);
        controller.pause();
        assertSame(activity.audioFocusRequest, audio().getLastAbandonedAudioFocusRequest());
        controller.resume();
        Dart pick = call("image", "pick", null);
        controller.pause().stop().destroy();
        assertEquals(List.of("foreground=false", "foreground=true", "foreground=false"), events);
        assertTrue(pick.answered);
        assertNull(pick.value);
    }

    @Test
    public void requestFocusIsKeptUntilLostThenAskedAgain() {
        assertEquals(true, call("audio_focus", "requestFocus", null).value);
        audio().setNextFocusRequestResponse(AudioManager.AUDIOFOCUS_REQUEST_FAILED);
        assertEquals(true, call("audio_focus", "requestFocus", null).value);
        audio().getLastAudioFocusRequest().listener.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS);
        assertEquals(false, call("audio_focus", "requestFocus", null).value);
    }

    @Test
    public void requestFocusIsRefusedDuringACallOrInTheBackground() {
        activity.getAudioManager().setMode(AudioManager.MODE_IN_CALL);
        assertEquals(false, call("audio_focus", "requestFocus", null).value);
        activity.getAudioManager().setMode(AudioManager.MODE_NORMAL);
        controller.pause();
        assertEquals(false, call("audio_focus", "requestFocus", null).value);
    }

    @Test
    public void jpegEncodesPngOnAThreadAndAnswersOnTheMainThread() throws Exception {
        Dart reply = call("image", "jpeg", args("png", image(4, 3, Bitmap.CompressFormat.PNG), "quality", 200)).await();
        byte[] jpeg = (byte[]) reply.value;
        assertEquals(Looper.getMainLooper().getThread(), reply.thread);
        assertEquals((byte) 0xFF, jpeg[0]);
        assertEquals((byte) 0xD8, jpeg[1]);
        assertEquals(4, BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length).getWidth());
    }

    @Test
    public void jpegRefusesEmptyAndUndecodableImages() throws Exception {
        assertEquals("IMAGE_FAILED", call("image", "jpeg", args("png", new byte[0])).code);
        assertEquals("IMAGE_FAILED", call("image", "jpeg", args("png", new byte[] {1, 2, 3})).await().code);
    }

    @Test
    public void pickAnswersThePickedImageUprightAsJpeg() throws Exception {
        Dart pick = call("image", "pick", null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, intent.getAction());
        assertEquals("image/*", intent.getType());
        assertEquals("PICK_BUSY", call("image", "pick", null).code);

        File photo = new File(activity.getCacheDir(), "photo.jpg");
        Files.write(photo.toPath(), image(4, 2, Bitmap.CompressFormat.JPEG));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        Uri uri = Uri.parse("content://photos/1");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(Files.readAllBytes(photo.toPath())));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        byte[] jpeg = (byte[]) pick.await().value;
        Bitmap upright = BitmapFactory.decodeByteArray(jpeg, 0, jpeg.length);
        assertEquals(2, upright.getWidth());
        assertEquals(4, upright.getHeight());
    }

    @Test
    public void pickAnswersNullOnCancelAndFailsOnAnUnreadableImage() throws Exception {
        Dart cancelled = call("image", "pick", null);
        Intent intent = shadowOf(activity).getNextStartedActivityForResult().intent;
        shadowOf(activity).receiveResult(intent, Activity.RESULT_CANCELED, null);
        assertTrue(cancelled.answered);
        assertNull(cancelled.value);

        Dart unreadable = call("image", "pick", null);
        Uri uri = Uri.parse("content://photos/2");
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(new byte[] {1, 2}));
        shadowOf(activity).receiveResult(intent, Activity.RESULT_OK, new Intent().setData(uri));
        assertEquals("IMAGE_FAILED", unreadable.await().code);
    }

    @Test
    public void pathAnswersTheInstalledApkOrFails() throws Exception {
        File apk = new File(activity.getCacheDir(), "base.apk");
        Files.write(apk.toPath(), new byte[] {1});
        activity.getApplicationInfo().sourceDir = apk.getPath();
        assertEquals(apk.getPath(), call("delta_update", "path", null).value);
        activity.getApplicationInfo().sourceDir = new File(activity.getCacheDir(), "missing.apk").getPath();
        assertEquals("BASE_APK_UNREADABLE", call("delta_update", "path", null).code);
    }

    private Map<String, Object> deltaArguments(String outputName, String targetHash) throws Exception {
        byte[] base = "installed apk".getBytes("UTF-8");
        File apk = new File(activity.getCacheDir(), "base.apk");
        Files.write(apk.toPath(), base);
        activity.getApplicationInfo().sourceDir = apk.getPath();
        File dir = new File(activity.getCacheDir(), "app_update");
        dir.mkdirs();
        // One instruction: every base byte plus one, then four new bytes.
        ByteArrayOutputStream patch = new ByteArrayOutputStream();
        try (DataOutputStream out = new DataOutputStream(new GZIPOutputStream(patch))) {
            out.writeBytes("EBDELTA1");
            out.writeLong(base.length);
            out.writeLong(base.length + 4);
            out.writeLong(base.length);
            out.writeLong(4);
            out.writeLong(0);
            byte[] ones = new byte[base.length];
            Arrays.fill(ones, (byte) 1);
            out.write(ones);
            out.writeBytes("tail");
        }
        byte[] patchBytes = patch.toByteArray();
        File patchFile = new File(dir, "update.delta");
        Files.write(patchFile.toPath(), patchBytes);
        return args("patch", patchFile.getPath(), "output", new File(dir, outputName).getPath(),
                "baseSha256", sha256(base), "patchSha256", sha256(patchBytes),
                "targetSha256", targetHash, "targetBytes", base.length + 4);
    }

    @Test
    public void applyWritesThePatchedApk() throws Exception {
        byte[] target = "jotubmmfe!bqltail".getBytes("UTF-8");
        Dart reply = call("delta_update", "apply", deltaArguments("new.apk.delta.part", sha256(target))).await();
        assertArrayEquals(target, Files.readAllBytes(new File((String) reply.value).toPath()));
        assertFalse(activity.deltaUpdateRunning);
    }

    @Test
    public void applyChecksItsArgumentsRefusesASecondRunAndDropsABadOutput() throws Exception {
        assertEquals("DELTA_ARGUMENT", call("delta_update", "apply", deltaArguments("new.apk", "00")).code);
        Map<String, Object> badHash = deltaArguments("new.apk.delta.part", "00");
        Dart first = call("delta_update", "apply", badHash);
        assertEquals("DELTA_BUSY", call("delta_update", "apply", badHash).code);
        assertEquals("DELTA_FAILED", first.await().code);
        assertFalse(new File((String) badHash.get("output")).exists());
        assertFalse(activity.deltaUpdateRunning);
    }

    @Test
    public void signersAnswersCertificateFingerprintsOrNone() {
        assertEquals(List.of(), call("signature", "signers", null).value);
        SigningInfo signingInfo = Shadow.newInstanceOf(SigningInfo.class);
        shadowOf(signingInfo).setSignatures(new Signature[] {new Signature(new byte[] {1, 2, 3})});
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName()).signingInfo = signingInfo;
        assertEquals(List.of("039058C6F2C0CB492C533B0A4D14EF77CC0F78ABCCCED5287D84A1A2011CFB81"),
                call("signature", "signers", null).value);
    }

    @Test
    public void shareImageWritesACleanFileAndOffersItOrRefuses() throws Exception {
        byte[] png = image(2, 2, Bitmap.CompressFormat.PNG);
        Dart reply = call("share", "shareImage", args("bytes", png, "name", "dir/..re:port\u0001 "));
        assertTrue(reply.answered);
        assertNull(reply.code);
        assertArrayEquals(png, Files.readAllBytes(new File(activity.getCacheDir(), "shared/re_port_.png").toPath()));
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("image/png", send.getType());
        Uri stream = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.mivanex.word_adventure.fileprovider", stream.getAuthority());
        assertNull(call("share", "shareImage", args("bytes", png)).code);
        assertTrue(new File(activity.getCacheDir(), "shared/share.png").isFile());

        // FileProvider keeps its roots for the process, so the error paths share this test's files.
        assertEquals("EMPTY_IMAGE", call("share", "shareImage", args("bytes", new byte[0])).code);
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertEquals("NO_WECHAT", call("share", "shareImage", args("bytes", new byte[] {1}, "wechat", true)).code);
    }

    @Test
    public void saveImageStoresThePngInTheMediaStore() {
        ByteArrayOutputStream stored = new ByteArrayOutputStream();
        shadowOf(activity.getContentResolver()).registerOutputStream(
                Uri.withAppendedPath(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "1"), stored);
        Dart reply = call("share", "saveImage", args("bytes", new byte[] {9, 8}, "name", "report.png"));
        assertEquals("report.png", reply.value);
        assertArrayEquals(new byte[] {9, 8}, stored.toByteArray());
        assertEquals("Pictures/Word Adventure",
                shadowOf(activity.getContentResolver()).getInsertStatements().get(0).getContentValues().get("relative_path"));
    }

    @Test
    public void saveImageRefusesEmptyBytesAndADeniedPermission() {
        assertEquals("EMPTY_IMAGE", call("share", "saveImage", args("bytes", new byte[0])).code);
        Dart denied = new Dart();
        activity.pendingPermissionResult = denied;
        activity.pendingImageBytes = new byte[] {1};
        activity.pendingFileName = "a.png";
        activity.onRequestPermissionsResult(7711, new String[] {"android.permission.WRITE_EXTERNAL_STORAGE"}, new int[] {-1});
        assertEquals("NO_PERMISSION", denied.code);
    }

    @Test
    public void openWeChatLaunchesItOnlyWhenInstalled() {
        assertEquals("NO_WECHAT", call("share", "openWeChat", null).code);
        ComponentName weChat = new ComponentName("com.tencent.mm", "com.tencent.mm.Launcher");
        shadowOf(activity.getPackageManager()).addActivityIfNotPresent(weChat);
        IntentFilter filter = new IntentFilter(Intent.ACTION_MAIN);
        filter.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(activity.getPackageManager()).addIntentFilterForActivity(weChat, filter);
        assertTrue(call("share", "openWeChat", null).answered);
        assertEquals("com.tencent.mm", shadowOf(activity).getNextStartedActivity().getComponent().getPackageName());
    }

    @Test
    public void paymentOpensOnlyTheGateway() {
        String url = "https://openapi.alipay.com/gateway.do?order=1";
        assertNull(call("payment", "open", args("url", url)).code);
        assertEquals(Uri.parse(url), shadowOf(activity).getNextStartedActivity().getData());
        assertEquals("INVALID_URL", call("payment", "open", args("url", "https://openapi.alipay.com.evil/gateway.do")).code);
    }

    @Test
    public void openFilingOpensTheFilingPage() {
        assertNull(call("filing", "openFiling", null).code);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("beian.miit.gov.cn", intent.getData().getHost());
    }

    @Test
    public void infoAnswersTheDeviceMap() {
        Map<?, ?> info = (Map<?, ?>) call("device", "info", null).value;
        assertEquals(20, info.size());
        assertEquals(35, info.get("sdkInt"));
        assertEquals("android", info.get("osName"));
    }
}
