/*
 * Tests the older StartActivity under Robolectric: each test starts MainActivity through GameHost,
 * builds StartActivity from an intent on it, then reads the dialogs shown, the permissions
 * requested and the intents started. Setup shows a splash dialog and a loading
 * CustomProgressDialog and asks for both storage permissions. A refusal leads to one of two
 * dialogs, chosen by shouldShowRequestPermissionRationale. A new intent brings a running
 * NeActivity to the front through startActivityIfNeeded, which the NotingStartActivity subclass
 * records.
 */
package com.zalsaren.parfilthmsl;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.provider.Settings;

import com.telbelor.NeActivity;
import com.telbelor.StartActivity;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The older version's StartActivity: splash, storage permission, and the way back to the game. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionStartActivityTest {
    /**
     * Both storage permissions in this order; assertArrayEquals also compares the order.
     */
    private static final String[] STORAGE = {Manifest.permission.READ_EXTERNAL_STORAGE,
            Manifest.permission.WRITE_EXTERNAL_STORAGE};

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void startShowsSplashAndLoadingAndAsksForStorage() {
        // MainActivity comes up first and serves as the context of the StartActivity intent.
        MainActivity main = GameHost.start();
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(main, StartActivity.class)).setup().get();
        idle();
        List<Dialog> dialogs = ShadowDialog.getShownDialogs();
        // The splash and the loading dialog are the last two dialogs shown, in that order, so any
        // dialog shown after them moves these indexes.
        Dialog splash = dialogs.get(dialogs.size() - 2);
        assertTrue(splash.isShowing());
        assertFalse(splash instanceof CustomProgressDialog);
        Dialog loading = dialogs.get(dialogs.size() - 1);
        assertTrue(loading instanceof CustomProgressDialog);
        assertTrue(loading.isShowing());
        // null if StartActivity requested nothing, and then reading requestedPermissions throws.
        ShadowActivity.PermissionsRequest asked = shadowOf(start).getLastRequestedPermission();
        assertArrayEquals(STORAGE, asked.requestedPermissions);
        // The static NeActivity.splashHide closes the splash that StartActivity showed.
        NeActivity.splashHide();
        assertFalse(splash.isShowing());
    }

    @Test
    public void deniedStorageDialogExplainsOrOpensTheAppSettings() {
        MainActivity main = GameHost.start();
        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(main, StartActivity.class)).setup().get();
        ShadowActivity shadow = shadowOf(start);
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Clears the starts recorded during setup, so getNextStartedActivity below sees only what
        // the dialog buttons start.
        shadow.clearNextStartedActivities();
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Asked before: the dialog only explains.
        shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], true);
        // Replies with the request code of the real request, as the system would.
        start.onRequestPermissionsResult(asked.requestCode, STORAGE, denied);
        idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage access denied", shadowOf(dialog).getTitle().toString());
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        idle();
        // null: the negative button of the explaining dialog started no activity.
        assertNull(shadow.getNextStartedActivity());

        // "Don't ask again": the button leads to the app's settings.
        shadowOf(start.getPackageManager()).setShouldShowRequestPermissionRationale(STORAGE[0], false);
        start.onRequestPermissionsResult(asked.requestCode, STORAGE, denied);
        idle();
        // The same negative button now starts an activity, the app's details screen.
        ShadowAlertDialog.getLatestAlertDialog().getButton(BUTTON_NEGATIVE).performClick();
        idle();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings screen is chosen by a package: URI holding this app's package name.
        assertEquals("package:com.zalsaren.parfilthmsl", settings.getDataString());
    }

    /** Robolectric does not record startActivityIfNeeded, so this start screen notes it. */
    public static class NotingStartActivity extends StartActivity {
        /**
         * Stays null until startActivityIfNeeded is called.
         */
        Intent ifNeeded;

        @Override
        public boolean startActivityIfNeeded(Intent intent, int requestCode) {
            ifNeeded = intent;
            // Returns true, which reports the activity as started without starting it.
            return true;
        }
    }

    @Test
    public void newIntentBringsTheRunningGameToTheFront() {
        MainActivity main = GameHost.start();
        // Built without an intent, then taken through setup.
        ActivityController<NotingStartActivity> start = Robolectric.buildActivity(NotingStartActivity.class).setup();
        // NeActivity must already be running for the new intent to have a game to bring to the
        // front.
        Robolectric.buildActivity(NeActivity.class, new Intent(main, NeActivity.class)).setup();
        start.newIntent(new Intent(main, StartActivity.class));
        Intent front = start.get().ifNeeded;
        assertEquals(NeActivity.class.getName(), front.getComponent().getClassName());
        // The flags must equal FLAG_ACTIVITY_REORDER_TO_FRONT exactly; any extra flag fails the
        // test.
        assertEquals(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT, front.getFlags());
    }
}
