/*
 * Moves a started MainActivity through Android callbacks, using either the Instrumentation helpers
 * or the overrides directly, and checks what reaches the game. Memory warnings are observed
 * through GameHost.sent, which lists what was sent to the game under a message name. Listeners
 * added to mListeners observe stop and activity results, and the static isPaused flag shows pause
 * and resume.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Instrumentation;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.view.KeyEvent;

import androidx.test.platform.app.InstrumentationRegistry;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** What MainActivity does when Android moves it through its life. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityLifecycleTest {
    @Test
    public void memoryTrimFromRunningLowAsksTheEngineToCleanUp() {
        MainActivity activity = GameHost.start();
        // TRIM_MEMORY_RUNNING_MODERATE sends nothing. RUNNING_LOW sends both a memory warning
        // event and a clean-resource command, each carrying the payload "null".
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertTrue(GameHost.sent("Event_Application_MemoryWarning").isEmpty());
        activity.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertEquals(List.of("null"), GameHost.sent("Event_Application_MemoryWarning"));
        assertEquals(List.of("null"), GameHost.sent("Command_Application_CleanResource"));
    }

    @Test
    public void pauseStopAndResultsReachTheGameAndItsListeners() {
        MainActivity activity = GameHost.start();
        List<String> heard = new ArrayList<>();
        activity.mListeners.add(new MainActivity.IListener() {
            @Override
            public void OnStop() {
                heard.add("stop");
            }

            @Override
            public void OnActivityResult(int requestCode, int resultCode, Intent data) {
                // RESULT_OK is -1, so request 7 with data action signed.in is heard as "7 -1
                // signed.in".
                heard.add(requestCode + " " + resultCode + " " + data.getAction());
            }
        });
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // Instrumentation runs the real lifecycle overrides, so the pause flag and the listener
        // calls follow from them.
        system.callActivityOnPause(activity);
        assertTrue(MainActivity.isPaused);
        system.callActivityOnStop(activity);
        activity.onActivityResult(7, Activity.RESULT_OK, new Intent("signed.in"));
        // Listeners hear the stop before the result, in the order the calls were made.
        assertEquals(List.of("stop", "7 -1 signed.in"), heard);
        system.callActivityOnResume(activity);
        assertFalse(MainActivity.isPaused);
    }

    @Test
    public void backIsSwallowed() {
        MainActivity activity = GameHost.start();
        // The BACK key down is consumed (returns true), and neither key event finishes the
        // activity, so back cannot close the game.
        assertTrue(activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        assertFalse(activity.isFinishing());
    }
}
