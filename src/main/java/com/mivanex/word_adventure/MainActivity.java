/*
 * Connects native Android features to the app's method channels: the eight channels set up in
 * configureFlutterEngine each route calls to a NativeCallDispatcher picked by array index, and a
 * separate lifecycle channel reports foreground changes from onResume and onPause. PNG bytes are
 * saved under Pictures/<app label>, through MediaStore on API 29+ or by writing a file and running
 * a media scan on older releases. Permission results (request 7711) and activity results (request
 * 7712) are delivered to callbacks parked in pending fields. These fields are cleared before use,
 * so each callback is answered at most once. Audio focus is given up in onPause and onDestroy.
 */
package com.mivanex.word_adventure;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.media.AudioFocusRequest;
import android.media.AudioManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import unnamed.AudioFocusHelper;
import unnamed.AudioFocusListener;
import unnamed.BaseActivity;
import unnamed.CloseableUtils;
import unnamed.ContextProvider;
import unnamed.EventSender;
import unnamed.LazyService;
import unnamed.NativeCallDispatcher;
import unnamed.ResultCallback;
import unnamed.StringUtils;
import unnamed.UriTask;

public final class MainActivity extends BaseActivity {
    public static final int DEFAULT_VALUE = 0;
    public EventSender eventSender;
    public AudioFocusRequest audioFocusRequest;
    /**
     * Set to false in onPause once focus has been abandoned.
     */
    public boolean focusHeld;
    /**
     * Callback waiting for request 7712; onActivityResult and onDestroy null it after answering so
     * it completes once.
     */
    public ResultCallback pendingActivityResult;
    public boolean deltaUpdateRunning;
    /**
     * Callback, bytes and file name are stored together and consumed together in
     * onRequestPermissionsResult; all three must be non-null for the save to run.
     */
    public ResultCallback pendingPermissionResult;
    public byte[] pendingImageBytes;
    public String pendingFileName;
    /**
     * Starts true and is flipped by onPause and onResume before the lifecycle event is sent.
     */
    public boolean isForeground = true;
    public final LazyService audioManagerLazy;
    public final AudioFocusListener audioFocusListener;

    public MainActivity() {
        audioManagerLazy = new LazyService(new ContextProvider(0, this));
        audioFocusListener = new AudioFocusListener(1, this);
    }

    // Registers the eight method channels (handlerType 0..7) and the lifecycle channel for
    // events to Dart.
    @Override
    public void configureFlutterEngine() {
        // The array index is the handler type given to NativeCallDispatcher, so reordering names
        // changes which handler serves each channel; index 1 serves
        // "com.mivanex.word_adventure/image".
        String[] channels = {"audio_focus", "image", "delta_update", "signature", "share", "payment", "filing", "device"};
        for (int i = 0; i < channels.length; i++) {
            new EventSender(this, "com.mivanex.word_adventure/" + channels[i]).setMethodCallHandler(new NativeCallDispatcher(this, i));
        }
        // onPause and onResume check this for null, so foreground events are skipped until it is
        // assigned.
        this.eventSender = new EventSender(this, "com.mivanex.word_adventure/lifecycle");
    }

    public final AudioManager getAudioManager() {
        return (AudioManager)this.audioManagerLazy.getValue();
    }

    /**
     * A null fingerprint is replaced before the prefix and substring checks; any single match
     * makes the result true.
     */
    public static boolean isEmulator() {
        String fingerprint = Build.FINGERPRINT;
        if (fingerprint == null) {
            fingerprint = "";
        }

        return fingerprint.startsWith("generic")
                || StringUtils.contains(fingerprint, "")
                || StringUtils.contains(fingerprint, "test-keys")
                || StringUtils.contains(Build.MODEL, "google_sdk")
                || StringUtils.contains(Build.MODEL, "Emulator")
                || StringUtils.contains(Build.MODEL, "Android SDK built for")
                || StringUtils.contains(Build.MANUFACTURER, "Genymotion")
                || StringUtils.contains(Build.HARDWARE, "goldfish")
                || StringUtils.contains(Build.HARDWARE, "ranchu");
    }

    // Applies an EXIF orientation value (2..8) to the bitmap; other values leave it unchanged.
    public static Bitmap applyExifOrientation(Bitmap bitmap, int orientation) {
        Matrix matrix = new Matrix();
        switch (orientation) {
            case 2:
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 3:
                matrix.postRotate(180.0F);
                break;
            case 4:
                matrix.postScale(1.0F, -1.0F);
                break;
            case 5:
                // Rotating then mirroring gives the transpose; for a 100x50 bitmap, cases 5 to 8
                // all produce a 50x100 result.
                matrix.postRotate(90.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 6:
                matrix.postRotate(90.0F);
                break;
            case 7:
                matrix.postRotate(270.0F);
                matrix.postScale(-1.0F, 1.0F);
                break;
            case 8:
                matrix.postRotate(270.0F);
                break;
            default:
                return bitmap;
        }

        // createBitmap sizes the output to the transformed bounds; any Exception falls back to the
        // untransformed input.
        try {
            return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
        } catch (Exception e) {
            return bitmap;
        }
    }

    /**
     * Writes the bytes unchanged, labelled image/png, and answers with fileName on success or a
     * SAVE_FAILED error carrying the exception message, or an empty string if it has none.
     */
    public final void saveImageToGallery(final byte[] imageBytes, final String fileName, final ResultCallback result) {
        try {
            final String appName = this.getApplicationInfo().loadLabel(this.getPackageManager()).toString();
            // With the app label "Word Adventure" this is "Pictures/Word Adventure".
            final String relativePath = Environment.DIRECTORY_PICTURES + "/" + appName;
            File file;
            Uri uri;
            if (Build.VERSION.SDK_INT >= 29) {
                ContentValues values = new ContentValues();
                values.put("_display_name", fileName);
                values.put("mime_type", "image/png");
                values.put("relative_path", relativePath);
                // Keep the entry hidden until the image data is written.
                values.put("is_pending", 1);
                final ContentResolver resolver = this.getContentResolver();
                // A null insert or stream result throws here, and the outer catch turns it into
                // SAVE_FAILED.
                uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                if (uri == null) {
                    throw new IllegalStateException("");
                }

                final OutputStream stream = resolver.openOutputStream(uri);
                if (stream == null) {
                    throw new IllegalStateException("");
                }

                try {
                    stream.write(imageBytes);
                } catch (Throwable error) {
                    // Closes the stream while keeping the write error as the primary failure, then
                    // rethrows it; the success path closes the stream on the next line instead.
                    CloseableUtils.closeFinally(stream, error);
                    throw error;
                }
                stream.close();
                // Clearing the values first means the update only sets is_pending to 0, which
                // makes the entry visible.
                values.clear();
                values.put("is_pending", 0);
                resolver.update(uri, values, null, null);
            } else {
                File directory = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), appName);
                // Fails only if the directory is still missing after mkdirs.
                if (!directory.exists() && !directory.mkdirs()) {
                    throw new IllegalStateException("");
                }

                // FileOutputStream overwrites an existing file with the same name.
                file = new File(directory, fileName);
                FileOutputStream stream = new FileOutputStream(file);
                try {
                    stream.write(imageBytes);
                } catch (Throwable error) {
                    CloseableUtils.closeFinally(stream, error);
                    throw error;
                }
                stream.close();
                // The scan lets the gallery index the new file; no completion callback is needed.
                MediaScannerConnection.scanFile(this, new String[]{file.getAbsolutePath()}, new String[]{"image/png"}, null);
            }

            result.success(fileName);
        } catch (Exception exception) {
            String message = exception.getMessage();
            result.error("SAVE_FAILED", message == null ? "" : message, null);
        }

    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == 7712) {
            ResultCallback result = this.pendingActivityResult;
            if (result != null) {
                Uri uri = null;
                // Cleared before any reply, so a later result for the same code finds nothing to
                // answer.
                this.pendingActivityResult = null;
                if (data != null) {
                    uri = data.getData();
                }

                // Cancellation and missing data are reported as a null success rather than as an
                // error.
                if (resultCode != RESULT_OK || uri == null) {
                    result.success(null);
                    return;
                }

                // Work on the returned uri runs on a new thread, and UriTask receives the callback
                // to answer it.
                new Thread(new UriTask(this, uri, result, 2)).start();
            }
        }
    }

    @Override
    public final void onDestroy() {
        // API 26+ abandons through the stored request and does nothing if none was made; older
        // releases abandon by listener.
        if (Build.VERSION.SDK_INT >= 26) {
            if (this.audioFocusRequest != null) {
                AudioFocusHelper.abandonAudioFocusRequest(getAudioManager(), this.audioFocusRequest);
            }
        } else {
            getAudioManager().abandonAudioFocus(this.audioFocusListener);
        }
        // An unanswered activity result gets a null reply so the caller is not left waiting.
        if (this.pendingActivityResult != null) {
            this.pendingActivityResult.success(null);
            this.pendingActivityResult = null;
        }

        super.onDestroy();
    }

    @Override
    public final void onPause() {
        this.isForeground = false;
        if (this.eventSender != null) {
            this.eventSender.invokeMethod("foreground", false, null);
        }

        if (Build.VERSION.SDK_INT >= 26) {
            if (this.audioFocusRequest != null) {
                AudioFocusHelper.abandonAudioFocusRequest(getAudioManager(), this.audioFocusRequest);
            }
        } else {
            getAudioManager().abandonAudioFocus(this.audioFocusListener);
        }

        this.focusHeld = false;
        super.onPause();
    }

    @Override
    public final void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode,permissions,grantResults);
        if (requestCode == 7711) {
            ResultCallback result = this.pendingPermissionResult;
            byte[] imageBytes = this.pendingImageBytes;
            String fileName = this.pendingFileName;
            // All three pending values are nulled before use, so a repeated result cannot save
            // twice.
            this.pendingPermissionResult = null;
            this.pendingImageBytes = null;
            this.pendingFileName = null;
            if (result != null && imageBytes != null && fileName != null) {
                // Only the first grant counts; an empty array, as when the request is interrupted,
                // counts as denied.
                boolean granted = grantResults.length != 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (granted) {
                    this.saveImageToGallery(imageBytes, fileName, result);
                } else {
                    result.error("NO_PERMISSION", "没有存储权限，无法保存到相册", null);
                }
            }
        }

    }

    @Override
    public final void onResume() {
        super.onResume();
        this.isForeground = true;
        if (this.eventSender != null) {
            this.eventSender.invokeMethod("foreground", true, null);
        }

    }
}
