package unnamed;

// Stand-in for the Flutter host (FlutterActivity with its engine), which does not run here.
// It keeps the method channels by name: the app's handlers in nativeHandlers, and the handlers
// of whoever plays the Dart side (the start example, a test) in dartHandlers.

import android.app.Activity;
import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public abstract class BaseActivity extends Activity {
    public final Map<String, MethodCallHandler> nativeHandlers = new HashMap<>();
    public final Map<String, MethodCallHandler> dartHandlers = new HashMap<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        configureFlutterEngine();
    }

    // Flutter's start hook: the app registers its channels here.
    public void configureFlutterEngine() {
    }
}
