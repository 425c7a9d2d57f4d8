package unnamed;

import java.util.Map;

// Stand-in for Flutter's MethodCall (the Flutter engine does not run here): a method name and
// its arguments.
public class MethodCall {
    public final String method;
    public final Object arguments;

    public MethodCall(String method, Object arguments) {
        this.method = method;
        this.arguments = arguments;
    }

    // The value under key when the arguments are a Map, else null.
    public Object argument(String key) {
        return arguments instanceof Map ? ((Map<?, ?>) arguments).get(key) : null;
    }
}
