package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Looper;

import com.telbelor.NeActivity;
import com.telbelor.StartActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class OlderScreensTest {
    @Test
    public void startAndNeActivityStartByIntentAfterMainActivity() {
        MainActivity main = GameHost.start();

        StartActivity start = Robolectric.buildActivity(StartActivity.class,
                new Intent(main, StartActivity.class)).setup().get();
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        assertSame(start, StartActivity.sStartActivity);

        NeActivity ne = Robolectric.buildActivity(NeActivity.class,
                new Intent(main, NeActivity.class)).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        assertSame(ne, NeActivity.getInstance());
        // No expansion file here: the download dialog shows.
        Dialog download = ShadowDialog.getLatestDialog();
        assertTrue(download instanceof ProgressDialog);
        assertTrue(download.isShowing());
    }
}
