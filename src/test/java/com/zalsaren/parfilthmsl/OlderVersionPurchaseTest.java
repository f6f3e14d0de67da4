/*
 * Tests the older purchase path, in which NeActivity and GameBridge drive PlayStoreBillingService
 * through a bound service, by checking the engine flag Callback.IsPortIapPur,
 * NeActivity.isFullBought and the messages that GameHost.olderEngineTold records. setUp empties
 * the store and nulls the static "instance" fields of PurchaseController and NotificationCenter,
 * and tearDown clears the engine flag, so no state passes from one test to the next. Tests that
 * use the store call bindStore before startNe, so the binding exists when NeActivity starts. A
 * purchase ends when storeAnswers takes the purchase screen that the buy started and passes the
 * store's reply to onActivityResult.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;

import com.android.vending.billing.PlayStoreBillingService;
import com.telbelor.GameBridge;
import com.telbelor.NeActivity;
import com.telbelor.NotificationCenter;
import com.telbelor.NotificationCenter.NotificationID;
import com.telbelor.PurchaseController;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** The older version's purchase calls (NeActivity, GameBridge) against the old billing stand-in. */
@RunWith(RobolectricTestRunner.class)
public class OlderVersionPurchaseTest {
    /**
     * The billing service action: bindStore maps it, with the store's package, to a service, and
     * declareActionUnbindable makes binding it fail in the no-billing test.
     */
    static final String BIND = "com.android.vending.billing.InAppBillingService.BIND";
    /**
     * storeAnswers checks that the buy used this request code and replies with the same one, so it
     * must match the code NeActivity starts the purchase screen with.
     */
    static final int REQUEST_CODE_BUY = 1234;

    final Application app = RuntimeEnvironment.getApplication();

    /** As a new process: an empty store and new purchase singletons. */
    @Before
    public void setUp() throws Exception {
        PlayStoreBillingService.reset();
        for (Class<?> c : new Class<?>[]{PurchaseController.class, NotificationCenter.class}) {
            // The field is looked up by the literal name "instance"; if either class renames it,
            // getDeclaredField throws NoSuchFieldException and every test fails in setUp.
            Field instance = c.getDeclaredField("instance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
    }

    /** The engine's purchase flag outlives the test in this process: unpaid again for the next. */
    @After
    public void tearDown() {
        // buyPressBuysTheBuyWallUnlock sets the flag through a real purchase, and 0 is the unpaid
        // value that the next test expects to start from.
        com.telbelor.Callback.SetPortIapPur(0);
    }

    /** The Play Store's billing service, answered by the store stand-in. */
    private void bindStore() {
        // Binding answers only an intent with both this action and the package
        // com.android.vending, and it hands out a new Store built on the application.
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent(BIND).setPackage("com.android.vending"),
                new ComponentName("com.android.vending", "BillingService"), new PlayStoreBillingService.Store(app));
    }

    /** NeActivity started by intent after MainActivity, as the older version's screens start. */
    static NeActivity startNe() {
        return GameHost.startNeActivity().get();
    }

    static void idle() {
        // buyPress and posted notifications queue work on the main looper, and the asserts that
        // follow need that work to have run first.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The player goes through the store's purchase screen that the buy opened. */
    private static void storeAnswers(NeActivity ne, Intent result) {
        // Takes the next activity started for a result; if the buy opened no screen this is null
        // and the asserts below throw.
        IntentForResult screen = shadowOf(ne).getNextStartedActivityForResult();
        assertEquals("com.android.vending.billing.PURCHASE", screen.intent.getAction());
        assertEquals(REQUEST_CODE_BUY, screen.requestCode);
        // The reply always comes with RESULT_OK, so only the result intent tells a completed
        // purchase from a cancelled one.
        ne.onActivityResult(REQUEST_CODE_BUY, Activity.RESULT_OK, result);
    }

    // ---- jobs ----

    @Test
    public void buyPressBuysTheBuyWallUnlock() {
        bindStore();
        NeActivity ne = startNe();
        assertSame(ne, GameBridge.getParentViewController());
        assertSame(ne.getBaseContext(), GameBridge.getBaseContext());
        // The product is added under the SKU that GameBridge reports, so the buy and the store's
        // catalogue agree.
        String sku = GameBridge.getBuyWallSku();
        PlayStoreBillingService.addProduct(sku, "inapp", "Full game", "Unlock", "$2.99", 2_990_000, "USD");
        assertFalse(NeActivity.isFullBought());

        NeActivity.buyPress();
        idle();
        // Exactly one buy request, for that SKU: a second request or a different id fails here.
        assertEquals(Collections.singletonList(sku), PlayStoreBillingService.buyRequests);
        storeAnswers(ne, PlayStoreBillingService.completePurchase(sku));

        assertTrue(com.telbelor.Callback.IsPortIapPur());
        assertTrue(NeActivity.isFullBought());
        List<String> told = GameHost.olderEngineTold();
        // Only the last message is checked, because the engine may also have been told other
        // things during start-up.
        assertEquals("purchaseResult true", told.get(told.size() - 1));
    }

    @Test
    public void billingInitialisedNotificationReadsOwnedPurchases() {
        bindStore();
        startNe();
        assertFalse(NeActivity.isFullBought());

        // Bought earlier on another device; the store reports it when billing initialises.
        PlayStoreBillingService.addOwnedPurchase(GameBridge.getBuyWallSku(), "inapp");
        // The owned purchase is added after start, so only this notification, and not start-up,
        // can have found it.
        NotificationCenter.sharedInstance().postNotification(NotificationID.NotificationBillingInitSucceeded, null);
        idle();
        assertTrue(NeActivity.isFullBought());
    }

    @Test
    public void inventoryCountsNeverGoBelowZero() {
        startNe();
        String sku = "Gold_Pack"; // counted under its lower case, read back as given
        GameBridge.incrementInventoryCount(sku);
        GameBridge.incrementInventoryCount(sku);
        assertEquals(2, GameBridge.getPurchasedCount(sku));
        // Two increments, then three decrements: the count goes 2, 1, 0, and the third decrement
        // leaves it at 0.
        for (int i = 0; i < 3; i++) {
            GameBridge.decrementInventoryCount(sku);
        }
        assertEquals(0, GameBridge.getPurchasedCount(sku));
    }

    // ---- rules ----

    @Test
    public void productListReadsPricesAbove2147Units() throws Exception {
        bindStore();
        startNe();
        // 3,300,000,000 micros is more than Integer.MAX_VALUE (2,147,483,647), so an int anywhere
        // on the way would wrap the price.
        PlayStoreBillingService.addProduct("gems", "inapp", "Gems", "Many gems", "\u20a93,300", 3_300_000_000L, "KRW");
        List<?> products = PurchaseController.getInstance().getInAppPurchases("inapp", "gems");
        // getField finds only a public field; get returns the value boxed, so an int field would
        // give an Integer, which is not equal to the Long expected.
        Field micros = products.get(0).getClass().getField("priceAmountMicros");
        micros.setAccessible(true);
        assertEquals(3_300_000_000L, micros.get(products.get(0)));
    }

    @Test
    public void nothingUnlocksWithoutPayingForTheUnlock() {
        bindStore();
        // The unlock product is PurchaseController.productId, and the store owns only "other_item"
        // besides it.
        String sku = PurchaseController.productId;
        PlayStoreBillingService.addProduct(sku, "inapp", "Full game", "Unlock", "$2.99", 2_990_000, "USD");
        PlayStoreBillingService.addOwnedPurchase("other_item", "inapp");
        NeActivity ne = startNe();
        assertFalse(NeActivity.isFullBought()); // owns only another product

        // Everything the engine was told before is skipped, so exactly the two messages from
        // testBuyPress are compared.
        int before = GameHost.olderEngineTold().size();
        NeActivity.testBuyPress();
        assertFalse(NeActivity.isFullBought());
        assertEquals(Arrays.asList("purchaseResult false", "fullHideWait"), GameHost.olderEngineTold().subList(before, before + 2));

        // A real buy through GameBridge; the store replies with a cancel, so the unlock stays
        // unbought.
        GameBridge.buy();
        idle();
        storeAnswers(ne, PlayStoreBillingService.cancelPurchase(sku));
        assertFalse(NeActivity.isFullBought());
    }

    @Test
    public void buyPressWithoutNetworkOrBillingShowsFailedDialog() {
        shadowOf(app).declareActionUnbindable(BIND);
        startNe();
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Kept so the connection can be put back for the second press.
        NetworkInfo online = cm.getActiveNetworkInfo();

        // With no active network the press fails on the connection: the message is the
        // no-connection string, and the engine is told only "fullHideWait".
        shadowOf(cm).setActiveNetworkInfo(null);
        NeActivity.buyPress();
        idle();
        assertFailedDialog("str_no_internet_connection");
        assertEquals(Collections.singletonList("fullHideWait"), GameHost.olderEngineTold());

        // Back online, but billing still cannot bind, so the same press now ends with the
        // purchase-failed message.
        shadowOf(cm).setActiveNetworkInfo(online);
        NeActivity.buyPress();
        idle();
        assertFailedDialog("str_purchase_failed");
    }

    /** The failed dialog with the engine's strings (the stand-in engine gives back the ids). */
    private static void assertFailedDialog(String message) {
        // Casts the newest dialog, so another kind of dialog shown last would throw
        // ClassCastException.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ShadowAlertDialog shadow = shadowOf(dialog);
        assertTrue(dialog.isShowing());
        assertEquals("str_inapp_purchase", shadow.getTitle().toString());
        assertEquals(message, shadow.getMessage().toString());
        assertEquals("common_cancel", dialog.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
    }
}
