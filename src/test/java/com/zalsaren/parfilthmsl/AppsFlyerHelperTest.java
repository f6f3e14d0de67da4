/*
 * Robolectric tests that drive AppsFlyerHelper through the com.appsflyer test doubles. Those
 * doubles record in static fields (devKey, customerUserId, validations, events) what the helper
 * handed to the SDK, and their deliver methods replay the SDK's conversion-data and deep-link
 * callbacks into the listeners the helper registered. Each test builds a helper, sets off one
 * path, then reads the recorded fields, MainActivity's preferences or the helper's getters.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.appsflyer.AppsFlyerLib;
import com.appsflyer.deeplink.DeepLink;
import com.appsflyer.deeplink.DeepLinkResult;

import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AppsFlyerHelperTest {
    @Before
    public void setUp() {
        // The SDK double keeps its records in statics shared by every test, so they are reset
        // first; otherwise the get(0) lookups could read an earlier test's validation or event.
        AppsFlyerLib.reset();
        // The helper is checked against MainActivity's UDID and preferences, so the host activity
        // is started before any helper is built.
        GameHost.start();
    }

    /**
     * Turns alternating key and value arguments into a conversion map; for example ("af_status",
     * "Organic") gives {af_status=Organic}. An odd argument count would index past the end.
     */
    private static Map<String, Object> conversion(String... keysAndValues) {
        Map<String, Object> data = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            data.put(keysAndValues[i], keysAndValues[i + 1]);
        }
        return data;
    }

    /**
     * A full purchase: purchaseIsValidatedAndLoggedWithItsPrice traces each of these six fields
     * into the recorded validation.
     */
    private static Bundle purchase() {
        Bundle data = new Bundle();
        data.putString("id", "gems_100");
        data.putString("orderId", "GPA.1");
        data.putString("amount", "1.99");
        data.putString("currency", "EUR");
        data.putString("signature", "sig");
        data.putString("originalJson", "{\"orderId\":\"GPA.1\"}");
        return data;
    }

    @Test
    public void startsWithTheDeviceIdAsCustomer() {
        AppsFlyerHelper helper = new AppsFlyerHelper("dev-key", "pub-key");

        assertEquals("dev-key", AppsFlyerLib.devKey);
        // The SDK's customer user id is the device UDID that MainActivity reports.
        assertEquals(MainActivity.getUDID(), AppsFlyerLib.customerUserId);
        assertTrue(AppsFlyerLib.started);
        // The helper's UID getter must match what the SDK returns for a null context.
        assertEquals(AppsFlyerLib.getInstance().getAppsFlyerUID(null), helper.GetAppsFlyerUID());
    }

    @Test
    public void emptyKeysAreReplacedByPlaceholders() {
        // OnPurchased is called only because the public key shows up nowhere else than in a
        // recorded validation.
        new AppsFlyerHelper("", "").OnPurchased(purchase());

        assertEquals("YOUR_APPSFLYER_DEV_KEY", AppsFlyerLib.devKey);
        assertEquals("YOUR_GOOGLE_PLAY_PUBLIC_KEY", AppsFlyerLib.validations.get(0).publicKey);
    }

    @Test
    public void conversionDataIsStoredAsAttribution() {
        AppsFlyerHelper helper = new AppsFlyerHelper("dev-key", "pub-key");

        AppsFlyerLib.deliverConversionData(conversion("af_status", "Non-organic",
                "media_source", "ads", "campaign", "spring", "is_first_launch", "false"));
        // A non-organic report stores "media_source:<source> campaign:<campaign>", here
        // "media_source:ads campaign:spring", and marks installData "true".
        assertEquals("media_source:ads campaign:spring", MainActivity.readPreferences("attrName"));
        assertEquals("true", MainActivity.readPreferences("installData"));
        // The media source getter gives the af_status value, while the full-name getter gives the
        // campaign.
        assertEquals("Non-organic", helper.GetAppsFlyerMediaSource());
        assertEquals("spring", helper.GetAppsFlyerMediaSourceFullName());

        AppsFlyerLib.deliverConversionData(conversion("af_status", "Organic"));
        // An organic report replaces the stored name with the bare status.
        assertEquals("Organic", MainActivity.readPreferences("attrName"));
        assertEquals("Organic", helper.GetAppsFlyerMediaSource());
    }

    @Test
    public void deepLinkIsCapturedOnce() throws Exception {
        AppsFlyerHelper helper = new AppsFlyerHelper("dev-key", "pub-key");
        JSONObject click = new JSONObject().put("deep_link_value", "level5")
                .put("deep_link_sub1", "gift").put("deep_link_sub2", "");

        AppsFlyerLib.deliverDeepLink(DeepLinkResult.found(new DeepLink(click, false)));

        // The empty deep_link_sub2 is dropped from the captured JSON. Capturing hands over the
        // pending link and clears it, so the second capture is null.
        assertEquals("{\"deep_link_value\":\"level5\",\"deep_link_sub1\":\"gift\"}", helper.CaptureDeepLink());
        assertNull(helper.CaptureDeepLink());
    }

    @Test
    public void deferredDeepLinkIsTakenFromWhicheverReportComesFirst() throws Exception {
        AppsFlyerHelper helper = new AppsFlyerHelper("dev-key", "pub-key");

        // First launch of a non-organic install: conversion data carries the link.
        AppsFlyerLib.deliverConversionData(conversion("af_status", "Non-organic", "media_source", "ads",
                "campaign", "spring", "is_first_launch", "true", "deep_link_value", "shop",
                "deep_link_sub3", "x"));
        // On a first launch, the deep_link_* keys of the conversion data become the pending link.
        assertEquals("{\"deep_link_value\":\"shop\",\"deep_link_sub3\":\"x\"}", helper.CaptureDeepLink());
        // The same deferred link reported again by the deep link listener is skipped.
        AppsFlyerLib.deliverDeepLink(DeepLinkResult.found(
                new DeepLink(new JSONObject().put("deep_link_value", "shop"), true)));
        // The deferred repeat of "shop" from the deep-link listener is not queued a second time.
        assertNull(helper.CaptureDeepLink());

        // Not found, failed or null results leave a pending link in place.
        AppsFlyerLib.deliverDeepLink(DeepLinkResult.found(
                new DeepLink(new JSONObject().put("deep_link_value", "club"), true)));
        AppsFlyerLib.deliverDeepLink(DeepLinkResult.notFound());
        AppsFlyerLib.deliverDeepLink(DeepLinkResult.failed(DeepLinkResult.Error.NETWORK));
        AppsFlyerLib.deliverDeepLink(null);
        // Only a found result replaces the pending link, so "club" survives the three empty
        // reports that follow it.
        assertEquals("{\"deep_link_value\":\"club\"}", helper.CaptureDeepLink());
    }

    @Test
    public void customEventCarriesEveryValue() {
        Bundle data = new Bundle();
        data.putString("level", "3");
        data.putInt("coins", 40);

        new AppsFlyerHelper("dev-key", "pub-key").LogCustomEvent("level_up", data);

        // The double logs each call with its SDK method name, so "logEvent" shows which entry
        // point was used.
        AppsFlyerLib.LoggedEvent event = AppsFlyerLib.events.get(0);
        assertEquals("logEvent", event.method);
        assertEquals("level_up", event.name);
        assertEquals("3", event.values.get("level"));
        // A non-string bundle value keeps its type: coins stays the int 40.
        assertEquals(40, event.values.get("coins"));
    }

    @Test
    public void purchaseIsValidatedAndLoggedWithItsPrice() {
        new AppsFlyerHelper("dev-key", "pub-key").OnPurchased(purchase());

        AppsFlyerLib.PurchaseValidation v = AppsFlyerLib.validations.get(0);
        assertEquals("pub-key", v.publicKey);
        assertEquals("sig", v.signature);
        assertEquals("{\"orderId\":\"GPA.1\"}", v.purchaseData);
        assertEquals("1.99", v.price);
        assertEquals("EUR", v.currency);
        // A TreeMap sorts the keys, so the string does not depend on hash order. Revenue equals
        // the price of 1.99, and quantity is 1.
        assertEquals("{af_content_id=gems_100, af_currency=EUR, af_order_id=GPA.1, af_price=1.99, "
                + "af_quantity=1, af_revenue=1.99}", new TreeMap<>(v.additionalParameters).toString());
    }
}
