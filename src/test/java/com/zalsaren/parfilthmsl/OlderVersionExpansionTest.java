/*
 * Exercises NeActivity's expansion-file handling in three cases: a full-size OBB, no OBB folder,
 * and a file one byte short. The file size on disk decides what starts. A complete file shows the
 * custom loading dialog, and asking for a download then starts nothing. A missing or short file
 * shows a plain ProgressDialog, to which download states and megabyte counts are reported.
 * DownloaderServiceMarshaller records the started service, notification intent and reported
 * states, and it is reset before each test so those records don't carry over.
 */
package com.zalsaren.parfilthmsl;

import static com.zalsaren.parfilthmsl.OlderVersionPurchaseTest.idle;
import static com.zalsaren.parfilthmsl.OlderVersionPurchaseTest.startNe;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.telbelor.NeActivity;
import com.telbelor.NotDownloaderService;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;

/** The older version's expansion (OBB) file: the loading screen, or the download dialog and its reports. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionExpansionTest {
    static final long OBB_SIZE = 450_000_000L; // the size NeActivity counts as complete

    final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        DownloaderServiceMarshaller.reset();
    }

    /** With external storage mounted the app has an OBB folder: main.<versionCode>.<package>.obb in it. */
    private File obbFile() throws Exception {
        // Adding an external dir mounts storage. Without it there is no OBB folder, and NeActivity
        // reports an empty path.
        ShadowEnvironment.addExternalDir("sdcard");
        int version = app.getPackageManager().getPackageInfo(app.getPackageName(), 0).versionCode;
        return new File(app.getObbDir(), "main." + version + "." + app.getPackageName() + ".obb");
    }

    private static void resize(File file, long length) throws Exception {
        // setLength creates the file if needed and fixes its length. The tests vary nothing but
        // the size.
        try (RandomAccessFile f = new RandomAccessFile(file, "rw")) {
            f.setLength(length);
        }
    }

    private static String message(Dialog dialog) {
        return ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    private static ProgressDialog downloadDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertFalse(dialog instanceof CustomProgressDialog); // not the loading screen
        assertTrue(dialog.isShowing());
        return (ProgressDialog) dialog;
    }

    // ---- jobs ----

    @Test
    public void fullExpansionFileShowsTheLoadingScreen() throws Exception {
        File obb = obbFile();
        resize(obb, OBB_SIZE);
        startNe();

        assertEquals(obb.getAbsolutePath(), NeActivity.getObbFilePath());
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading instanceof CustomProgressDialog);
        assertTrue(loading.isShowing());

        // With the file complete, asking for a download starts no service.
        NeActivity.startObbDownload();
        idle();
        assertNull(DownloaderServiceMarshaller.startedService);
    }

    @Test
    public void withoutExpansionFileDownloadReportsToTheDialog() {
        NeActivity ne = startNe();
        assertEquals("", NeActivity.getObbFilePath()); // no storage here: no OBB folder
        ProgressDialog dialog = downloadDialog();
        String title = app.getString(R.string.app_loading_assets);
        assertEquals(title, message(dialog));

        // The expected size makes the total 450,000,000 bytes, which is shown as 429.15MB
        // (450,000,000 / 1,048,576 = 429.15).
        DownloaderServiceMarshaller.setExpectedFileSize(OBB_SIZE);
        NeActivity.startObbDownload();
        idle();

        assertEquals(NotDownloaderService.class, DownloaderServiceMarshaller.startedService);
        // The notification's pending intent points back to this NeActivity.
        Intent reopen = shadowOf(DownloaderServiceMarshaller.notificationIntent).getSavedIntent();
        assertEquals(ne.getComponentName(), reopen.getComponent());
        // The server cannot be reached: state 16 and no bytes of 450 MB.
        assertEquals(Collections.singletonList(16), DownloaderServiceMarshaller.reportedStates);
        assertTrue(GameHost.olderEngineTold().contains("onObbDownloadStateChanged 16"));
        // The dialog keeps the loading title and adds a line of downloaded and total megabytes,
        // each with two decimals.
        assertEquals(title + "\n0.00MB / 429.15MB", message(dialog));
        assertTrue(dialog.isShowing());
    }

    // ---- rules ----

    @Test
    public void shortFileIsDownloadedAndTheDialogHidesWhenComplete() throws Exception {
        File obb = obbFile();
        // One byte short of the full size counts as incomplete, so the download dialog appears
        // instead of the loading screen.
        resize(obb, OBB_SIZE - 1);
        startNe();
        ProgressDialog dialog = downloadDialog();

        DownloaderServiceMarshaller.setExpectedFileSize(OBB_SIZE);
        NeActivity.startObbDownload();
        idle();
        // Starting the download does not close the dialog while the file is still short.
        assertTrue(dialog.isShowing());

        resize(obb, OBB_SIZE);
        // Once the file reaches full size the marshaller finds it. After idling, the dialog shows
        // the full count and hides, and the game is told of the completion.
        assertTrue(DownloaderServiceMarshaller.lookForExpansionFile());
        idle();
        assertTrue(message(dialog).endsWith("\n429.15MB / 429.15MB"));
        assertFalse(dialog.isShowing());
        assertTrue(GameHost.olderEngineTold().contains("onObbDownloadCompleted"));
    }
}
