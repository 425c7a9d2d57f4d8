package unnamed;

// Stand-in for Flutter's MethodChannel.Result (the Flutter engine does not run here).
public interface ResultCallback {
    void success(Object result);

    void error(String code, String message, Object details);

    void notImplemented();
}
