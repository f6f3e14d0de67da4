/*
 * Connects to the Play Store in-app billing service through its version 3 binder API and runs
 * purchase and restore flows for the single product held in productId. setupService must run
 * first: it stores the activity, opens shared preferences, builds the SKU lists and binds the
 * service. The connection callback then sets _billing_initialize_succeeded and posts a
 * notification, and the handler for that notification reads owned purchases. buy starts the
 * purchase screen through purchaseProduct, and the host activity must forward its result to
 * handleActivityResult, which passes the returned purchase JSON to readPurchase. The notification
 * handlers share static SKU lists, per-SKU counters kept in shared preferences, and the restore
 * flag.
 */
package com.telbelor;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.IBinder;
import android.util.Log;

import com.android.vending.billing.IInAppBillingService;
import com.zalsaren.parfilthmsl.AlertDialogBuilder;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONObject;

/**
 * Process-wide singleton obtained through getInstance; the static preference, SKU and flag fields
 * are shared even if another instance existed.
 */
public class PurchaseController {

	public List<InAppProduct> purchasesList;
	
	// 成功
	public static final int BILLING_RESPONSE_RESULT_OK = 0;
	// 取消
	public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
	// 服务不可用
	public static final int BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE = 2;
	// 购买不可用
	public static final int BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE = 3;
	// 商品不可用
	public static final int BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE = 4;
	// 客户端错误
	public static final int BILLING_RESPONSE_RESULT_DEVELOPER_ERROR = 5;
	// 报错
	public static final int BILLING_RESPONSE_RESULT_ERROR = 6;
	// 已经购买
	public static final int BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED = 7;
	// 未购买
	public static final int BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED = 8;

	// 购买已完成Key
	public static final int PURCHASE_STATUS_PURCHASED = 0;
	// 购买已取消Key
	public static final int PURCHASE_STATUS_CANCELLED = 1;
	// 购买已退还
	public static final int PURCHASE_STATUS_REFUNDED = 2;

	private static PurchaseController instance;
	/**
	 * The one SKU the whole flow uses: buy requests it, readPurchase matches returned data against
	 * it, and setupService makes it the only non-consumable. It is public and not final, so a
	 * change must happen before setupService for the SKU lists to reflect it.
	 */
	public static String productId="com.zalsaren.parfilthmsl.unlock_content";
	/**
	 * Returns the store name.
	 * 
	 * @return storeName
	 */
	public static String getStoreName() {
		return "Google";
	}

	/**
	 * Always true, because getStoreName returns a constant that matches case-insensitively.
	 */
	public static boolean isStoreGoogle() {
		return getStoreName().equalsIgnoreCase("Google");
	}

	/**
	 * Returns the PurchaseController instance.
	 * 
	 * @return instance
	 */
	public synchronized static PurchaseController getInstance() {

		// Lazy creation guarded by the synchronized method, so concurrent first calls still get
		// one instance.
		if (instance == null) {
			instance = new PurchaseController();
		}
		return instance;
	}

	/**
	 * Constructor
	 */
	private PurchaseController() {
		Log.d(TAG, "PurchaseController create instance");
	}

	/**
	 * Class variables
	 */
	private Activity _activity;
	/**
	 * Set to true by onServiceConnected and by the init-succeeded handler, and set to false on
	 * disconnect or init failure; buy refuses to start while it is false.
	 */
	public boolean _billing_initialize_succeeded = false;
	private boolean _purchase_state_update_requested = false;

	/**
	 * Null until setupService runs, so the inventory count methods require setupService to have
	 * been called first.
	 */
	private static SharedPreferences _shared_preferences;
	private static SharedPreferences.Editor _preferences_editor;

	private static final String TAG = "PurchaseController";
	/**
	 * Rebuilt by initializeInventory with non-consumables first, then consumables.
	 */
	private static List<String> _skus;
	public static List<String> _consumable_skus;
	public static List<String> _nonconsumable_skus;

	private static boolean _buy_wall_sku_restored;
	private static boolean _user_triggered_purchase;

	/**
	 * Passed to startIntentSenderForResult and matched in handleActivityResult to recognise the
	 * purchase screen's result.
	 */
	private static final int REQUEST_CODE_BUY = 1234;

	public boolean IsInitializeBilling() {
		return this._billing_initialize_succeeded;
	}

	IInAppBillingService inAppBillingService;
	/**
	 * Android runs these callbacks on the main thread. On connect, the binder is wrapped in the
	 * AIDL proxy, the flag is raised and a success notification is posted, and setupService has
	 * registered a handler for it. On disconnect, the proxy and flag are cleared and a failure
	 * notification is posted.
	 */
	ServiceConnection serviceConnection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
			PurchaseController.this._billing_initialize_succeeded = false ;
			inAppBillingService = null;
			Log.d(TAG,"onServiceDisconnected _billing_initialize_succeeded:"+_billing_initialize_succeeded);
			NotificationCenter.sharedInstance().postNotification(NotificationCenter.NotificationID.NotificationBillingInitFailed, null);
		}

		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			inAppBillingService = IInAppBillingService.Stub.asInterface(service);
			PurchaseController.this._billing_initialize_succeeded = true;
			Log.d(TAG,"onServiceConnected _billing_initialize_succeeded:"+_billing_initialize_succeeded);
			NotificationCenter.sharedInstance().postNotification(NotificationCenter.NotificationID.NotificationBillingInitSucceeded, null);
		}
	};
	
	/**
	 * Sends the ids under ITEM_ID_LIST to getSkuDetails for the given type, then builds one
	 * InAppProduct per JSON string in DETAILS_LIST. It needs a connected service, because
	 * inAppBillingService is null before onServiceConnected. Any missing JSON field makes
	 * getString throw out of the method.
	 */
	public List<InAppProduct> getInAppPurchases ( String type, String...productIds ) throws Exception {
		ArrayList<String> productIdArrayList = new ArrayList<String>( Arrays.asList( productIds ) );
		
		Bundle skuDetailsQuery = new Bundle();
		skuDetailsQuery.putStringArrayList( "ITEM_ID_LIST", productIdArrayList );
		
		Bundle skuDetailsResponse = inAppBillingService.getSkuDetails( 3, _activity.getPackageName(), type, skuDetailsQuery );
		ArrayList<String> detailsList = skuDetailsResponse.getStringArrayList( "DETAILS_LIST" );
		
		List<InAppProduct> result = new ArrayList<InAppProduct>();
		for ( String thisResponse : detailsList ) {
			JSONObject object = new JSONObject( thisResponse );

			InAppProduct product = new InAppProduct();
			
			product.productId = object.getString( "productId" );
			product.storeName = object.getString( "title" );
			product.storeDescription = object.getString( "description" );
			product.price = object.getString( "price" );
			// Only the type "subs" marks a subscription; any other value, including "inapp", gives
			// false.
			product.isSubscription = object.getString( "type" ).equals( "subs" );
			// The price in millionths of the currency unit, for example "990000" parses to
			// 990000L, which is 0.99.
			product.priceAmountMicros = Long.parseLong( object.getString( "price_amount_micros" ) );
			product.currencyIsoCode = object.getString( "price_currency_code" );

			result.add( product );
		}
		
		return result;
	}

	/**
	 * Called when created.
	 * 
	 * @param activity
	 */
	public final void setupService(Activity activity) {
		// The order matters: the activity and preferences must be set before any counter or
		// billing call. The lists are rebuilt on each call, so calling it again does not duplicate
		// productId.
		_activity = activity;
		_shared_preferences = activity.getSharedPreferences(TAG, Context.MODE_PRIVATE);
		_preferences_editor = _shared_preferences.edit();

		Log.d(TAG, " - onCreate: setupService");

		// setup up consumables and non consumables
		_consumable_skus = new ArrayList<String>();
		_nonconsumable_skus = new ArrayList<String>();

		// With one non-consumable and no consumables, getBuyWallSku returns productId.
		_nonconsumable_skus.add(productId);
		Log.d(TAG, "_nonconsumable_skus[0]:"+_nonconsumable_skus.get(0));

		Intent serviceIntent = new Intent ( "com.android.vending.billing.InAppBillingService.BIND" );
		// Pinning the package makes the intent explicit, which recent Android versions require for
		// bindService, and limits binding to the Play Store app.
		serviceIntent.setPackage("com.android.vending");
		// Binding is asynchronous, so the result arrives later in serviceConnection and not here.
		_activity.bindService(serviceIntent, serviceConnection, Context.BIND_AUTO_CREATE);

		// Runs after the lists are filled because it copies them. The observer is registered
		// afterwards; bindService returns before onServiceConnected runs on the main thread, so
		// when setupService runs on that thread, registration still comes before the success
		// notification is posted.
		initializeInventory();

		// register for notifications
		NotificationCenter.sharedInstance().addObserver(this, "notification_billing_init_succeeded", NotificationCenter.NotificationID.NotificationBillingInitSucceeded, null);
	}

	/**
	 * Called when destroyed.
	 */
	public final void destroyUsingService() {
		Log.d(TAG, "Call: destroyUsingService");

	    // serviceConnection is set at construction, so this unbinds whenever it runs, and it needs
	    // the activity stored by setupService. This class is then passed to removeObserver.
	    if ( serviceConnection != null )
	        _activity.unbindService( serviceConnection );
		
		NotificationCenter.sharedInstance().removeObserver(this.getClass());
	}

	/**
	 * Called when paused.
	 */
	public final void pauseUsingService() {
		// This hook and the start, stop, resume and cleanup hooks below only log and change no
		// billing state.
		Log.d(TAG, "Call: pauseUsingService");
	}

	/**
	 * Called when resumed.
	 */
	public final void resumeUsingService() {
		Log.d(TAG, "Call: resumeUsingService");
	}

	/**
	 * Called when stopped.
	 */
	public final void stopUsingService() {
		Log.d(TAG, "Call: stopUsingService");
	}

	public final void startUsingService() {
		Log.d(TAG, "Call: startUsingService");
	}

	public final void cleanupService() {
		Log.d(TAG, "Call: cleanupService");
		
	}

	/**
	 * 初始化库存相关操作
	 */
	private void initializeInventory() {
		// A new list each call; the copy does not follow later changes to the two source lists.
		_skus = new ArrayList<String>();
		_skus.addAll(_nonconsumable_skus);
		_skus.addAll(_consumable_skus);

		Log.d(TAG, "initializeInventory end");
	}

	/**
	 * Consumables come first here, the reverse of the order in _skus.
	 */
	private List<String> getMergedSKUs() {
		List<String> merged_skus = new ArrayList<String>();
		merged_skus.addAll(_consumable_skus);
		merged_skus.addAll(_nonconsumable_skus);
		return merged_skus;
	}

	/**
	 * 库存计数+1
	 * 
	 * @param sku
	 */
	public void incrementInventoryCount(String sku) {
		Log.i(TAG, "incrementInventoryCount" + " sku = " + sku);
		// Lowercasing with the default locale makes counter keys case-insensitive, so "Item" and
		// "item" share one counter. A missing key reads as 0 and is written back as 1. commit
		// writes synchronously.
		sku = sku.toLowerCase(Locale.getDefault());
		int count = _shared_preferences.getInt(sku, 0);
		Log.i(TAG, "incrementInventoryCount" + " sku = " + sku + "; count = "
				+ count);
		_preferences_editor.putInt(sku, count + 1);
		_preferences_editor.commit();
		Log.d(TAG, "incrementInventoryCount end");
	}

	/**
	 * 库存计数-1
	 * 
	 * @param sku
	 */
	public void decrementInventoryCount(String sku) {
		Log.i(TAG, "decrementInventoryCount" + " sku = " + sku);
		sku = sku.toLowerCase(Locale.getDefault());
		int count = _shared_preferences.getInt(sku, 0);

		Log.i(TAG, "decrementInventoryCount" + " sku = " + sku + "; count = "
				+ count);
		// The counter stops at zero: a count of 0 is left as it is and nothing is written.
		if (count > 0) {
			_preferences_editor.putInt(sku, count - 1);
			_preferences_editor.commit();
		}
		Log.d(TAG, "decrementInventoryCount end");
	}

	/**
	 * Returns the "buy wall" SKU.
	 * 
	 * @return String
	 */
	public String getBuyWallSku() {
		// Returns an empty string when there are no non-consumables, so comparisons in the restore
		// handlers fail rather than throw.
		if (_nonconsumable_skus.size() == 0) {
			return "";
		}
		return _nonconsumable_skus.get(0);
	}

	/**
	 * 是否已购买
	 * 
	 * @return bool
	 */
	public boolean isBuyWallPurchased() {
		// Reads the purchase state from Callback, not from the local preference counter.
		return Callback.IsPortIapPur();
	}

	/**
	 * 已购买数量
	 * 
	 * @return int
	 */
	public int getPurchasedCount(String sku) {
		// Uses the same lowercased key as the increment and decrement methods, so lookups agree
		// with stored counts.
		return _shared_preferences.getInt(sku.toLowerCase(Locale.getDefault()), 0);
	}

	/**
	 * 发起购买
	 */
	public void buy() {

		Log.i(TAG, "buy ");
		
		// Before the service connects, the call returns silently without a dialog or callback.
		if (!_billing_initialize_succeeded) {
			Log.i(TAG, "NOT buy _billing_initialize_succeeded:FALSE");
			return;
		}

		// Cleared again by the purchase succeeded and failed handlers.
		_user_triggered_purchase = true;
		// The purchase screen is started from the UI thread. Exceptions, such as a missing
		// BUY_INTENT, are only logged here.
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				try { 
					InAppProduct product=new InAppProduct();
					product.storeName="Google";
					product.productId=PurchaseController.productId;
					purchaseProduct(product);
				}
				catch (Exception e){
					String desc = e.getMessage() == null ? "buy failed!" : e.getMessage();
					Log.e(TAG, "buy:" + desc);
				}
			}
		});

		return;
	}
	
	public void purchaseFailedDialog()	{
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					// The title, message and button text are looked up by string id through
					// Callback.
					AlertDialogBuilder.operationFailedDialog(_activity, Callback.getStringById("str_inapp_purchase")
					,Callback.getStringById("str_purchase_failed"),Callback.getStringById("common_cancel"));
				}
				catch (Exception e){
					String desc = e.getMessage() == null ? "purchaseFailedDialog failed!" : e.getMessage();
					Log.e(TAG, "purchaseFailedDialog:" + desc);
				}
			}
		});
	}
	
	private void consumePurchase ( String purchaseToken ) throws Exception {
		// Uses API version 3, the same as every other service call in this class; failures are
		// thrown to the caller.
		inAppBillingService.consumePurchase( 3, _activity.getPackageName(), purchaseToken );
	}

	public void purchaseProduct ( InAppProduct product ) throws Exception {
		String productId = product.getSku();
		String type = product.getType();
		
		// The last argument fills the developer payload slot of getBuyIntent. When the bundle
		// lacks BUY_INTENT, pendingIntent is null and the next call throws.
		Bundle buyIntentBundle = inAppBillingService.getBuyIntent( 3, _activity.getPackageName(), productId, type, "12345" );
		PendingIntent pendingIntent = (PendingIntent) buyIntentBundle.getParcelable( "BUY_INTENT" );
		
		// The result returns to the activity's onActivityResult with REQUEST_CODE_BUY. The three
		// zeros are the fill-in flag mask, flag values and extra flags.
		_activity.startIntentSenderForResult( 
	           pendingIntent.getIntentSender(), 
	           REQUEST_CODE_BUY,
	           new Intent(), 
	           Integer.valueOf(0), Integer.valueOf(0), Integer.valueOf(0), null);
	}
	
	/**
	 * Handle the result of the buy intent.
	 * 
	 * @param requestCode
	 * @param resultCode
	 * @param data
	 */
	public final void handleActivityResult(int requestCode, int resultCode,
			Intent data) {

		// The first switch only logs the response, apart from cancel, which also calls
		// fullHideWait. The second switch acts on the request code. A null data throws inside the
		// try, and that is only logged.
		Log.i(TAG, "handleActivityResult requestCode = " + requestCode
				+ "; resultCode = " + resultCode);
		
		try {
			// -1 means the extra was absent, and it matches no case in the first switch.
			int responseCode=data.getIntExtra("RESPONSE_CODE", -1);
			switch (responseCode) {
			case BILLING_RESPONSE_RESULT_OK:
				Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_OK");
				break;
	
			case BILLING_RESPONSE_RESULT_USER_CANCELED:
				Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_USER_CANCELED");
				Callback.fullHideWait();
				break;
	
			case BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE:
				Log.i(TAG,
						"responseCode BILLING_RESPONSE_RESULT_SERVICE_UNAVAILABLE");
				break;
	
			case BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE:
				Log.i(TAG,
						"responseCode BILLING_RESPONSE_RESULT_BILLING_UNAVAILABLE");
				break;
	
			case BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE:
				Log.i(TAG,
						"responseCode BILLING_RESPONSE_RESULT_ITEM_UNAVAILABLE");
				break;
	
			case BILLING_RESPONSE_RESULT_DEVELOPER_ERROR:
				Log.i(TAG,
						"responseCode BILLING_RESPONSE_RESULT_DEVELOPER_ERROR");
				break;
	
			case BILLING_RESPONSE_RESULT_ERROR:
				Log.i(TAG, "responseCode BILLING_RESPONSE_RESULT_ERROR");
				break;
	
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				Log.i(TAG,
						"responseCode BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED");
				break;
	
			case BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED:
				Log.i(TAG,
						"responseCode BILLING_RESPONSE_RESULT_ITEM_NOT_OWNED");
				break;
			}
	
			// handle the result according to request code
			switch (requestCode) {
			case REQUEST_CODE_BUY:
				Log.i(TAG, "requestCode REQUEST_CODE_BUY");
				// Only an OK response reads the returned purchase JSON; any other response just
				// calls fullHideWait. The signature is read but not checked.
				if(responseCode==BILLING_RESPONSE_RESULT_OK)
				{
					String purchaseData=data.getStringExtra("INAPP_PURCHASE_DATA");
			        String signature=data.getStringExtra("INAPP_DATA_SIGNATURE");
			        readPurchase(purchaseData);
				}
				else
				{
					Callback.fullHideWait();
				}
				break;
			// Request codes 7, 0, 1 and 2 reach these branches through constants named for
			// response and purchase status values. REQUEST_CODE_BUY is 1234, so it never falls
			// into them.
			case BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED:
				if(responseCode==BILLING_RESPONSE_RESULT_OK)
				{
					Log.i(TAG, "requestCode BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED BILLING_RESPONSE_RESULT_OK");
					String purchaseData=data.getStringExtra("INAPP_PURCHASE_DATA");
			        String signature=data.getStringExtra("INAPP_DATA_SIGNATURE");
					readPurchase(purchaseData);
				}
				else
				{
					Log.i(TAG, "requestCode BILLING_RESPONSE_RESULT_ITEM_ALREADY_OWNED not ok");

					// This branch also reads purchase data. If the extra is missing, readPurchase
					// gets null and its own catch logs the failure.
					String purchaseData=data.getStringExtra("INAPP_PURCHASE_DATA");
			        String signature=data.getStringExtra("INAPP_DATA_SIGNATURE");
					readPurchase(purchaseData);
					Callback.fullHideWait();
				}
				break;
			case PURCHASE_STATUS_PURCHASED:
				Log.i(TAG, "requestCode PURCHASE_STATUS_PURCHASED");
				Callback.fullHideWait();
				break;
			case PURCHASE_STATUS_CANCELLED:
				Log.i(TAG, "requestCode PURCHASE_STATUS_CANCELLED");
				Callback.fullHideWait();
				break;
			case PURCHASE_STATUS_REFUNDED:
				Log.i(TAG, "requestCode PURCHASE_STATUS_REFUNDED");
				Callback.fullHideWait();
				break;
			}
		}
		catch (Exception e){
			String desc = e.getMessage() == null ? "handleActivityResult failed!" : e.getMessage();
			Log.e(TAG, "handleActivityResult:" + desc);
		}
	}
	
	/**
	 * Required fields use getString or getLong, so a missing field throws, the catch logs it, and
	 * neither Callback result is sent. orderId and developerPayload are optional. Only productId
	 * affects the outcome.
	 */
	private void readPurchase(String purchaseData) 
	{
		try {
			Log.i(TAG, "readPurchase");
			
			JSONObject o = new JSONObject( purchaseData );
	        

	        String orderId = o.optString("orderId");
	        String packageName = o.getString("packageName");
	        String productId = o.getString("productId");
	        long purchaseTime = o.getLong("purchaseTime");
	        int purchaseState = o.getInt("purchaseState");
	        String developerPayload = o.optString("developerPayload");

	        String purchaseToken = o.getString("purchaseToken");
	        // compareTo returning 0 is an exact, case-sensitive match, unlike the lowercased
	        // counter keys.
	        if(productId.compareTo(PurchaseController.productId)==0)
	        {
	        	Log.i(TAG, "readPurchase setInUp true");
	        	Callback.SetPortIapPur(1);
	        	Callback.purchaseResult(true);
	        }
	        else
	        {
	        	Callback.purchaseResult(false);
	        	Callback.fullHideWait();
	        }
		}
		catch (Exception e){
			String desc = e.getMessage() == null ? "readPurchase failed!" : e.getMessage();
			Log.e(TAG, "readPurchase:" + desc);
		}
    }
	
	private void readMyPurchases () throws Exception {
	    // Defaults to one-time products of type "inapp".
	    readMyPurchases("inapp");
	}

	private void readMyPurchases(String type) throws Exception {
	    // null asks for the first page. Each page's INAPP_CONTINUATION_TOKEN is sent to fetch the
	    // next, so two pages mean two getPurchases calls, and the loop ends when no token is
	    // returned.
	    String continueToken = null;
	    do {
	    	Log.i(TAG, "readMyPurchases type:"+type);
	        Bundle ownedItems = inAppBillingService.getPurchases(3, _activity.getPackageName(), type, continueToken );
	        int response = ownedItems.getInt("RESPONSE_CODE", -1);
	        // Any non-zero response aborts the loop with an exception. Pages already read have
	        // still been passed to readPurchase.
	        if (response == 0) {
	            ArrayList<String> items = ownedItems.getStringArrayList("INAPP_PURCHASE_DATA_LIST"); // Array of purchases data 
	            
	            for (String purchaseData : items) {
	                readPurchase(purchaseData);
	            }

	            continueToken = ownedItems.getString("INAPP_CONTINUATION_TOKEN");

	        } else {
	            throw new Exception("Invalid response code"); 
	        }
	    } while (continueToken != null);
	}
	
	/**
	 * 初始化成功回调
	 * 
	 * @param notification
	 */
	public void notification_billing_init_succeeded(NotificationCenter.Notification notification)
	{
		// Sets the flag again because the notification may arrive apart from onServiceConnected.
		// It then reads owned purchases on the UI thread, so an owned productId is reported
		// through readPurchase.
		Log.i(TAG, "Call: Notification billing init succeeded.");
		_billing_initialize_succeeded = true;
		_activity.runOnUiThread(new Runnable() {
			public void run() {
				try {
					if( _billing_initialize_succeeded ) {
                    	readMyPurchases("inapp");
                    }
				}
				catch (Exception e){
					String desc = e.getMessage() == null ? "notification_billing_init_succeeded->getInAppPurchases failed!" : e.getMessage();
					Log.e(TAG, "notification_billing_init_succeeded->getInAppPurchases:" + desc);
				}
			}
		});
		
	}

	public void notification_billing_init_failed(
			NotificationCenter.Notification notification) {
		Log.e(TAG, "Call: Notification billing init failed.");
		// Only clears the flag, which makes buy return early until the next success.
		_billing_initialize_succeeded = false;

	}

	public void notification_productinformation(
			NotificationCenter.Notification notification) {
		Log.i(TAG, "Call: Notification product information");
		// Clears any earlier restore result.
		_buy_wall_sku_restored = false;
	
		Log.i(TAG, "Call: productInformation");
		
	}

	public void notification_productinformation_failed(
			NotificationCenter.Notification notification) {
		Log.e(TAG, "Call: Notification product information failed");
		
	}


	public void notification_application_resumed(
			NotificationCenter.Notification notification) {
		Log.i(TAG, "Call: Notification application resumed.");
		
	}

	public void notification_restore_succeeded(
			NotificationCenter.Notification notification) {
		Log.d(TAG, "Call: Notification restore succeeded.");

		// Returns before any callback when there is no buy-wall SKU. A match only sets the restore
		// flag to true; a non-matching or null SKU leaves its earlier value. The callbacks run
		// only while NeActivity has an instance.
		if (_nonconsumable_skus.size() == 0) {
			return;
		}

		String restoredSKU = (String) notification.getInfo();

		if (restoredSKU != null) {
			Log.d(TAG,
					"Call: Notification restore succeeded restoredSKU = "
							+ restoredSKU);

			if (restoredSKU.equalsIgnoreCase(getBuyWallSku())) {

				_buy_wall_sku_restored = true;
			}
		}
		Log.d(TAG,
				"Call: Notification restore succeeded _buy_wall_sku_restored = "
						+ _buy_wall_sku_restored);

		if (NeActivity.getInstance() != null) {
			Callback.purchaseResult(_buy_wall_sku_restored);
			Callback.fullHideWait();
		}
		
	}

	public void notification_restore_completed(
			NotificationCenter.Notification notification) {
		Log.i(TAG, "Call: Notification restore completed."
				+ " _buy_wall_sku_restored:" + _buy_wall_sku_restored);

		if (_nonconsumable_skus.size() == 0) {
			return;
		}

		String restoredSKU = (String) notification.getInfo();
		Log.i(TAG, "restoredSKU:" + restoredSKU);
		Log.i(TAG, "getBuyWallSku():" + getBuyWallSku());
		if (restoredSKU != null) {
			Log.d(TAG,
					"Call: Notification restore succeeded restoredSKU = "
							+ restoredSKU);
			if (restoredSKU.equalsIgnoreCase(getBuyWallSku()))
				_buy_wall_sku_restored = true;
		}

		Log.i(TAG, "_nonconsumable_skus.size() != 0 "
				+ "getPurchasedCount(getBuyWallSku()):"
				+ getPurchasedCount(getBuyWallSku()));

		// Brings the local counter in line with the restore result. If restored with count 0, it
		// becomes 1. If not restored, a positive count drops by one, for example 3 to 2, not to 0.
		if (_buy_wall_sku_restored) {
			if (getPurchasedCount(getBuyWallSku()) == 0) {
				Log.i(TAG, "incrementInventoryCount");
				incrementInventoryCount(getBuyWallSku());
			}

			if (NeActivity.getInstance() != null) {
				Callback.purchaseResult(true);
			}
		} else {
			if (getPurchasedCount(getBuyWallSku()) != 0) {
				Log.i(TAG, "decrementInventoryCount");
				decrementInventoryCount(getBuyWallSku());
			}

			if (NeActivity.getInstance() != null) {
				Callback.purchaseResult(false);
			}
		}
		
	}

	public void notification_purchase_succeeded(
			NotificationCenter.Notification notification) {
		Log.d(TAG, "Purchase Succeeded.");

		String sku = (String) notification.getInfo();
		// Ends the user-started purchase and marks the buy-wall SKU as restored, whatever SKU
		// arrived.
		_user_triggered_purchase = false;

		Log.d(TAG, "Call: Purchase Succeeded _buy_wall_sku_restored = "
				+ _buy_wall_sku_restored);
		_buy_wall_sku_restored = true;
		Log.d(TAG,
				"Call: Purchase Succeeded end _buy_wall_sku_restored = "
						+ _buy_wall_sku_restored);

		try {
			Log.d(TAG, "onPurchaseSucceeded: finish " + sku);
		} catch (Exception e) {
			Log.d(TAG, "onPurchaseSucceeded: can't finish purchase");
		}

		// The notification info must be a non-null String SKU, because incrementInventoryCount
		// lowercases it.
		incrementInventoryCount(sku);

		GameBridge.purchaseResult(true, sku);
		Callback.fullHideWait();
	}

	public void notification_purchase_failed(
			NotificationCenter.Notification notification) {
		Log.e(TAG, "Purchase Failed. product id: " + (String) notification.getInfo());

		// Failure only clears the user-triggered flag and calls fullHideWait; counters are left as
		// they are.
		_user_triggered_purchase = false;
		Callback.fullHideWait();
	}

	public void notification_askuser(
			NotificationCenter.Notification notification) {
		Log.d(TAG, "Call: Notification askuser..");
	}

	public void notification_get_user_id_succeeded(
			NotificationCenter.Notification notification) {
		Log.d(TAG, "Call: Notification get user id succeeded.");

		// A new user id clears the restore result, so the next restore notification decides it
		// again.
		_buy_wall_sku_restored = false;

	}
	
	/**
	 * The consume, revoke and cancel handlers below only log and change no state.
	 */
	public void notification_consume_succeeded(
			NotificationCenter.Notification notification) {
		Log.i(TAG, "Notification consuming succeeded ");

	}

	public void notification_consume_failed(
			NotificationCenter.Notification notification) {
		Log.i(TAG, "Notification consuming failed.");

	}

	public void notification_purchase_revorked(
			NotificationCenter.Notification notification) {
		Log.i(TAG, "Notification purchase revorked.");

	}



	public void notification_purchase_cancelled(
			NotificationCenter.Notification notification) {
		Log.i(TAG, "Notification purchase canceled.");

	}

}
