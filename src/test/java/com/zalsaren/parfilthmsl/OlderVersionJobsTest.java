/*
 * Calls NeActivity's static entry points the way its native game does and checks the effects
 * through Robolectric: started intents, window flags and views, dialogs, files written to public
 * storage, broadcasts and requested permissions. Analytics go through AppsFlyerLib, whose recorded
 * events are cleared before each test so each test sees only its own. Several calls post to the
 * main thread, so the tests idle the main looper before reading window or dialog state. Delayed
 * loading also waits on real time. The session count and the storage permission request follow
 * from the activity's start, so tests start a fresh NeActivity.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Dialog;
import android.content.ComponentCallbacks2;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.telbelor.Callback;
import com.telbelor.NeActivity;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.imageio.ImageIO;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowBuild;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** The older version's NeActivity entry points, called the way its native game calls them. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionJobsTest {
    private static final int KEEP_ON = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
    /**
     * These are the two storage permissions NeActivity asks for at start, in the order it asks.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    @Before
    public void resetStandIns() {
        AppsFlyerLib.reset();
    }

    /**
     * Creates and runs a fresh NeActivity. Callers take get() for the instance, or keep the
     * controller to drive later lifecycle steps.
     */
    private static ActivityController<NeActivity> startNe() {
        return GameHost.startNeActivity();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Takes the next intent off the started-activity queue, so successive calls see intents in the
     * order they were started.
     */
    private static Intent started(NeActivity ne) {
        return shadowOf(ne).getNextStartedActivity();
    }

    private static void assertHome(Intent intent) {
        assertEquals(Intent.ACTION_MAIN, intent.getAction());
        assertTrue(intent.hasCategory(Intent.CATEGORY_HOME));
    }

    @Test
    public void linksOpenTheirPagesAndExitFinishesTheTask() {
        NeActivity ne = startNe().get();
        NeActivity.openURL("https://example.com/news");
        assertEquals(Uri.parse("https://example.com/news"), started(ne).getData());
        // The privacy and terms calls open fixed pages. Support opens a VIEW intent whose address
        // isn't checked here.
        NeActivity.showPrivacy();
        assertEquals("http://games-studio.example/privacy-policy/", started(ne).getDataString());
        NeActivity.showTerms();
        assertEquals("http://games-studio.example/terms-of-use", started(ne).getDataString());
        NeActivity.showSupport();
        assertEquals(Intent.ACTION_VIEW, started(ne).getAction());

        // goHome only sends the launcher intent. exit sends the same intent and also finishes the
        // activity.
        NeActivity.goHome();
        assertHome(started(ne));
        assertFalse(ne.isFinishing());
        NeActivity.exit();
        assertHome(started(ne));
        assertTrue(ne.isFinishing());
    }

    @Test
    public void eventsCarryTheirParametersWithUserSessionAndGameTime() {
        NeActivity ne = startNe().get();
        // Event ids map to names separately for each call: id 10 with no parameter is BuyGame, id
        // 7 with one is ChangeDifficulty, and id 15 with two is CompleteMiniGame.
        NeActivity.logEvents(10);
        NeActivity.logEventsWithOneParam(7, "hard");
        NeActivity.logEventsWithTwoParam(15, "pipes", "yes");
        // Ids each call does not know send nothing.
        NeActivity.logEvents(3);
        NeActivity.logEventsWithOneParam(1, "x");
        NeActivity.logEventsWithTwoParam(3, "x", "y");
        // The three-parameter call with id 12 sends nothing either, which leaves exactly three
        // events recorded.
        NeActivity.logEventsWithThreeParam(12, "x", "y", "z");

        List<AppsFlyerLib.LoggedEvent> events = AppsFlyerLib.events;
        assertEquals(3, events.size());
        assertEquals("BuyGame", events.get(0).name);
        assertEquals("ChangeDifficulty", events.get(1).name);
        assertEquals("hard", events.get(1).values.get("dificulty"));
        assertEquals("CompleteMiniGame", events.get(2).name);
        assertEquals("pipes", events.get(2).values.get("name"));
        assertEquals("yes", events.get(2).values.get("skip"));
        // Every event also carries the AppsFlyerLib install UID as user_id, the current session
        // count, and the time since start as hours, minutes and seconds. Here under a minute has
        // passed.
        for (AppsFlyerLib.LoggedEvent event : events) {
            assertEquals("trackEvent", event.method);
            assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(ne), event.values.get("user_id"));
            assertEquals(Callback.GetCountSession(), event.values.get("session"));
            assertTrue((String) event.values.get("game_time"), ((String) event.values.get("game_time")).matches("0h:0m:\\d+s"));
        }
    }

    @Test
    public void gameTimeCountsFromTheActivityStartAndLeavesOutWholeDays() {
        NeActivity ne = startNe().get();
        long before = System.currentTimeMillis();
        // The start is moved 25 h 1 min 1 s back, that is 90,061 seconds. Whole days are dropped,
        // so hours read 1 rather than 25, then 1 minute, and the seconds are at least 1 plus
        // however long the call took.
        ne.startTime = new Date(before - ((25 * 60 + 1) * 60 + 1) * 1000L);
        NeActivity.logEvents(1);
        long waited = (System.currentTimeMillis() - before) / 1000;
        String gameTime = (String) AppsFlyerLib.events.get(0).values.get("game_time");
        assertTrue(gameTime, gameTime.matches("1h:1m:\\d+s"));
        // The seconds sit after the six characters "1h:1m:" and before the trailing "s".
        long seconds = Long.parseLong(gameTime.substring(6, gameTime.length() - 1));
        assertTrue(gameTime, seconds >= 1 && seconds <= 1 + waited);
    }

    @Test
    public void firstStartCountsOneSessionAndSendsNoStartEventWithoutConsent() {
        int before = Callback.GetCountSession();
        // Starting the activity adds one session. A pause, stop, restart and resume cycle does not
        // add another.
        ActivityController<NeActivity> ne = startNe();
        assertEquals(before + 1, Callback.GetCountSession());
        ne.pause().stop().restart().resume();
        assertEquals(before + 1, Callback.GetCountSession());
        // Without GDPR consent no start event is logged, so the event list stays empty.
        assertFalse(Callback.IsGDPRAccept());
        assertTrue(AppsFlyerLib.events.isEmpty());
    }

    @Test
    public void screenCallsReachTheWindowAndTheEngine() {
        NeActivity ne = startNe().get();
        ViewGroup content = ne.findViewById(android.R.id.content);
        // The first call is checked on the content view's keepScreenOn and the later calls on the
        // window's FLAG_KEEP_SCREEN_ON. Each change is posted, which is why the test idles.
        NeActivity.AndroidNoSleep(1);
        idle();
        assertTrue(content.getChildAt(0).getKeepScreenOn());
        NeActivity.AndroidNoSleep(0);
        idle();
        assertEquals(0, ne.getWindow().getAttributes().flags & KEEP_ON);
        NeActivity.AndroidNoSleep(1);
        idle();
        assertEquals(KEEP_ON, ne.getWindow().getAttributes().flags & KEEP_ON);

        View before = content.getChildAt(0);
        // Enabling multi-touch puts a new view in place of the content's first child.
        NeActivity.EnableMultiTouchAndroid(true);
        idle();
        assertTrue(content.getChildAt(0) != before);

        // After idling, showLoading and hideLoading show and hide the same CustomProgressDialog.
        NeActivity.showLoading();
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomProgressDialog);
        assertTrue(loading.isShowing());
        NeActivity.hideLoading();
        idle();
        assertFalse(loading.isShowing());

        // The activity holds landscape: a portrait configuration passed in is changed to landscape
        // in place.
        Configuration portrait = new Configuration(ne.getResources().getConfiguration());
        portrait.orientation = Configuration.ORIENTATION_PORTRAIT;
        ne.onConfigurationChanged(portrait);
        assertEquals(Configuration.ORIENTATION_LANDSCAPE, portrait.orientation);

        // MENU key down is consumed and sends the game to the launcher.
        assertTrue(ne.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MENU)));
        assertHome(started(ne));

        // MODERATE tells the engine nothing, while RUNNING_LOW tells it cleanResource.
        ne.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_MODERATE);
        assertFalse(GameHost.olderEngineTold().contains("cleanResource"));
        ne.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
        assertTrue(GameHost.olderEngineTold().contains("cleanResource"));
    }

    @Test
    public void delayedLoadingShowsAfterItsWait() throws InterruptedException {
        startNe();
        // showLoading2 waits before it shows anything. Hiding at 500 ms, during that wait, cancels
        // the dialog, and 3 s later still nothing is shown.
        NeActivity.showLoading2();
        Thread.sleep(500);
        NeActivity.hideLoading(); // during the wait: nothing is shown
        idle();
        Thread.sleep(3000);
        idle();
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        long before = System.nanoTime();
        NeActivity.showLoading2(); // the wait runs on a new thread again, not on this one
        assertTrue(System.nanoTime() - before < 2_000_000_000L);
        idle();
        // Right after the call, the dialog is not shown yet.
        assertFalse(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog);
        // The test polls up to 100 times at 100 ms, about 10 s, idling each time so the dialog
        // posted after the wait can appear.
        for (int i = 0; i < 100 && !(ShadowDialog.getLatestDialog() instanceof CustomProgressDialog); i++) {
            Thread.sleep(100);
            idle();
        }
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomProgressDialog);
        assertTrue(loading.isShowing());
    }

    @Test
    public void screenSizeClassAndOrientationFollowTheConfiguration() {
        NeActivity ne = startNe().get();
        // A "+" prefix adds qualifiers to the current configuration. xlarge and large count as
        // tablet and small does not, and getParadigm names the size class.
        RuntimeEnvironment.setQualifiers("+xlarge-land");
        assertTrue(NeActivity.isTablet());
        assertEquals("xlarge", NeActivity.getParadigm());
        assertEquals("landscape", NeActivity.getOrientation());
        RuntimeEnvironment.setQualifiers("+large");
        assertTrue(NeActivity.isTablet());
        assertEquals("large", NeActivity.getParadigm());
        RuntimeEnvironment.setQualifiers("+small");
        assertFalse(NeActivity.isTablet());
        assertEquals("small", NeActivity.getParadigm());
    }

    @Test
    public void picturesAndMusicAreSavedUnderTheAppName() throws Exception {
        NeActivity ne = startNe().get();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // The input is a 4 x 4 PNG. The saved photo starts with 0xFFD8, so the image is written as
        // JPEG rather than copied.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        // Only the last path segment is kept, prefixed with the app name, so shots/day1 becomes
        // Game_day1.jpg in the public Pictures folder.
        NeActivity.AndroidSaveToPhotos("shots/day1", png.toByteArray());
        File photo = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Game_day1.jpg");
        byte[] saved = Files.readAllBytes(photo.toPath());
        assertEquals(0xFFD8, ((saved[0] & 0xFF) << 8) | (saved[1] & 0xFF)); // JPEG start

        byte[] song = {1, 2, 3, 4};
        // Music bytes are written unchanged under the same naming, so tracks/theme becomes
        // Game_theme.mp3.
        NeActivity.AndroidSaveToMusics("tracks/theme", song);
        File music = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC), "Game_theme.mp3");
        assertArrayEquals(song, Files.readAllBytes(music.toPath()));
        // Each save broadcasts an intent carrying the file's URI: the photo's is second to last
        // and the music's is last.
        List<Intent> sent = shadowOf(ne.getApplication()).getBroadcastIntents();
        assertEquals(Uri.fromFile(music), sent.get(sent.size() - 1).getData());
        assertEquals(Uri.fromFile(photo), sent.get(sent.size() - 2).getData());
    }

    @Test
    public void infoCallsAnswerFromTheDevice() {
        NeActivity ne = startNe().get();
        Locale locale = Locale.getDefault();
        // The default locale is restored in finally so later tests keep the usual English one.
        Locale.setDefault(Locale.FRANCE);
        try {
            assertEquals("fr", NeActivity.getLang());
        } finally {
            Locale.setDefault(locale);
        }
        assertTrue(NeActivity.internetConnection());
        assertTrue(NeActivity.checkEnableInAppPurchase());
        // GDPRLoadData returns the AppsFlyerLib install UID.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(ne), NeActivity.GDPRLoadData());
        assertEquals("1", NeActivity.GetBuildVersion());
        assertEquals(35, NeActivity.getAndroidVersion());
        // registerStats takes total, free and available blocks. The answer, 4,096,000,000, is the
        // 1,000,000 available blocks times 4096-byte blocks, so the free count is not used.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 2_000_000, 1_500_000, 1_000_000);
        assertEquals(4_096_000_000L, NeActivity.hasFreeSpace());
        // The brand is capitalised and joined with the model as given.
        ShadowBuild.setManufacturer("samsung");
        ShadowBuild.setModel("SM-G960F");
        assertEquals("Samsung SM-G960F", NeActivity.getDeviceName());

        // With no active network, internetConnection is false.
        shadowOf(ne.getSystemService(ConnectivityManager.class)).setActiveNetworkInfo(null);
        assertFalse(NeActivity.internetConnection());
    }

    @Test
    public void deviceNameLeavesOutARepeatedBrandAndKeepsHtcUpperCase() {
        startNe();
        ShadowBuild.setManufacturer("motorola");
        // The model already starts with the brand, so the brand isn't repeated, and each word is
        // capitalised. The brand htc is written in capitals.
        ShadowBuild.setModel("motorola one vision");
        assertEquals("Motorola One Vision", NeActivity.getDeviceName());
        ShadowBuild.setManufacturer("htc");
        ShadowBuild.setModel("One M8");
        assertEquals("HTC One M8", NeActivity.getDeviceName());
    }

    @Test
    public void gameCanStartOnlyOnceStorageIsAllowed() {
        NeActivity ne = startNe().get();
        // Starting without storage permission asks for both storage permissions, and the game may
        // not start yet.
        ShadowActivity.PermissionsRequest asked = shadowOf(ne).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        assertFalse(NeActivity.IsGameCanStart());

        // A denial keeps the game blocked and shows an alert titled "Storage access denied".
        ne.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_DENIED});
        idle();
        assertFalse(NeActivity.IsGameCanStart());
        assertEquals("Storage access denied", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());

        // A later grant for the same request code lets the game start.
        ne.onRequestPermissionsResult(asked.requestCode, STORAGE, new int[] {PackageManager.PERMISSION_GRANTED});
        idle();
        assertTrue(NeActivity.IsGameCanStart());

        // Already allowed at the start: no request, the game may start at once.
        shadowOf(ne.getApplication()).grantPermissions(STORAGE);
        NeActivity again = startNe().get();
        assertNull(shadowOf(again).getLastRequestedPermission());
        assertTrue(NeActivity.IsGameCanStart());
    }
}
