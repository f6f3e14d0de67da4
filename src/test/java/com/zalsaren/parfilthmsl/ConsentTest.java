/*
 * Runs the consent path end to end. With consent set for this JVM, building the analytics and
 * Firebase helpers switches tracking and collection on. Starting NeActivity then logs "StartGame"
 * as the first AppsFlyer event.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.appsflyer.AppsFlyerLib;
import com.eltenix.analytics.external.DTDTrackingStatus;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.telbelor.NeActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The player gave consent: pom.xml runs this class alone in a test JVM with NE_GDPR_ACCEPT=1. */
@RunWith(RobolectricTestRunner.class)
public class ConsentTest {
    @Test
    public void consentTurnsTrackingOnAndSendsTheSessionStart() {
        MainActivity main = GameHost.start();
        new ElteNixHelper("");
        assertEquals(DTDTrackingStatus.Enable, DTDAnalytics.trackingStatus);
        // Collection is cleared first, so the assertion that follows can only pass if the new
        // helper set it.
        FirebaseAnalytics.collectionEnabled = false; // only the consent path turns it on
        new FirebaseHelper();
        assertTrue(FirebaseAnalytics.collectionEnabled);

        Robolectric.buildActivity(NeActivity.class, new Intent(main, NeActivity.class)).setup();
        // Runs the tasks NeActivity posted to the main looper; the session-start event is logged
        // from one of them.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("StartGame", AppsFlyerLib.events.get(0).name);
    }
}
