package com.mivanex.word_adventure;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import unnamed.MethodCall;
import unnamed.ResultCallback;

// Plays the Dart side in tests: calls a channel's handler as MainActivity registered it and
// keeps the answer.
public final class Dart implements ResultCallback {
    public boolean answered;
    public boolean notImplemented;
    public Object value;
    public String code;
    public Thread thread;

    public static Dart call(MainActivity activity, String channel, String method, Object arguments) {
        Dart reply = new Dart();
        activity.nativeHandlers.get("com.mivanex.word_adventure/" + channel)
                .onMethodCall(new MethodCall(method, arguments), reply);
        return reply;
    }

    // Waits for an answer that a background thread posts to the main thread.
    public Dart await() throws InterruptedException {
        for (int i = 0; i < 500 && !answered; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return this;
    }

    @Override
    public void success(Object result) {
        answered = true;
        value = result;
        thread = Thread.currentThread();
    }

    @Override
    public void error(String errorCode, String message, Object details) {
        answered = true;
        code = errorCode;
        thread = Thread.currentThread();
    }

    @Override
    public void notImplemented() {
        answered = true;
        notImplemented = true;
        thread = Thread.currentThread();
    }
}
