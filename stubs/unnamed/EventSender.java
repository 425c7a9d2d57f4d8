package unnamed;

// Stand-in for Flutter's MethodChannel (the Flutter engine does not run here): a named channel
// between the app and the Dart side, both kept in the host BaseActivity.
public class EventSender {
    public final BaseActivity host;
    public final String name;

    public EventSender(BaseActivity host, String name) {
        this.host = host;
        this.name = name;
    }

    public void setMethodCallHandler(MethodCallHandler handler) {
        host.nativeHandlers.put(name, handler);
    }

    // Hands the call to the Dart-side handler registered under this channel's name, if any.
    public void invokeMethod(String method, Object arguments, Object callback) {
        MethodCallHandler dart = host.dartHandlers.get(name);
        if (dart != null) {
            dart.onMethodCall(new MethodCall(method, arguments), (ResultCallback) callback);
        }
    }
}
