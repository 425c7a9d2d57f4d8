/*
 * Runs the start example. It builds MainActivity through the full Robolectric lifecycle and prints
 * what the device channel answers to info. It then registers a printing handler for the lifecycle
 * channel in dartHandlers and pauses and resumes the activity, so every lifecycle message
 * MainActivity sends to that channel is printed.
 */
package com.mivanex.word_adventure;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

// The start example (README): starts MainActivity as Android does and plays the Dart side.
@RunWith(RobolectricTestRunner.class)
public class StartExample {
    @Test
    public void start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity activity = controller.get();
        System.out.println("device/info: " + Dart.call(activity, "device", "info", null).value);
        // The handler is registered only after setup, so it prints just the messages sent by the
        // pause and resume below.
        activity.dartHandlers.put("com.mivanex.word_adventure/lifecycle",
                (call, result) -> System.out.println("lifecycle/" + call.method + ": " + call.arguments));
        controller.pause().resume();
    }
}
