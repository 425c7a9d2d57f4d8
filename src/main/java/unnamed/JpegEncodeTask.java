/*
 * Re-encodes image bytes as JPEG off the main thread. The ResultCallback gets either the JPEG
 * bytes or an IMAGE_FAILED error, always through runOnUiThread.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.mivanex.word_adventure.MainActivity;

import java.io.ByteArrayOutputStream;

// Turns PNG bytes into JPEG bytes at the given quality on its own thread and answers on the
// main thread.
public final class JpegEncodeTask implements Runnable {
    public final byte[] png;
    public final int quality;
    public final MainActivity activity;
    public final ResultCallback result;

    public JpegEncodeTask(byte[] png, int quality, MainActivity activity, ResultCallback result) {
        this.png = png;
        this.quality = quality;
        this.activity = activity;
        this.result = result;
    }

    @Override
    public void run() {
        Bitmap bitmap = BitmapFactory.decodeByteArray(png, 0, png.length);
        // decodeByteArray returns null for bytes that no decoder can read, so nothing is
        // compressed in that case.
        if (bitmap == null) {
            activity.runOnUiThread(() -> result.error("IMAGE_FAILED", "\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6", null));
            return;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, quality, out);
        // The bitmap's pixel memory is freed once it is compressed, since only the byte array is
        // sent on.
        bitmap.recycle();
        byte[] jpeg = out.toByteArray();
        activity.runOnUiThread(() -> result.success(jpeg));
    }
}
