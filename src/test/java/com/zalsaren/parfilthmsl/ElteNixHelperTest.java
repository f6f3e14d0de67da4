/*
 * Robolectric tests of ElteNixHelper against the DTDAnalytics, DTDMessaging and BillingClient
 * doubles. Each helper method should turn into one recorded analytics call, and the test compares
 * that call's value map. `only` asserts that exactly one call of a given method was made and
 * returns its values. setUp resets the three doubles, starts the host and builds a helper with an
 * empty app key.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import com.android.billingclient.api.BillingClient;
import com.eltenix.analytics.external.DTDTrackingStatus;
import com.eltenix.analytics.external.analytics.DTDAccrualType;
import com.eltenix.analytics.external.analytics.DTDAnalytics;
import com.eltenix.push.external.DTDMessaging;

import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ElteNixHelperTest {
    private ElteNixHelper helper;

    @Before
    public void setUp() {
        DTDAnalytics.reset();
        DTDMessaging.reset();
        BillingClient.reset();
        GameHost.start();
        // An empty key is built here, so the first test can check the default app id it turns
        // into.
        helper = new ElteNixHelper("");
    }

    private static Map<String, Object> only(String method) {
        List<DTDAnalytics.Call> calls = DTDAnalytics.callsOf(method);
        // The method name is the assertion message, so a failure shows which call was missing or
        // repeated.
        assertEquals(method, 1, calls.size());
        return calls.get(0).values;
    }

    /**
     * Every value is put as a String; tests that need another type put it separately, as
     * levelUpSendsTheBalanceAsLongs does with gems.
     */
    private static Bundle bundle(String... keysAndValues) {
        Bundle b = new Bundle();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            b.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        return b;
    }

    @Test
    public void startsAnalyticsAndPushAndHandsTheAccountIdToBilling() {
        String udid = MainActivity.getUDID();
        assertTrue(DTDAnalytics.initialized && DTDAnalytics.coppaControlEnabled);
        assertEquals("YOUR_ELTENIX_APP_ID", DTDAnalytics.appId);
        assertEquals(udid, DTDAnalytics.userId);
        // No consent is set in this JVM, so tracking starts disabled; ConsentTest covers the other
        // case.
        assertEquals(DTDTrackingStatus.Disable, DTDAnalytics.trackingStatus); // no consent given
        assertTrue(DTDMessaging.initialized && DTDMessaging.started);
        assertEquals(Boolean.TRUE, DTDMessaging.pushNotificationsAllowed);
        assertNotNull(DTDMessaging.pushListener);
        // The push listener must take a delivered token, which shows that it was registered.
        assertTrue(DTDMessaging.deliverToken("device-1"));

        // A subscription bought later carries the account id the analytics SDK gave.
        BillingClient.addProduct("com.zalsaren.parfilthmsl.vip", BillingClient.ProductType.SUBS,
                "VIP", "", "$1.00", 1_000_000, "USD", "offer-1");
        PurchaseController billing = new PurchaseController();
        billing.InitPurchases("com.zalsaren.parfilthmsl.", "{\"vip\":{\"subscription\":true}}");
        billing.startPurchase("vip");
        // The flow the billing controller launches carries the account id derived from the UDID,
        // so the helper must have passed the analytics identity to billing.
        assertEquals(DTDAnalytics.expectedObfuscatedAccountId(udid),
                BillingClient.launchedFlows.get(0).obfuscatedAccountId);

        new ElteNixHelper("app-key");
        // A non-empty key is used as the app id as given.
        assertEquals("app-key", DTDAnalytics.appId);
    }

    @Test
    public void logCustomEventSendsEveryKeyAsAString() {
        helper.LogCustomEvent("quest", bundle("id", "q7", "step", "3"));

        Map<String, Object> call = only("customEvent");
        assertEquals("quest", call.get("name"));
        // The bundle becomes a plain string map under "parameters".
        assertEquals(Map.of("id", "q7", "step", "3"), call.get("parameters"));
    }

    @Test
    public void onPurchasedSendsARealCurrencyPaymentWithTheFullProductId() {
        helper.OnPurchased(bundle("id", "gems", "orderId", "GPA.1", "amount", "2.5", "currency", "EUR"));

        // The amount string "2.5" arrives as the number 2.5, and the short id is prefixed with
        // PurchaseController.getSkuBegin().
        assertEquals(Map.of("orderId", "GPA.1", "price", 2.5,
                        "productId", PurchaseController.getSkuBegin() + "gems", "currencyCode", "EUR"),
                only("realCurrencyPayment"));
        // Without a subscrube flag, a purchase is not reported as a subscription.
        assertEquals(0, DTDAnalytics.callsOf("subscriptionPayment").size());
    }

    @Test
    public void subscriptionsArePaidAndOnlyRestoredOnesAreSentOnceOnRestore() {
        helper.OnPurchased(bundle("id", "vip", "orderId", "GPA.2", "amount", "1", "currency", "USD",
                "subscrube", "1"));
        helper.OnPurchased(bundle("id", "vip", "orderId", "GPA.3", "amount", "1", "currency", "USD",
                "subscrube", "true", "restore", "1", "originalJson", "{\"orderId\":\"GPA.3\"}"));
        helper.OnPurchased(bundle("id", "gems", "restore", "1", "originalJson", "{}"));

        // Both "1" and "true" count as subscrube. The restored gems purchase, which has no flag,
        // adds no payment, which gives two.
        assertEquals(2, DTDAnalytics.callsOf("subscriptionPayment").size());
        assertEquals(PurchaseController.getSkuBegin() + "vip",
                DTDAnalytics.callsOf("subscriptionPayment").get(1).values.get("productId"));
        helper.OnRestored(null);
        helper.OnRestored(null);
        // Calling OnRestored twice sends subscriptionHistory only once. It holds only the restored
        // subscription's originalJson, not the gems purchase.
        assertEquals(Collections.singletonList("{\"orderId\":\"GPA.3\"}"),
                only("subscriptionHistory").get("purchases"));
    }

    @Test
    public void virtualCurrencyPaymentHandsOnItsValues() {
        helper.VirtualCurrencyPayment("gold", "sword", 1, 250, "weapon");

        assertEquals(Map.of("currencyName", "gold", "orderId", "sword", "amount", 1,
                "currencyAmount", 250, "itemType", "weapon"), only("virtualCurrencyPayment"));
    }

    @Test
    public void levelUpSendsTheBalanceAsLongs() {
        Bundle balance = bundle("gold", "1200");
        balance.putLong("gems", 5_000_000_000L);
        helper.LevelUp(4, balance);

        // The balance values are sent as longs: "1200" parses to 1200L, and a long above int
        // range, such as 5_000_000_000, passes unchanged.
        assertEquals(Map.of("level", 4, "balance", Map.of("gold", 1200L, "gems", 5_000_000_000L)),
                only("levelUp"));
    }

    @Test
    public void currentBalanceSendsTheBalanceAsLongs() {
        helper.CurrentBalance(bundle("gold", "75"));

        assertEquals(Map.of("gold", 75L), only("currentBalance").get("balance"));
    }

    @Test
    public void currencyAccrualIsEarnedForType0AndBoughtOtherwise() {
        // Accrual type 0 maps to Earned, and any other value, here 1, maps to Bought.
        helper.CurrencyAccrual("gold", 10, "chest", 0);
        helper.CurrencyAccrual("gold", 99, "shop", 1);

        List<DTDAnalytics.Call> calls = DTDAnalytics.callsOf("currencyAccrual");
        assertEquals(Map.of("currencyName", "gold", "amount", 10, "source", "chest",
                "type", DTDAccrualType.Earned), calls.get(0).values);
        assertEquals(DTDAccrualType.Bought, calls.get(1).values.get("type"));
    }

    @Test
    public void startProgressionEventHandsOnNameAndParameter() {
        helper.StartProgressionEvent("dungeon", "hard");

        // The parameter is sent under the key "b_4".
        assertEquals(Map.of("name", "dungeon", "b_4", "hard"), only("startProgressionEvent"));
    }

    @Test
    public void finishProgressionEventHandsOnDurationResultSpentAndEarned() {
        helper.FinishProgressionEvent("dungeon", 42, true, bundle("gold", "5"), bundle("gems", "2"));

        // The int duration 42 is sent as 42L, and the spent and earned bundles become maps of
        // longs.
        assertEquals(Map.of("name", "dungeon", "duration", 42L, "successfulCompletion", true,
                        "spent", Map.of("gold", 5L), "earned", Map.of("gems", 2L)),
                only("finishProgressionEvent"));
    }

    @Test
    public void setGDPRAcceptSwitchesTracking() {
        // The helper passes consent straight to the tracking availability flag in both directions.
        helper.SetGDPRAccept(true);
        assertEquals(Boolean.TRUE, DTDAnalytics.trackingAvailability);
        helper.SetGDPRAccept(false);
        assertEquals(Boolean.FALSE, DTDAnalytics.trackingAvailability);
    }
}
