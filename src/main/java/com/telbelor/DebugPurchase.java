package com.telbelor;

import android.app.Activity;
import android.util.Log;

/**
 * The test-purchase button of this version. It never unlocks anything: isBought() is always false,
 * and buy() tells the engine the purchase failed and hides its wait screen.
 */
public class DebugPurchase {
    private static final String TAG = "DebugPurchase";
    private static DebugPurchase instance;

    /**
     * Synchronized so that first calls from two threads still create one instance.
     */
    public static synchronized DebugPurchase getInstance() {
        if (instance == null) {
            instance = new DebugPurchase();
        }
        return instance;
    }

    public boolean isBought() {
        return false;
    }

    public void buy(Activity activity, String sku) {
        Log.d(TAG, "buy sku = " + sku + ": test purchases are not granted");
        // The engine gets the failed result before its wait screen is hidden.
        Callback.purchaseResult(false);
        Callback.fullHideWait();
    }
}
