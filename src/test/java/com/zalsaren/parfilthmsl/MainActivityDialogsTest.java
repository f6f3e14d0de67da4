/*
 * Tests the dialogs MainActivity shows: system messages whose button presses reach the engine as
 * an index, the push-notification question, the loading progress dialog, and the low-storage alert
 * at start. After each static call the test idles the main looper before reading the latest
 * dialog. The press helper idles again after the click so that the handler's effects can be
 * checked. The low-space test registers less free space than GameHost.start does and starts as a
 * new process, so the check at start runs again.
 */
package com.zalsaren.parfilthmsl;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static android.content.DialogInterface.BUTTON_NEUTRAL;
import static android.content.DialogInterface.BUTTON_POSITIVE;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.WindowManager;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowStatFs;

/** Dialogs the game asks for, and the ones MainActivity shows on its own. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityDialogsTest {
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * The pressed dialog is returned so callers can compare it by identity with dialogs shown
     * later.
     */
    private static AlertDialog press(int button) {
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void systemMessageButtonsSendTheirIndexAndEmptyNamesAreLeftOut() {
        GameHost.start();
        // Positive, negative and neutral are expected to send indexes 0, 1 and 2, with a fresh
        // dialog for each press.
        for (int button : new int[] {BUTTON_POSITIVE, BUTTON_NEGATIVE, BUTTON_NEUTRAL}) {
            MainActivity.showSystemMessage("News", "Body", "Yes", "No", "Later");
            press(button);
        }
        assertEquals(List.of("{\"index\":0}", "{\"index\":1}", "{\"index\":2}"),
                GameHost.sent("Event_Button_Pressed"));

        // Empty button names are expected to hide the positive and neutral buttons (View.GONE),
        // while Close stays on the negative button.
        MainActivity.showSystemMessage("News", "Body", "", "Close", "");
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("News", shadowOf(dialog).getTitle().toString());
        assertEquals("Body", shadowOf(dialog).getMessage().toString());
        assertEquals("Close", dialog.getButton(BUTTON_NEGATIVE).getText().toString());
        assertEquals(View.GONE, dialog.getButton(BUTTON_POSITIVE).getVisibility());
        assertEquals(View.GONE, dialog.getButton(BUTTON_NEUTRAL).getVisibility());
    }

    @Test
    public void pushQuestionIsAskedUntilOkIsPressed() {
        GameHost.start();
        MainActivity.tryRegisterPushNotifications("Allow reminders?");
        // The negative button closes the question, and the next call asks again with a new dialog.
        AlertDialog later = press(BUTTON_NEGATIVE);
        assertEquals("Allow reminders?", shadowOf(later).getMessage().toString());

        MainActivity.tryRegisterPushNotifications("Allow reminders?");
        AlertDialog ok = press(BUTTON_POSITIVE);
        assertNotSame(later, ok);

        // After OK the third call shows nothing new. The latest alert is still the OK dialog, and
        // it is no longer showing.
        MainActivity.tryRegisterPushNotifications("Allow reminders?");
        idle();
        assertSame(ok, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(ok.isShowing());
    }

    @Test
    public void loadingShowsAndHidesTheProgressDialogWithItsBar() {
        MainActivity activity = GameHost.start();
        MainActivity.showLoading(true);
        idle();
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomProgressDialog);
        assertTrue(loading.isShowing());
        View bar = loading.findViewById(R.id.progressBar);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // Masking with FLAG_KEEP_SCREEN_ON compares only that bit, which is set while loading
        // shows and cleared after.
        int keepOn = WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON;
        assertEquals(keepOn, activity.getWindow().getAttributes().flags & keepOn);

        MainActivity.showLoading(false);
        idle();
        assertFalse(loading.isShowing());
        // Hiding the loading dialog also hides its progress bar.
        assertEquals(View.GONE, bar.getVisibility());
        assertEquals(0, activity.getWindow().getAttributes().flags & keepOn);
    }

    @Test
    public void lowSpaceAtStartShowsAnAlertWhoseButtonRetries() {
        // Ten thousand free blocks against the 100,000 that GameHost.start registers gives a tenth
        // of the usual free space.
        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 10_000, 10_000); // 39 MB
        // Using startAsNewProcess rather than start keeps the low figure, because start would
        // register 100,000 free blocks again.
        GameHost.startAsNewProcess();
        idle();
        // The first shown dialog is the splash. The test keeps it to check later that start-up
        // went on.
        Dialog splash = ShadowDialog.getShownDialogs().get(0);
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Not enough space", shadowOf(alert).getTitle().toString());
        assertEquals("Try again", alert.getButton(BUTTON_NEGATIVE).getText().toString());

        // While space is still low, the retry is expected to show a new alert rather than reuse
        // the old one.
        press(BUTTON_NEGATIVE); // still low: asked again
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(alert, again);

        ShadowStatFs.registerStats(Environment.getDataDirectory(), 100_000, 100_000, 100_000);
        press(BUTTON_NEGATIVE);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        // Once space is sufficient the retry shows no further alert, so the latest alert is still
        // the previous one.
        assertSame(again, ShadowAlertDialog.getLatestAlertDialog());
        assertFalse(splash.isShowing()); // init went on: the splash timer ran
    }
}
