/*
 * Starts MainActivity through GameHost and checks its first state: it is the static instance, and
 * a splash dialog whose layout begins with an image is showing.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsFromTheManifestWithItsSplash() {
        MainActivity activity = GameHost.start();

        assertSame(activity, MainActivity.getInstance());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        // The splash's own layout is the first child of the dialog's content frame.
        ViewGroup content = splash.findViewById(android.R.id.content);
        ViewGroup splashLayout = (ViewGroup) content.getChildAt(0);
        assertTrue(splashLayout.getChildAt(0) instanceof ImageView);
        assertEquals("com.zalsaren.parfilthmsl", activity.getPackageName());
    }
}
