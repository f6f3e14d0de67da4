package com.zalsaren.parfilthmsl;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;

import com.telbelor.NeActivity;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowStatFs;

/** Tests act as the native game: they start MainActivity and read what Java sends back. */
final class GameHost {
    /** Starts MainActivity from the manifest with 400 MB free, as one launch of the process. */
    static MainActivity start() {
        // 100_000 available blocks at Robolectric's 4096-byte block size is 409,600,000 bytes.
        // This must be registered before the launch because the space check runs at start.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);
        return startAsNewProcess();
    }

    /** A second onCreate in one process restarts the process, so each test starts as a new one. */
    static MainActivity startAsNewProcess() {
        // Static fields outlive a single test in one runner. Clearing instance keeps onCreate from
        // taking this launch for a second create in the same process.
        try {
            Field instance = MainActivity.class.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        } catch (ReflectiveOperationException e) {
            // If the field is renamed, every test fails here instead of quietly sharing one
            // instance.
            throw new AssertionError(e);
        }
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** What the older version's Java told its engine (the libnotgame stand-in logs it), in order. */
    static List<String> olderEngineTold() {
        List<String> told = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("NE_ENGINE")) {
            told.add(item.msg);
        }
        return told;
    }

    /** The older version's NeActivity started by intent after MainActivity, as its screens start. */
    static ActivityController<NeActivity> startNeActivity() {
        // MainActivity is launched first, as on a real start, so NeActivity finds it already
        // created.
        MainActivity main = start();
        ActivityController<NeActivity> ne = Robolectric.buildActivity(NeActivity.class,
                new Intent(main, NeActivity.class)).setup();
        shadowOf(Looper.getMainLooper()).idle();
        return ne;
    }

    /** The payloads of the messages sent to the engine under this action, in order. */
    static List<String> sent(String action) {
        List<String> payloads = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(Callback.TAG)) {
            // The prefix includes ": ", so an action that is only a prefix of a longer action name
            // is not matched. For example, "Event_Button_Pressed: {\"index\":0}" yields
            // {"index":0}.
            if (item.msg.startsWith(action + ": ")) {
                payloads.add(item.msg.substring(action.length() + 2));
            }
        }
        return payloads;
    }
}
