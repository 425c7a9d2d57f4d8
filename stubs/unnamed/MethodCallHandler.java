package unnamed;

// Stand-in for Flutter's MethodChannel.MethodCallHandler (the Flutter engine does not run here).
public interface MethodCallHandler {
    void onMethodCall(MethodCall call, ResultCallback result);
}
