package unnamed;

// Hears each outcome of FontLoader.installProfile: a result code and its data.
public interface ProfileResultCallback {
    void onResultReceived(int code, Object data);
}
