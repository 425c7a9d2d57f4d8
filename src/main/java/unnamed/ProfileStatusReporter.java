package unnamed;

import android.content.Context;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ProfileStatusReporter {
    public static final String STATUS_FILE = "profileinstaller_status.dat";

    private ProfileStatusReporter() {
    }

    // Records the outcome of the last installation; a failure to record it is ignored.
    public static void writeStatus(Context context, boolean installed) {
        File file = new File(context.getFilesDir(), STATUS_FILE);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBoolean(installed);
        } catch (IOException ignored) {
        }
    }
}
