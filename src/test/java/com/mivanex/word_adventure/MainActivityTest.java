/*
 * Checks that starting MainActivity registers a native handler under each of eight channel names,
 * and that each one answers a method it does not know as not implemented.
 */
package com.mivanex.word_adventure;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startRegistersEightChannelsThatRefuseUnknownMethods() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String[] channels = {"audio_focus", "image", "delta_update", "signature", "share", "payment", "filing", "device"};
        for (String channel : channels) {
            // Dart.call adds the package prefix to the short name. The channel name serves as the
            // assertion message, so a failure says which channel refused wrongly.
            assertTrue(channel, Dart.call(activity, channel, "unknown", null).notImplemented);
        }
    }
}
