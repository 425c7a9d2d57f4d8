package unnamed;

// Stand-in for Flutter's MethodChannel.Result (the Flutter engine does not run here).
public interface MethodCallHandlerImpl extends ResultCallback {
    void notImplemented();
}
