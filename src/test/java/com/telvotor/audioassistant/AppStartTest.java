/*
 * Starts the real app and MainActivity under Robolectric, wraps the activity's Flutter engine in
 * DartSide, and calls one method on each plugin channel to show that every plugin registered at
 * startup answers there.
 */
package com.telvotor.audioassistant;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    @Test
    public void theAppStartsAndEachRegisteredPluginAnswersOnItsChannel() {
        assertTrue(RuntimeEnvironment.getApplication() instanceof MyApp);
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        DartSide dart = new DartSide(activity.getFlutterEngine(), activity);

        assertTrue(dart.success("native_handler", "getAudioMode", null) instanceof Integer);
        // The spark_chain and bluetooth_manager plugins both report "Android 15" as the platform
        // version here.
        assertEquals("Android 15", dart.success("spark_chain", "getPlatformVersion", null));
        // A pigeon void call that succeeds replies with a list holding one null.
        assertEquals(Collections.singletonList(null), dart.send(
                "dev.flutter.pigeon.spark_chain.TranslateHostApi.initialize",
                Collections.singletonList("start")).value);
        assertEquals("Android 15", dart.success("bluetooth_manager", "getPlatformVersion", null));
        assertEquals(false, dart.success("com.selrinor.record/messages", "isRecording", null));
        assertEquals(true, dart.success("flutter_pcm_sound/methods", "setLogLevel", null));
    }
}
