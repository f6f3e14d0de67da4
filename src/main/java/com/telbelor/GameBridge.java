/*
 * Static entry points that reach the NeActivity and PurchaseController singletons without holding
 * an instance. Each method forwards to one of them or to Callback, except the last three, which do
 * nothing.
 */
package com.telbelor;

import android.app.Activity;
import android.content.Context;

public class GameBridge {

    public static Activity getParentViewController ()
    {
        return NeActivity.getInstance();
    }

    public static Context getBaseContext ()
    {
        return NeActivity.getInstance().getBaseContext();
    }

    public static String getBuyWallSku ()
    {
        return PurchaseController.getInstance().getBuyWallSku();
    }

    public static int getPurchasedCount ( String sku )
    {
        return PurchaseController.getInstance().getPurchasedCount( sku );
    }
    public static void buy()
    {
        PurchaseController.getInstance().buy();
    }

    public static void decrementInventoryCount ( String sku )
    {
        PurchaseController.getInstance().decrementInventoryCount( sku );
    }

    public static void incrementInventoryCount ( final String sku )
    {
        PurchaseController.getInstance().incrementInventoryCount( sku );
    }

    /**
     * Only the Boolean result reaches Callback.purchaseResult; pData is not passed on.
     */
    public static void purchaseResult ( final Boolean bResult, final String pData )
    {

        Callback.purchaseResult(bResult);
    }

    public static void persistentInventoryUpdated( )
    {

    }

    public static void productInformationAvailable( )
    {

    }


    public static void displayAlertWithTitle ( final String title, final String message )
    {

    }
}
