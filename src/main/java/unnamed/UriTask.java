/*
 * Each instance handles a single URI. run reads the whole stream into memory, decodes the bytes
 * for pixels and reads them again for EXIF, then passes the compressed result to result.success.
 * Any exception is answered instead through result.error with the code IMAGE_FAILED.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import com.mivanex.word_adventure.MainActivity;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

// Reads the picked image on its own thread, turns it upright from its EXIF orientation and
// answers JPEG bytes (quality 88, the "jpeg" default) on the main thread.
public final class UriTask implements Runnable {
    public final MainActivity activity;
    public final Uri uri;
    public final ResultCallback result;
    public final int kind;

    public UriTask(MainActivity activity, Uri uri, ResultCallback result, int kind) {
        this.activity = activity;
        this.uri = uri;
        this.result = result;
        this.kind = kind;
    }

    @Override
    public void run() {
        try {
            ByteArrayOutputStream data = new ByteArrayOutputStream();
            try (InputStream in = activity.getContentResolver().openInputStream(uri)) {
                // The bytes are buffered because both BitmapFactory and ExifInterface read them
                // from the start, and a null stream from openInputStream throws here and ends in
                // the error reply.
                in.transferTo(data);
            }
            byte[] bytes = data.toByteArray();
            Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null) {
                // An undecodable image gives null rather than throwing, so this throw sends it to
                // the IMAGE_FAILED reply.
                throw new IllegalStateException("");
            }
            int orientation = new ExifInterface(new ByteArrayInputStream(bytes))
                    .getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            Bitmap upright = MainActivity.applyExifOrientation(bitmap, orientation);
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            upright.compress(Bitmap.CompressFormat.JPEG, 88, jpeg);
            byte[] answer = jpeg.toByteArray();
            // Both outcomes are posted with runOnUiThread, so the callback is answered on the main
            // thread and not on this worker.
            activity.runOnUiThread(() -> result.success(answer));
        } catch (Exception e) {
            activity.runOnUiThread(() -> result.error("IMAGE_FAILED", "\u56fe\u7247\u65e0\u6cd5\u8bfb\u53d6", null));
        }
    }
}
