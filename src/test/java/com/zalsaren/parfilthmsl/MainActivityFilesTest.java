/*
 * Tests SaveToPhotos and SaveToMusics. Each is expected to write into a shared public folder under
 * the file's own name with Game_ put in front, for example tracks/theme.ogg becomes
 * Game_theme.ogg, and then broadcast a media scan of the new file. Without the matching media
 * permission a request is made first, and the photo is written only after the granted result
 * arrives. A denied result shows a dialog whose button either just closes it or, when no rationale
 * is to be shown, opens the app's settings page. Photos are expected to be written as JPEG, and
 * music byte for byte.
 */
package com.zalsaren.parfilthmsl;

import static android.content.DialogInterface.BUTTON_NEGATIVE;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.provider.Settings;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

/** Saving the game's pictures and music to shared storage, behind the storage permission. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityFilesTest {
    /**
     * These are the permissions each save is expected to request: images for photos, audio for
     * music.
     */
    private static final String IMAGES = "android.permission.READ_MEDIA_IMAGES";
    private static final String AUDIO = "android.permission.READ_MEDIA_AUDIO";

    private static File shared(String folder, String name) {
        return new File(Environment.getExternalStoragePublicDirectory(folder), name);
    }

    /**
     * Only the last broadcast is checked, so the scan request must be the most recent broadcast
     * after the save.
     */
    private static void assertScanned(MainActivity activity, File file) {
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent scan = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(file), scan.getData());
    }

    @Test
    public void photoIsSavedAsJpegOnceStorageIsAllowed() throws Exception {
        MainActivity activity = GameHost.start();
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // A 4x4 RGB image encoded as PNG gives real image bytes, so the conversion to JPEG can be
        // checked.
        ImageIO.write(new BufferedImage(4, 4, BufferedImage.TYPE_INT_RGB), "png", png);
        File photo = shared(Environment.DIRECTORY_PICTURES, "Game_day1.png");

        MainActivity.SaveToPhotos("shots/day1.png", png.toByteArray());
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        assertArrayEquals(new String[] {IMAGES}, asked.requestedPermissions);
        // Nothing is written while the permission request is pending.
        assertFalse(photo.exists());

        // The permission is granted on the application before the GRANTED result is reported, so
        // the stored grant and the callback agree.
        shadowOf(activity.getApplication()).grantPermissions(IMAGES);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[] {PackageManager.PERMISSION_GRANTED});
        shadowOf(Looper.getMainLooper()).idle();
        byte[] saved = Files.readAllBytes(photo.toPath());
        // The mask with 0xFF stops sign extension of the bytes, and the two bytes read big-endian
        // must form 0xFFD8.
        assertEquals(0xFFD8, ((saved[0] & 0xFF) << 8) | (saved[1] & 0xFF)); // JPEG start
        assertScanned(activity, photo);
    }

    @Test
    public void musicIsSavedAsGivenWhenStorageIsAllowed() throws Exception {
        MainActivity activity = GameHost.start();
        shadowOf(activity.getApplication()).grantPermissions(AUDIO);
        byte[] song = {1, 2, 3, 4};
        // The permission is already granted, so the file is expected to exist right after the
        // call, with no looper idle.
        MainActivity.SaveToMusics("tracks/theme.ogg", song);
        File file = shared(Environment.DIRECTORY_MUSIC, "Game_theme.ogg");
        assertArrayEquals(song, Files.readAllBytes(file.toPath()));
        assertScanned(activity, file);
    }

    @Test
    public void deniedStorageShowsTheFailedDialogWhoseButtonOpensSettings() {
        MainActivity activity = GameHost.start();
        ShadowActivity shadow = shadowOf(activity);
        int[] denied = {PackageManager.PERMISSION_DENIED};

        // Asked before: the dialog only explains.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, true);
        MainActivity.SaveToMusics("theme.ogg", new byte[] {1});
        ShadowActivity.PermissionsRequest asked = shadow.getLastRequestedPermission();
        // Recording the next started activity before the denial lets the test prove that the
        // explaining button starts nothing.
        Intent before = shadow.peekNextStartedActivity();
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Storage access denied", shadowOf(dialog).getTitle().toString());
        assertEquals(activity.getString(R.string.permdesc_denied_extStorage), shadowOf(dialog).getMessage().toString());
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(before, shadow.peekNextStartedActivity());

        // "Don't ask again": the button leads to the app's settings.
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(AUDIO, false);
        // The earlier request is reused. Only the rationale flag differs, and it switches both the
        // message text and the button's action.
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions, denied);
        shadowOf(Looper.getMainLooper()).idle();
        dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.permdesc_denied_extStorage_no_rationale),
                shadowOf(dialog).getMessage().toString());
        dialog.getButton(BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        Intent settings = shadow.getNextStartedActivity();
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, settings.getAction());
        // The settings intent carries a package: URI naming this app.
        assertEquals("package:com.zalsaren.parfilthmsl", settings.getDataString());
        // Neither denial wrote the music file.
        assertFalse(shared(Environment.DIRECTORY_MUSIC, "Game_theme.ogg").exists());
    }
}
