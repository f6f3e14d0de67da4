/*
 * Drives the static MainActivity calls the game makes and checks each result through Robolectric:
 * the preferences file, the secure settings id, the clipboard service and the queue of started
 * activities. Each test first launches its own activity with GameHost.start(), which is the state
 * these static calls are made in. Link tests take started intents off the shadow activity's queue
 * in order. Each getNextStartedActivity consumes one intent, while peekNextStartedActivity shows
 * whether anything more was queued.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Instrumentation;
import android.content.ClipboardManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;

import androidx.test.platform.app.InstrumentationRegistry;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

/** Preferences, device id, clipboard, links and deep links, called as the game calls them. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityJobsTest {
    /**
     * Package query suffix shared by the market link and the web store link, so both expected URLs
     * end in the same id.
     */
    private static final String STORE_ID = "?id=com.zalsaren.parfilthmsl";

    @Test
    public void preferencesKeepValuesAndAnEmptyValueRemovesTheKey() {
        MainActivity activity = GameHost.start();
        MainActivity.savePreferences("level", "7");
        assertEquals("7", MainActivity.readPreferences("level"));

        // An empty value deletes the key from the F2PPreferences file rather than storing an empty
        // string. Reading a missing key then gives the empty string back, so the two cases look
        // the same to the game.
        MainActivity.savePreferences("level", "");
        assertFalse(activity.getSharedPreferences("F2PPreferences", 0).contains("level"));
        assertEquals("", MainActivity.readPreferences("level"));
    }

    @Test
    public void deviceIdIsAStableHexIdKeptInPreferences() {
        MainActivity activity = GameHost.start();
        // Fixing ANDROID_ID makes the derived id below the same on every run.
        Settings.Secure.putString(activity.getContentResolver(), Settings.Secure.ANDROID_ID, "abc");
        MainActivity.setUDID(null); // forgets the id in memory and in preferences

        // With nothing stored, the id is computed from ANDROID_ID as a 40-digit lowercase hex hash
        // and written back under the UDID key, as the next assertion checks.
        String id = MainActivity.getUDID();
        assertEquals("8edcbda8293e7bfe4ab5ea5306411b579e6b3a1b", id); // SHA-1 of "abc" + "EGUDID"
        assertEquals(id, MainActivity.readPreferences("UDID"));

        MainActivity.setUDID(null);
        MainActivity.savePreferences("UDID", "kept"); // a later launch reads the stored id
        assertEquals("kept", MainActivity.getUDID());
        // An id handed in by the game replaces both the in-memory value and the stored value.
        MainActivity.setUDID("given");
        assertEquals("given", MainActivity.getUDID());
        assertEquals("given", MainActivity.readPreferences("UDID"));
    }

    @Test
    public void copyToClipboardSetsThePrimaryClip() {
        MainActivity activity = GameHost.start();
        // The copied text comes back as the first item of the system clipboard's primary clip.
        MainActivity.copyToClipboard("code 42");
        ClipboardManager clipboard = activity.getSystemService(ClipboardManager.class);
        assertEquals("code 42", clipboard.getPrimaryClip().getItemAt(0).getText().toString());
    }

    @Test
    public void openUrlViewsTheLink() {
        ShadowActivity activity = shadowOf(GameHost.start());
        // The URL is passed unchanged as the data of an ACTION_VIEW intent.
        MainActivity.openURL("https://example.com/news");
        Intent view = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("https://example.com/news", view.getDataString());
    }

    @Test
    public void showSupportOpensAMailChooserInsteadOfTheUrl() {
        ShadowActivity activity = shadowOf(GameHost.start());
        // This records the head of the started-activity queue before the call. After the chooser
        // is taken off, the queue must look the same, which shows the help URL was not opened as
        // well.
        Intent before = activity.peekNextStartedActivity();
        MainActivity.showSupport("https://example.com/help", "help@example.com");
        Intent chooser = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent.class);
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals("mailto", mail.getData().getScheme());
        assertEquals("help@example.com", mail.getData().getSchemeSpecificPart());
        assertSame(before, activity.peekNextStartedActivity()); // and no URL
    }

    @Test
    public void openAppStoreOpensTheMarketLink() {
        ShadowActivity activity = shadowOf(GameHost.start());
        MainActivity.openAppStore();
        assertEquals("market://details" + STORE_ID, activity.getNextStartedActivity().getDataString());
    }

    @Test
    public void withoutMailOrStoreAppTheWebPagesOpen() {
        MainActivity started = GameHost.start();
        // Only a browser handling https VIEW intents is registered. With checkActivities on, an
        // intent that no installed activity resolves cannot be started, so the mail and market
        // intents find no handler.
        ComponentName browser = new ComponentName("org.browser", "org.browser.Main");
        IntentFilter web = new IntentFilter(Intent.ACTION_VIEW);
        web.addCategory(Intent.CATEGORY_DEFAULT);
        web.addDataScheme("https");
        shadowOf(started.getPackageManager()).addActivityIfNotPresent(browser);
        shadowOf(started.getPackageManager()).addIntentFilterForActivity(browser, web);
        shadowOf(started.getApplication()).checkActivities(true);
        ShadowActivity activity = shadowOf(started);

        // showSupport then opens the help page it was given instead of the mail chooser.
        // openAppStore opens the https store page with the same id instead of the market link.
        MainActivity.showSupport("https://example.com/help", "help@example.com");
        assertEquals("https://example.com/help", activity.getNextStartedActivity().getDataString());
        MainActivity.openAppStore();
        assertEquals("https://play.google.com/store/apps/details" + STORE_ID,
                activity.getNextStartedActivity().getDataString());
    }

    @Test
    public void rateGameOfflineFallsBackToTheStorePage() throws InterruptedException {
        ShadowActivity activity = shadowOf(GameHost.start());
        // The store fallback is not started within the call, so the test polls up to 250 times at
        // 20 ms, about five seconds. It idles the main looper each time so posted work runs before
        // the queue is read.
        MainActivity.rateGame(5);
        Intent store = null;
        for (int i = 0; i < 250 && store == null; i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
            store = activity.getNextStartedActivity();
        }
        assertNotNull(store);
        assertEquals("market://details" + STORE_ID, store.getDataString());
    }

    @Test
    public void launchUnityIsFalseWithoutTheUnityActivity() {
        ShadowActivity activity = shadowOf(GameHost.start());
        Intent before = activity.peekNextStartedActivity();
        // launchUnity returns false when that activity cannot be started and starts nothing, as
        // the unchanged queue head shows.
        assertFalse(MainActivity.launchUnity());
        assertSame(before, activity.peekNextStartedActivity());
    }

    @Test
    public void goHomeStartsTheLauncher() {
        ShadowActivity activity = shadowOf(GameHost.start());
        // goHome sends ACTION_MAIN with CATEGORY_HOME, the launcher's intent.
        MainActivity.goHome();
        Intent home = activity.getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void minimizeActivityMovesTheTaskToBack() {
        ShadowActivity activity = shadowOf(GameHost.start());
        // The shadow records the moveTaskToBack call.
        MainActivity.minimizeActivity();
        assertTrue(activity.isTaskMovedToBack());
    }

    @Test
    public void aDeepLinkIsCapturedOnce() {
        MainActivity activity = GameHost.start();
        // Nothing has been captured yet, so with no link the call gives the empty string.
        assertEquals("", MainActivity.CaptureIntentUri());
        Instrumentation system = InstrumentationRegistry.getInstrumentation();
        // New intents go through onNewIntent the way the system delivers them to a running
        // activity.
        system.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_VIEW, Uri.parse("game://gift/5")));
        system.callActivityOnNewIntent(activity, new Intent(Intent.ACTION_MAIN)); // no data: link kept
        // Reading the link clears it, so the second read gives the empty string and a link reaches
        // the game exactly once.
        assertEquals("game://gift/5", MainActivity.CaptureIntentUri());
        assertEquals("", MainActivity.CaptureIntentUri());
    }
}
