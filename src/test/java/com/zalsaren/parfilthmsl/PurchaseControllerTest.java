/*
 * Tests PurchaseController as the engine calls it, through InitPurchases, startPurchase,
 * restorePurchases, resetPurchase and goToProduct, against a BillingClient whose static catalogue,
 * owned purchases and recorded calls (launchedFlows, consumedTokens, acknowledgedTokens,
 * queriedProductIds) the tests fill and read. Results come back as JSON payloads read per event
 * name through GameHost.sent, and as log lines under Callback.TAG. setUp resets BillingClient and
 * starts MainActivity before each test. deliver hands a response code and a list of purchases to
 * the controller the way Play ends a flow, and the JSON it sends back tells how the controller
 * decided between granting, consuming, acknowledging, pending, cancelled and error.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClient.BillingResponseCode;
import com.android.billingclient.api.BillingClient.ProductType;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.Purchase.PurchaseState;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

/** The engine's purchase calls on PurchaseController, against the unpaid billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class PurchaseControllerTest {
    /**
     * The prefix Play sees in front of each postfix; "coins" goes to Play as SKU + "coins".
     */
    static final String SKU = "com.zalsaren.parfilthmsl.";
    /**
     * coins is consumable, vip is a subscription and unlock has "consumable":false; a product with
     * no entry counts as consumable.
     */
    static final String CONFIG = "{\"coins\":{\"consumable\":true},\"vip\":{\"subscription\":true},"
            + "\"unlock\":{\"consumable\":false}}";
    static final String FINISHED = "Event_Purchase_Finished_Internal";
    static final String RESTORE = "Event_Purchase_Restore_Internal";

    MainActivity activity;

    @Before
    public void setUp() {
        // Clears BillingClient's static catalogue, purchases and recorded calls, which would
        // otherwise carry over between tests.
        BillingClient.reset();
        activity = GameHost.start();
    }

    /** The catalogue a test fills, then the controller as the engine creates and sets it up. */
    private static PurchaseController initialised(String skuBegin) {
        // 990_000 micros is $0.99; only the vip subscription carries an offer token, "vip-offer",
        // and the in-app products pass null.
        BillingClient.addProduct(skuBegin + "coins", ProductType.INAPP, "Coins", "A bag", "$0.99", 990_000, "USD", null);
        BillingClient.addProduct(skuBegin + "vip", ProductType.SUBS, "VIP", "Monthly", "$4.99", 4_990_000, "USD", "vip-offer");
        BillingClient.addProduct(skuBegin + "unlock", ProductType.INAPP, "Unlock", "Full game", "$2.99", 2_990_000, "USD", null);
        PurchaseController controller = new PurchaseController();
        // InitPurchases queries the catalogue and sends one AddProduct event per product, then
        // ProductInformationReady.
        controller.InitPurchases(skuBegin, CONFIG);
        return controller;
    }

    private static Purchase owned(String postfix, String type, String token, int state) {
        // The order id is "GPA." plus the token; the purchase time of 1_700_000_000_000 ms comes
        // back in FINISHED as 1_700_000_000 seconds.
        return BillingClient.addPurchase(SKU + postfix, type, token, "GPA." + token, state, false, 1_700_000_000_000L);
    }

    private static void deliver(int code, Purchase purchase) {
        BillingClient.deliverPurchases(code, Collections.singletonList(purchase));
    }

    /** Play answers purchase queries on the main thread, after restorePurchases has returned. */
    private static void restore(PurchaseController controller) {
        controller.restorePurchases();
        // Play's answers to the queries are posted to the main looper, so the restore events exist
        // only after idle.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static JSONObject last(String action) throws Exception {
        // The newest payload for the event; with none sent, get throws IndexOutOfBoundsException.
        List<String> sent = GameHost.sent(action);
        return new JSONObject(sent.get(sent.size() - 1));
    }

    private static String lastMessage() {
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag(Callback.TAG);
        return logs.get(logs.size() - 1).msg;
    }

    // ---- jobs ----

    @Test
    public void setUpListsEveryProductThenReady() throws Exception {
        initialised(SKU);

        List<String> added = GameHost.sent("Event_Purchase_AddProduct");
        // One AddProduct event for each of the three catalogue products.
        assertEquals(3, added.size());
        JSONObject coins = null, vip = null;
        for (String payload : added) {
            JSONObject product = new JSONObject(payload);
            if (product.getString("name").equals("coins")) coins = product;
            if (product.getString("name").equals("vip")) vip = product;
        }
        assertEquals(SKU + "coins", coins.getString("productId"));
        assertEquals("Coins", coins.getString("title"));
        assertEquals("$0.99", coins.getString("price"));
        // amount is micros divided by 1,000,000: 990_000 gives 0.99.
        assertEquals(0.99, coins.getDouble("amount"), 1e-9);
        assertEquals("USD", coins.getString("currency"));
        assertEquals("vip-offer", vip.getString("token"));
        assertEquals(4.99, vip.getDouble("amount"), 1e-9);
        // ProductInformationReady is sent once, with the payload string "null".
        assertEquals(Collections.singletonList("null"), GameHost.sent("Event_Purchase_ProductInformationReady"));
        assertTrue(lastMessage().startsWith("Event_Purchase_ProductInformationReady"));
    }

    @Test
    public void buyIsRefusedUnpaidAndGrantedForAPurchaseTheStoreHolds() throws Exception {
        PurchaseController controller = initialised(SKU);

        // The flow is launched under the full id, but it ends without a purchase, so FINISHED
        // reports result false and canceled true, and nothing is consumed.
        controller.startPurchase("coins");
        assertEquals(SKU + "coins", BillingClient.launchedFlows.get(0).productId);
        JSONObject unpaid = last(FINISHED);
        assertFalse(unpaid.getBoolean("result"));
        assertTrue(unpaid.getBoolean("canceled"));
        assertTrue(BillingClient.consumedTokens.isEmpty());

        // Delivering a purchased coins purchase grants it: coins is consumable, so its token is
        // consumed, and id is the postfix, not the full SKU.
        deliver(BillingResponseCode.OK, owned("coins", ProductType.INAPP, "tok-c", PurchaseState.PURCHASED));
        JSONObject bought = last(FINISHED);
        assertEquals(Collections.singletonList("tok-c"), BillingClient.consumedTokens);
        assertTrue(bought.getBoolean("result"));
        assertEquals("coins", bought.getString("id"));
        assertEquals("tok-c", bought.getString("transaction_id"));
        assertEquals("GPA.tok-c", bought.getString("orderId"));
        assertEquals("$0.99", bought.getString("price"));
        assertEquals(1_700_000_000L, bought.getLong("purchase_time"));
        // false because coins is an in-app product, not a subscription.
        assertFalse(bought.getBoolean("subscrube"));
    }

    @Test
    public void restoreReportsEmptyOwnedOrFailed() throws Exception {
        // A controller that was never given InitPurchases reports "failed".
        restore(new PurchaseController());
        assertEquals("failed", last(RESTORE).getString("result"));

        PurchaseController controller = initialised(SKU);
        restore(controller);
        // Set up but owning nothing: "empty", and no purchase is reported.
        assertEquals("empty", last(RESTORE).getString("result"));
        assertTrue(GameHost.sent(FINISHED).isEmpty());

        owned("coins", ProductType.INAPP, "tok-r", PurchaseState.PURCHASED);
        restore(controller);
        JSONObject restored = last(FINISHED);
        assertTrue(restored.getBoolean("result"));
        assertTrue(restored.getBoolean("restore"));
        assertEquals("coins", restored.getString("id"));
        assertEquals("ok", last(RESTORE).getString("result"));
        assertTrue(lastMessage().startsWith(RESTORE));
        // Three restore calls, one RESTORE event each: failed, empty, ok.
        assertEquals(3, GameHost.sent(RESTORE).size());
    }

    @Test
    public void resetConsumesTheTokenAndReportsIt() throws Exception {
        PurchaseController controller = initialised(SKU);
        owned("coins", ProductType.INAPP, "tok-x", PurchaseState.PURCHASED);

        // Reset consumes the owned token and reports ok with the token as transaction_id.
        controller.resetPurchase("tok-x");
        JSONObject reset = last("Event_Purchase_Reset");
        assertEquals("tok-x", reset.getString("transaction_id"));
        assertEquals("ok", reset.getString("result"));
        assertEquals(Collections.singletonList("tok-x"), BillingClient.consumedTokens);

        // The token is already consumed, so the second consume fails and the result is "failed".
        controller.resetPurchase("tok-x");
        assertEquals("failed", last("Event_Purchase_Reset").getString("result"));

        controller.resetPurchase("");
        // An empty token sends no Reset event, so the count stays at 2.
        assertEquals(2, GameHost.sent("Event_Purchase_Reset").size());
    }

    @Test
    public void goToProductOpensTheSubscriptionPage() {
        // vip is a subscription, so the page opened is Play's subscriptions page for its full SKU
        // and this package.
        initialised(SKU).goToProduct("vip");

        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("https://play.google.com/store/account/subscriptions?sku=" + SKU + "vip"
                + "&package=com.zalsaren.parfilthmsl", intent.getDataString());
    }

    // ---- rules ----

    /** The config's flags: consumable by default, "consumable":false and subscriptions acknowledged. */
    @Test
    public void configFlagsDecideConsumeAcknowledgeAndSubscription() throws Exception {
        PurchaseController controller = initialised(SKU);

        // unlock has "consumable":false: it is granted and acknowledged, not consumed.
        deliver(BillingResponseCode.OK, owned("unlock", ProductType.INAPP, "tok-u", PurchaseState.PURCHASED));
        JSONObject unlock = last(FINISHED);
        assertTrue(unlock.getBoolean("result"));
        assertEquals("unlock", unlock.getString("id"));
        assertFalse(unlock.getBoolean("subscrube"));

        // The account id is static; it is set here and put back to "" afterwards so later tests
        // don't see it.
        PurchaseController.setObfuscatedAccountId("acc-1");
        controller.startPurchase("vip");
        controller.startPurchase("unlock");
        PurchaseController.setObfuscatedAccountId("");
        // Both flows start while "acc-1" is set, yet only the vip flow carries it, along with its
        // offer token.
        assertEquals("vip-offer", BillingClient.launchedFlows.get(0).offerToken);
        assertEquals("acc-1", BillingClient.launchedFlows.get(0).obfuscatedAccountId);
        assertEquals(null, BillingClient.launchedFlows.get(1).obfuscatedAccountId);
        deliver(BillingResponseCode.OK, owned("vip", ProductType.SUBS, "tok-v", PurchaseState.PURCHASED));
        JSONObject vip = last(FINISHED);
        assertTrue(vip.getBoolean("result"));
        assertTrue(vip.getBoolean("subscrube"));
        assertEquals("$4.99", vip.getString("price"));
        // The two non-consumables, unlock and the subscription, are acknowledged in delivery
        // order.
        assertEquals(Arrays.asList("tok-u", "tok-v"), BillingClient.acknowledgedTokens);

        // gems is in neither the config nor the catalogue, yet it is granted and consumed as the
        // default consumable.
        deliver(BillingResponseCode.OK, owned("gems", ProductType.INAPP, "tok-g", PurchaseState.PURCHASED));
        assertTrue(last(FINISHED).getBoolean("result"));
        assertEquals(Collections.singletonList("tok-g"), BillingClient.consumedTokens);
    }

    /** Play's purchase state wins; the response code only tells a cancel from an error. */
    @Test
    public void purchaseStateAndResponseCodeGiveTheStatus() throws Exception {
        PurchaseController controller = initialised(SKU);

        deliver(BillingResponseCode.OK, owned("coins", ProductType.INAPP, "tok-p", PurchaseState.PENDING));
        JSONObject pending = last(FINISHED);
        // Status 3 is pending: not granted, and neither consumed nor acknowledged.
        assertEquals(3, pending.getInt("status"));
        assertFalse(pending.getBoolean("result"));
        assertTrue(BillingClient.consumedTokens.isEmpty());
        assertTrue(BillingClient.acknowledgedTokens.isEmpty());

        Purchase unspecified = owned("coins", ProductType.INAPP, "tok-n", PurchaseState.UNSPECIFIED_STATE);
        // With no purchase state the response code decides: USER_CANCELED gives status 2 and
        // canceled, ERROR gives status 1.
        deliver(BillingResponseCode.USER_CANCELED, unspecified);
        assertEquals(2, last(FINISHED).getInt("status"));
        assertTrue(last(FINISHED).getBoolean("canceled"));
        deliver(BillingResponseCode.ERROR, unspecified);
        assertEquals(1, last(FINISHED).getInt("status"));

        // A flow that ends OK with no purchase is still no purchase.
        BillingClient.setFlowResponseCode(BillingResponseCode.OK);
        controller.startPurchase("coins");
        assertFalse(last(FINISHED).getBoolean("result"));

        // A consumable whose consume fails (already consumed) is an error, not a second grant.
        Purchase coins = owned("coins", ProductType.INAPP, "tok-d", PurchaseState.PURCHASED);
        deliver(BillingResponseCode.OK, coins);
        // The second delivery of the same purchase finds its token consumed, so it ends as error
        // status 1, and the token is consumed once only.
        deliver(BillingResponseCode.OK, coins);
        assertEquals(1, last(FINISHED).getInt("status"));
        assertEquals(Collections.singletonList("tok-d"), BillingClient.consumedTokens);
    }

    /** Play sees skuBegin + postfix; the game sees the postfix; unknown ids and a lost service fail. */
    @Test
    public void idsAreSkuBeginPlusPostfixAndUnknownIdsFail() throws Exception {
        PurchaseController controller = initialised(SKU);

        // An unknown postfix fails with status 1, echoes the id back, and launches no flow.
        controller.startPurchase("nothing");
        JSONObject unknown = last(FINISHED);
        assertEquals(1, unknown.getInt("status"));
        assertEquals("nothing", unknown.getString("id"));
        assertTrue(BillingClient.launchedFlows.isEmpty());

        // With the service gone, even a known product fails before a flow is launched.
        BillingClient.disconnect();
        controller.startPurchase("coins");
        assertEquals(1, last(FINISHED).getInt("status"));
        assertTrue(BillingClient.launchedFlows.isEmpty());

        BillingClient.reset();
        initialised("org.other.game.");
        // Expected in alphabetical order, which differs from the catalogue's order, so the query
        // order is checked too.
        assertEquals(Arrays.asList("org.other.game.coins", "org.other.game.unlock", "org.other.game.vip"),
                BillingClient.queriedProductIds);
        // The name sent to the game is the postfix, without the other prefix.
        assertEquals("coins", new JSONObject(GameHost.sent("Event_Purchase_AddProduct").get(0)).getString("name"));
        // "{}" is an empty config, so only the static prefix is put back.
        new PurchaseController().InitPurchases(SKU, "{}"); // skuBegin is static: put it back
    }

    /** Restore asks only for the types the config and the store support, and "ok" wins the merge. */
    @Test
    public void restoreMergesTheTypeQueries() throws Exception {
        // Owned before setup, so only restore can report it.
        owned("vip", ProductType.SUBS, "tok-s", PurchaseState.PURCHASED);
        restore(initialised(SKU));
        assertTrue(last(FINISHED).getBoolean("subscrube"));
        assertEquals("ok", last(RESTORE).getString("result"));

        BillingClient.setFeatureSupported(BillingClient.FeatureType.SUBSCRIPTIONS, false);
        PurchaseController noSubs = new PurchaseController();
        // Cleared so the check below sees only the queries from this InitPurchases.
        BillingClient.queriedProductIds.clear();
        noSubs.InitPurchases(SKU, CONFIG);
        assertFalse(BillingClient.queriedProductIds.contains(SKU + "vip"));
        // Subscriptions are not supported, so the owned vip is never queried and restore finds
        // nothing.
        restore(noSubs);
        assertEquals("empty", last(RESTORE).getString("result"));
    }
}
