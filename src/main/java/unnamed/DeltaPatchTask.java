/*
 * Runs a delta update off the main thread. The installed APK is the base,
 * FontLoader.applyDeltaPatch writes the patched APK to output, and the outcome is posted back with
 * runOnUiThread.
 */
package unnamed;

import com.mivanex.word_adventure.MainActivity;

import java.io.File;

// Applies a delta patch to the installed APK on its own thread; answers the output's path, or
// DELTA_FAILED, on the main thread and clears the busy flag either way.
public final class DeltaPatchTask implements Runnable {
    public final MainActivity activity;
    public final File patch;
    public final File output;
    public final String baseSha256;
    public final String patchSha256;
    public final String targetSha256;
    public final long targetBytes;
    public final ResultCallback result;

    public DeltaPatchTask(MainActivity activity, File patch, File output, String baseSha256, String patchSha256,
            String targetSha256, long targetBytes, ResultCallback result) {
        this.activity = activity;
        this.patch = patch;
        this.output = output;
        this.baseSha256 = baseSha256;
        this.patchSha256 = patchSha256;
        this.targetSha256 = targetSha256;
        this.targetBytes = targetBytes;
        this.result = result;
    }

    @Override
    public void run() {
        try {
            // sourceDir is the path of the installed base APK, so the patch is always applied
            // against what is running now.
            File base = new File(activity.getApplicationInfo().sourceDir);
            FontLoader.applyDeltaPatch(base, patch, output, baseSha256, patchSha256, targetSha256, targetBytes);
            activity.runOnUiThread(() -> {
                // The busy flag is cleared on the main thread before the callback runs, on success
                // and failure alike.
                activity.deltaUpdateRunning = false;
                result.success(output.getPath());
            });
        } catch (Exception e) {
            // The message is read here so the posted lambda captures a final value; a null message
            // is sent as an empty string.
            String message = e.getMessage();
            activity.runOnUiThread(() -> {
                activity.deltaUpdateRunning = false;
                result.error("DELTA_FAILED", message == null ? "" : message, null);
            });
        }
    }
}
