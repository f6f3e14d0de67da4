/*
 * Checks what MainActivity's static screen and device calls report or change, with Robolectric
 * setting the configuration, window insets, memory info, build fields and power manager. Calls
 * that change the window, such as noSleep and the inset update, take effect only once the main
 * looper is idled, so the tests idle before reading window state. The wake lock change is checked
 * without idling. The Bundle getters need no activity and are checked on their own.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.content.pm.ActivityInfo;
import android.graphics.Insets;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.PowerManager;
import android.view.DisplayCutout;
import android.view.InsetsController;
import android.view.InsetsState;
import android.view.View;
import android.view.WindowManager;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowPowerManager;

/** Screen, device and app information, read the way the game reads it. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityScreenTest {
    /**
     * Only this bit of the window flags is compared, so other flags set by the activity don't
     * affect the result.
     */
    private static final int KEEP_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;

    @Test
    public void noSleepKeepsTheScreenOnUntilTurnedOff() {
        MainActivity activity = GameHost.start();
        MainActivity.noSleep(true);
        // noSleep posts its change to the main thread, so the flag is visible only after the
        // looper runs.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(KEEP_ON, activity.getWindow().getAttributes().flags & KEEP_ON);
        MainActivity.noSleep(false);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(0, activity.getWindow().getAttributes().flags & KEEP_ON);
    }

    @Test
    public void sleepLockHoldsAndReleasesAWakeLock() {
        GameHost.start();
        MainActivity.sleepLock(true);
        // ShadowPowerManager hands back the last wake lock created, the one sleepLock acquired.
        PowerManager.WakeLock lock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(lock.isHeld());
        // Release takes effect at once: the same lock reads as not held without idling the looper.
        MainActivity.sleepLock(false);
        assertFalse(lock.isHeld());
    }

    @Test
    public void orientationTakesGameValuesOneAndTwoOnly() {
        MainActivity activity = GameHost.start();
        // At start the reported value is 2, the same value that setScreenOrientation maps to
        // sensor portrait.
        assertEquals(2, MainActivity.getScreenOrientation());
        MainActivity.setScreenOrientation(1);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        // A value outside 1 and 2, here 3, is ignored, and the earlier sensor-landscape request
        // stays in place.
        MainActivity.setScreenOrientation(3);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE, activity.getRequestedOrientation());
        MainActivity.setScreenOrientation(2);
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, activity.getRequestedOrientation());
    }

    @Test
    public void screenSizeClassDensityAndDiagonal() {
        // w320dp by h470dp at xhdpi gives 640 x 940 pixels. The large qualifier is the size class
        // getParadigm reports.
        RuntimeEnvironment.setQualifiers("w320dp-h470dp-large-xhdpi");
        GameHost.start();
        assertEquals("large", MainActivity.getParadigm());
        // Density 2.0 is 320 dpi over the 160 dpi baseline. The diagonal below is sqrt(640*640 +
        // 940*940) = sqrt(1,293,200), about 1137.2 pixels, divided by 320 dpi, about 3.554 inches.
        assertEquals(2.0f, MainActivity.getScreenDensity(), 0f);
        // 640 x 940 pixels at 320 dpi
        assertEquals(3.554f, MainActivity.getScreenDiagonalInches(), 0.001f);
    }

    @Test
    public void displayInsetsReportTheCutoutMargins() throws Exception {
        MainActivity activity = GameHost.start();
        // The window manager reports a notch at the top.
        InsetsController controller = activity.getWindow().getDecorView().getViewRootImpl().getInsetsController();
        // This copies the controller's current state, adds an 80-pixel top cutout and feeds it
        // back as if the window manager had sent it. Idling lets the posted inset handling run
        // before the JSON is read.
        InsetsState state = new InsetsState(controller.getState(), true);
        state.setDisplayCutout(new DisplayCutout(Insets.of(0, 80, 0, 0), null, null, null, null));
        controller.onStateChanged(state);
        shadowOf(Looper.getMainLooper()).idle();
        // getDisplayInsets returns a JSON string with the margin on each side plus the current
        // orientation name.
        JSONObject insets = new JSONObject(MainActivity.getDisplayInsets());
        assertEquals(80, insets.getInt("top"));
        assertEquals(0, insets.getInt("left"));
        assertEquals("portrait", insets.getString("orientation"));
    }

    @Test
    public void focusHidesTheNavigationAgain() {
        MainActivity activity = GameHost.start();
        View decor = activity.getWindow().getDecorView();
        decor.setSystemUiVisibility(0); // a swipe showed the bars
        // Losing focus leaves the bars as they are.
        activity.onWindowFocusChanged(false);
        assertEquals(0, decor.getSystemUiVisibility());
        // Regaining focus sets the immersive flags again. Only those three bits are checked, since
        // other visibility bits may be set too.
        activity.onWindowFocusChanged(true);
        int hidden = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        assertEquals(hidden, decor.getSystemUiVisibility() & hidden);
    }

    @Test
    public void deviceAndAppInfo() {
        MainActivity activity = GameHost.start();
        assertEquals("en", MainActivity.getLang());
        assertEquals("US", MainActivity.getUserCountry());
        // The OS version is the release string followed by the API level in parentheses, 35 under
        // this test's SDK.
        assertEquals(Build.VERSION.RELEASE + " (35)", MainActivity.getCurrentOSVersion());
        Bundle info = MainActivity.getAppInfo();
        assertEquals(activity.getFilesDir().toString(), info.getString("filesDir"));
        assertEquals(activity.getApplicationInfo().sourceDir, info.getString("sourceDir"));
        // 409,600,000 bytes divided by 1,048,576 is 390.6, which is reported as whole megabytes,
        // 390.
        assertEquals(390, MainActivity.getFreeSpace()); // 100,000 blocks of 4 KB
        assertEquals("Game", MainActivity.getStringResourceByName("app_name"));
        // A missing string resource gives the empty string rather than an error.
        assertEquals("", MainActivity.getStringResourceByName("no_such_string"));
    }

    @Test
    public void deviceModelNamesTheMakerOnce() {
        GameHost.start();
        ShadowBuild.setManufacturer("Acme");
        ShadowBuild.setModel("Phone 7");
        // Maker and model are joined with a space. When the model already starts with the maker,
        // the maker is not added a second time.
        assertEquals("Acme Phone 7", MainActivity.getDeviceModel());
        ShadowBuild.setModel("Acme Phone 7");
        assertEquals("Acme Phone 7", MainActivity.getDeviceModel());
    }

    @Test
    public void freeMemoryMeansMoreThan100MbAvailable() {
        MainActivity activity = GameHost.start();
        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        // 101 << 20 is 105,906,176 bytes, which counts as free.
        memory.availMem = 101L << 20;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertTrue(MainActivity.hasFreeMemory());
        // 100 MB plus 1000 bytes, 104,858,600, still does not count, so a remainder under a
        // megabyte does not push the value past the 100 MB limit.
        memory.availMem = (100L << 20) + 1000;
        shadowOf(activity.getSystemService(ActivityManager.class)).setMemoryInfo(memory);
        assertFalse(MainActivity.hasFreeMemory());
    }

    @Test
    public void bundleGettersParseTextAndFallBackToTypedValues() {
        // No activity is needed here: the getters only read the Bundle.
        Bundle b = new Bundle();
        b.putString("text", "12");
        b.putInt("int", 5);
        b.putLong("long", 9_000_000_000L);
        b.putFloat("float", 1.5f);
        b.putBoolean("bool", true);
        // A number stored as text is parsed and a typed value is read as is. A missing key or a
        // null Bundle gives 0.
        assertEquals(12, MainActivity.GetInt(b, "text"));
        assertEquals(5, MainActivity.GetInt(b, "int"));
        assertEquals(0, MainActivity.GetInt(b, "missing"));
        assertEquals(0, MainActivity.GetInt(null, "text"));
        assertEquals(12L, MainActivity.GetLong(b, "text"));
        assertEquals(9_000_000_000L, MainActivity.GetLong(b, "long"));
        assertEquals(12f, MainActivity.GetFloat(b, "text"), 0f);
        assertEquals(1.5f, MainActivity.GetFloat(b, "float"), 0f);
        assertEquals("12", MainActivity.GetString(b, "text"));
        // GetString gives the empty string for a value stored as a non-string type.
        assertEquals("", MainActivity.GetString(b, "int"));
        assertTrue(MainActivity.GetBoolean(b, "bool"));
        // As text flags, "1" and "TRUE" read as true, while "0" and "yes" read as false.
        for (String[] text : new String[][] {{"1", "true"}, {"0", "false"}, {"TRUE", "true"}, {"yes", "false"}}) {
            b.putString("flag", text[0]);
            assertEquals(text[0], Boolean.parseBoolean(text[1]), MainActivity.GetBoolean(b, "flag"));
        }
    }
}
