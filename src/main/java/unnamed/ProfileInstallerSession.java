/*
 * Holds the inputs and working state of one profile installation: the assets and APK name to read
 * from, the file of the currently installed profile, and the profile version this device expects.
 * That version is chosen from the SDK level when the session is built. Outcomes go to the
 * diagnostics callback on the given executor.
 */
package unnamed;

import android.content.res.AssetManager;
import android.os.Build;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.Executor;

// The state of one FontLoader.installProfile run.
public final class ProfileInstallerSession {
    public final AssetManager assets;
    public final Executor executor;
    public final ProfileResultCallback diagnostics;
    public final String apkName;
    public final File currentProfile;
    // The profile version that this device's ART reads, or null where none is known.
    public final byte[] desiredVersion;
    public DexProfileEntry[] profile;
    public byte[] transcodedProfile;
    public boolean deviceSupportsAot;

    public ProfileInstallerSession(AssetManager assets, Executor executor, ProfileResultCallback diagnostics,
            String apkName, File currentProfile) {
        this.assets = assets;
        this.executor = executor;
        this.diagnostics = diagnostics;
        this.apkName = apkName;
        this.currentProfile = currentProfile;
        this.desiredVersion = versionFor(Build.VERSION.SDK_INT);
    }

    /**
     * Maps SDK ranges to profile versions written as three digits plus a NUL byte. SDK 29 gives
     * 010; SDK levels below 24 or above 34 give null.
     */
    static byte[] versionFor(int sdk) {
        String version;
        if (sdk >= 24 && sdk <= 25) {
            version = "001";
        } else if (sdk == 26) {
            version = "005";
        } else if (sdk == 27) {
            version = "009";
        } else if (sdk >= 28 && sdk <= 30) {
            version = "010";
        } else if (sdk >= 31 && sdk <= 34) {
            version = "015";
        } else {
            return null;
        }
        return (version + "\0").getBytes(Charsets.defaultCharset);
    }

    // Reports an outcome to the diagnostics callback through the executor.
    public void result(int code, Object data) {
        // The callback runs on the executor's thread, not the caller's, with the code and data
        // captured at this call.
        executor.execute(() -> diagnostics.onResultReceived(code, data));
    }

    public FileInputStream openStreamFromAssets(AssetManager assets, String name) throws IOException {
        // openFd works only for assets stored uncompressed in the APK; for compressed ones it
        // throws.
        return assets.openFd(name).createInputStream();
    }
}
