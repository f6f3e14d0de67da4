/*
 * Hosts the game screen on top of NativeActivity after loading the bass and notgame libraries, and
 * connects the Android lifecycle to purchases, analytics, screen setup and expansion (OBB) file
 * download. onCreate stores the instance in the static sNeActivity and builds the static helpers
 * (ExternalTools, PlacementController, Progressor, AppScreenManager). Most of the public static
 * methods forward to those helpers, so they need onCreate to have built them first. onStart checks
 * storage permissions and sets the static flag that IsGameCanStart reports; a refused request
 * leads to a dialog whose click handler, execute, can open the app settings. startObbDownload
 * starts the downloader service and creates a client stub, which onResume connects and onStop
 * disconnects; the IDownloaderClient callbacks then push state and progress to Callback and to the
 * Progressor dialog.
 */
package com.telbelor;

import android.Manifest;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Messenger;
import android.os.StatFs;
import android.provider.Settings;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import android.text.TextUtils;
import android.util.Log;
import android.view.KeyEvent;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.Window;

import com.appsflyer.AppsFlyerConversionListener;
import com.appsflyer.AppsFlyerLib;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.Helpers;
import com.google.android.vending.expansion.downloader.IDownloaderClient;
import com.google.android.vending.expansion.downloader.IDownloaderService;
import com.google.android.vending.expansion.downloader.IStub;
import com.zalsaren.parfilthmsl.AlertDialogBuilder;
import com.zalsaren.parfilthmsl.Progressor;

import java.io.File;
import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Map;

/**
 * Implements IDownloaderClient for OBB download callbacks, IPlacementActivity for placement
 * content open and close events, and AlertDialogBuilder.IClickHandler so the permission-failure
 * dialogs call back into execute.
 */
public class NeActivity extends NativeActivity implements IDownloaderClient, IPlacementActivity, AlertDialogBuilder.IClickHandler {
    private static final String TAG = "NeActivity";
    /**
     * Set true once both storage permissions are known to be held, either because the device is
     * older than Android 6 or because the request was granted.
     */
    private boolean bPermissionGranted = false;
    private int sdkInt = 0;

    //AppsFlyer
    private static final String AF_DEV_KEY = "YOUR_APPSFLYER_DEV_KEY";

    static {
        // The static initializer runs once when the class is loaded, before any instance exists,
        // so both libraries are in memory by the time onCreate runs.
        System.loadLibrary("bass");
        System.loadLibrary("notgame");
    }

    /**
     * Static handle to the most recently created instance, assigned at the start of onCreate;
     * goHome, exit, getBuildVersion, getObbFilePath and startObbDownload all read it.
     */
    private static NeActivity sNeActivity;
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;
    /**
     * obbExists treats a shorter file as not yet present, e.g. a 300,000,000-byte partial download
     * counts as missing.
     */
    private static final long OBB_SIZE = 450000000L; //450Mb

    /**
     * Set to true after storage permission is granted through the request dialog.
     */
    private static boolean bNeedCallNextStepPermission = false;

    private static Window currentWindow;
    private static NotObbReader obbReader;
    /**
     * Reported by IsGameCanStart; reset to false in onCreate and set true in onStart or
     * onRequestPermissionsResult once storage permission is held.
     */
    private static boolean bIsGameCanStart = false;
    private static Progressor progressor = null;
    private static PlacementController placementController = null;
    private static ExternalTools tools = null;
    private static AppScreenManager appScreenManager = null;

    private View mDecorView;

    private static final int BT_AMAZON = 0;
    private static final int BT_GOOGLE = 1;

    /**
     * A compile-time constant, so onActivityResult always takes the Google branch and forwards
     * results to PurchaseController.
     */
    private static final int BUILD_TYPE = BT_GOOGLE;

    /**
     * Shows the loading indicator while placement content is loaded; onPlacementContentClosed
     * tells ExternalTools and then hides it again.
     */
    @Override
    public void onPlacementContentLoaded() {
        Log.i(TAG, "onPlacementContentLoaded");
        showLoading();

    }

    @Override
    public void onPlacementContentClosed() {
        Log.i(TAG, "onPlacementContentClosed");
        tools.onPlacementContentClosed();
        hideLoading();
    }

    BroadcastReceiver screenReceiver;
    public Date startTime;
    public boolean mBillingAvailable = false;

    /**
     * True until onStart completes and again after onStop; isStopped exposes it.
     */
    private boolean bStopped = true;
    /**
     * Per-instance guard so the session counter in onStart is bumped only on this instance's first
     * onStart, not on every return from the background.
     */
    private boolean _firstRun = true;

    public boolean isStopped() {
        return bStopped;
    }

    /**
     * isPaused follows onResume and onPause; isStarted is set at the end of onStart and cleared in
     * onStop, and startObbDownload reads it to decide whether to connect the stub at once.
     */
    public static boolean isPaused = false;
    public static boolean isStarted = false;

    /**
     * Rewrites a portrait orientation in the incoming configuration to landscape before the
     * framework handles it, so the activity keeps treating itself as landscape; the passed object
     * itself is modified.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {

        Log.d(TAG, "onConfigurationChanged");
        if (newConfig != null) {
            Log.d(TAG, "onConfigurationChanged newConfig.orientation = " + newConfig.orientation);

            if (newConfig.orientation == Configuration.ORIENTATION_PORTRAIT)
                newConfig.orientation = Configuration.ORIENTATION_LANDSCAPE;

        }

        super.onConfigurationChanged(newConfig);

    }

    public static void splashHide() {
        StartActivity.splashHide();
    }

    /**
     * Called when the activity is launched from the launcher
     */
    @Override
    protected void onCreate(android.os.Bundle savedInstanceState) {
        android.util.Log.d(TAG, "onCreate");
        super.onCreate(savedInstanceState);

        try {

            // Must be assigned first, because getBuildVersion (used in the debug text) and the
            // helper constructors below read the static instance.
            sNeActivity = this;

            String sOsInfo = "Debug-info:\n";

            sOsInfo += " OS Version: " + System.getProperty("os.version") + "(" + Build.VERSION.INCREMENTAL + ")";

            sOsInfo += "\n\t android.os.Build.VERSION.RELEASE = " + Build.VERSION.RELEASE;

            sOsInfo += "\n\t android.os.Build.VERSION.SDK_INT = " + Build.VERSION.SDK_INT;

            sOsInfo += "\n OS API Level: " + Build.VERSION.SDK;
            sOsInfo += "\n Device: " + Build.DEVICE;
            sOsInfo += "\n Model (and Product): " + Build.MODEL + " (" + Build.PRODUCT + ")";
            sOsInfo += "\n Manufacture: " + Build.MANUFACTURER;
            sOsInfo += "\n Hardware: " + Build.HARDWARE;
            sOsInfo += "\n Display: " + Build.DISPLAY;
            sOsInfo += "\n Brand: " + Build.BRAND;
            sOsInfo += "\n Build version: " + getBuildVersion();

            Log.d("NE", sOsInfo);

            // Cached statically; the decor view taken from it receives the system UI flags and the
            // transparent background below.
            currentWindow = getWindow();

            mDecorView = currentWindow.getDecorView();

            appScreenManager = new AppScreenManager(this);

            // On API levels above KITKAT_WATCH (20) the screen manager is told not to use the
            // hide-navigation layout flag before run applies its settings.
            if (android.os.Build.VERSION.SDK_INT > Build.VERSION_CODES.KITKAT_WATCH){
                appScreenManager.setUiFlagLayoutHideNavigation(false);
            }

            appScreenManager.run();

            mDecorView.setSystemUiVisibility(5894);

            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);

            // Each helper receives the static instance; every static forwarder that calls tools
            // further down depends on this construction having run.
            tools = new ExternalTools(sNeActivity);
            placementController = new PlacementController(sNeActivity, "sNeActivity");
            progressor = new Progressor(sNeActivity, "NeActivity", Progressor.PROGRESS_DIALOG);

            // If a complete OBB is already on disk, only the loading indicator is shown; otherwise
            // the asset progress dialog opens, which onDownloadProgress fills and obbProgressHide
            // closes.
            if(obbExists())
                showLoading();
            else {
                progressor.setAssetsProgressTitle();
                progressor.assetProgressShow();
            }

            // Фильтр для событий включения/выключения экрана (не регистрируется)
            IntentFilter filter = new IntentFilter(Intent.ACTION_SCREEN_ON);
            filter.addAction(Intent.ACTION_SCREEN_OFF);

            mDecorView.setBackgroundColor(Color.TRANSPARENT); //прозрачный

            // Настроить сервис внутриигровых покупок
            PurchaseController.getInstance().setupService(this);

            // The listener only logs: each conversion attribute is written as name = value,
            // failures are logged, and app-open attribution is ignored.
            AppsFlyerConversionListener conversionListener = new AppsFlyerConversionListener() {
                @Override
                public void onInstallConversionDataLoaded(Map<String, String> conversionData) {
                    for (String attrName : conversionData.keySet()) {
                        Log.d("AppsFlyer", "attribute: " + attrName + " = " + conversionData.get(attrName));
                    }
                }

                @Override
                public void onInstallConversionFailure(String errorMessage) {
                    Log.d("AppsFlyer", "error getting conversion data: " + errorMessage);
                }

                @Override
                public void onAppOpenAttribution(Map<String, String> attributionData) {
                }

                @Override
                public void onAttributionFailure(String errorMessage) {
                    Log.d("AppsFlyer", "error onAttributionFailure : " + errorMessage);
                }
            };

            // The SDK is initialised with the listener before tracking starts; deep-link data for
            // this activity is sent afterwards.
            AppsFlyerLib.getInstance().init(AF_DEV_KEY, conversionListener, getApplicationContext());
            AppsFlyerLib.getInstance().startTracking(this.getApplication());

            AppsFlyerLib.getInstance().sendDeepLinkData(this);

            // Cleared here so the game cannot start until onStart confirms storage permission.
            bIsGameCanStart = false;

            // Session start timestamp, returned by getStartTime.
            startTime = Calendar.getInstance().getTime();

            android.util.Log.d(TAG, "onCreate - end");
        } catch (Exception ex) {
            // Any exception skips the rest of setup and is only logged; helpers not yet built by
            // this call are not created, and the null-checked static methods such as showLoading
            // tolerate that.
            android.util.Log.e("NE", "NeActivity - onCreate:" + (ex.getMessage() == null ? "onCreate failed!" : ex.getMessage()));
        }
    }

    /**
     * Логирует SKU начатой покупки
     *
     * @param theNotification
     */
    public void _handlePurchaseStarted(NotificationCenter.Notification theNotification) {
        android.util.Log.d(TAG, "_handlePurchaseStarted");
        // The notification's info must be a String SKU; any other type fails the cast.
        String sku = (String) theNotification.getInfo();
        android.util.Log.d(TAG, "_handlePurchaseStarted sku = " + sku);
    }

    @Override
    protected void onResume() {
        Log.d(TAG, "onResume");
        isPaused = false;
        try {
            super.onResume();

            PurchaseController.getInstance().resumeUsingService();

            // Re-shows the loading indicator on each resume when the expansion file is complete.
            if (obbExists()) {
                showLoading();
            }

            // The stub exists only after startObbDownload found a download necessary; connecting
            // here restores the progress callbacks that onStop cut off.
            if (mDownloaderClientStub != null)
                mDownloaderClientStub.connect(this);

        } catch (Exception ex) {
            Log.e("NE", "NeActivity - onResume:" + (ex.getMessage() == null ? "onResume failed!" : ex.getMessage()));
        }

    }

    @Override
    protected void onPause() {
        Log.d(TAG, "onPause");
        isPaused = true;
        try {
            super.onPause();

            PurchaseController.getInstance().pauseUsingService();

            if (mBillingAvailable)
                PurchaseController.getInstance().pauseUsingService();
        } catch (Exception ex) {
            Log.e("NE", "NeActivity - onPause:" + (ex.getMessage() == null ? "onPause failed!" : ex.getMessage()));
        }

    }

    @Override
    protected void onStart() {
        Log.d(TAG, "onStart");

        try {
            super.onStart();

            String packageName = this.getPackageName();
            sdkInt = Build.VERSION.SDK_INT;

            Log.d(TAG, "packageName = " + packageName + "; sdkInt = " + sdkInt);

            // Counted once per activity instance; the start-session event (id 1) is logged only
            // when GDPR consent has been given.
            if (_firstRun) {
                Callback.SetCountSession(Callback.GetCountSession() + 1);
                if (Callback.IsGDPRAccept()){
                    //logEvent Start Session

                    logEvents(1);
                }
                _firstRun = false;
            }

            // From Android 6 (M), storage access is a runtime permission. If both permissions are
            // held, the game may start at once; otherwise a request goes out with code 198, and
            // its outcome arrives in onRequestPermissionsResult. Older versions grant the
            // permissions at install time.
            if (sdkInt >= Build.VERSION_CODES.M) {

                if ((ContextCompat.checkSelfPermission(sNeActivity, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED) &&
                        (ContextCompat.checkSelfPermission(sNeActivity, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED)
                        ) {
                    Log.d(TAG, "= PackageManager.PERMISSION_GRANTED");
                    bPermissionGranted = true;
                    bIsGameCanStart = true;
                } else {
                    Log.d(TAG, "!= PackageManager.PERMISSION_GRANTED");

                    ActivityCompat.requestPermissions(sNeActivity,
                            new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,
                                    Manifest.permission.WRITE_EXTERNAL_STORAGE},
                            MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                }
            } else {
                bPermissionGranted = true;
                bIsGameCanStart = true;
            }

            // Started after the permission step, whatever its outcome.
            PurchaseController.getInstance().startUsingService();

            bStopped = false;
            isStarted = true;

            Log.d(TAG, "onStart IsPortIapPur:" + Callback.IsPortIapPur());


        } catch (Exception ex) {
            Log.e("NE", "NeActivity - onStart:" + (ex.getMessage() == null ? "onStart failed!" : ex.getMessage()));
        }

    }

    @Override
    protected void onStop() {
        Log.d(TAG, "onStop");
        // Cleared before super so a concurrent startObbDownload leaves the connection to the next
        // onResume.
        isStarted = false;
        super.onStop();
        PurchaseController.getInstance().stopUsingService();

        try {
            // Pairs with the connect in onResume or startObbDownload; the stub itself is kept so
            // the next onResume can reconnect.
            if (mDownloaderClientStub != null) {
                mDownloaderClientStub.disconnect(this);
            }
        } catch (Exception ex) {
            Log.e("NE", "NeActivity - onStop:" + (ex.getMessage() == null ? "onStop failed disconnect downloader" : ex.getMessage()));
        }

        Log.d(TAG, "Stopped");
        bStopped = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    protected void onDestroy() {
        Log.d(TAG, "onDestroy");
        super.onDestroy();

        // Releases the billing service after the framework's own teardown.
        PurchaseController.getInstance().destroyUsingService();

        try {
            unregisterReceiver(screenReceiver);

        } catch (Exception ex) {
            Log.e("NE", "NeActivity - onDestroy:" + (ex.getMessage() == null ? "onDestroy failed!" : ex.getMessage()));
        }
    }

    @Override
    public void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        Log.d(TAG, "onActivityResult");

        // Purchase results go to PurchaseController before super; an exception there is logged and
        // super still runs.
        try {
            if (BUILD_TYPE == BT_AMAZON) {

            } else if (BUILD_TYPE == BT_GOOGLE) {
                PurchaseController.getInstance().handleActivityResult(requestCode, resultCode, data);
            }

        } catch (Exception ex) {
            Log.e("NE", "NeActivity - onActivityResult:" + (ex.getMessage() == null ? "onActivityResult failed!" : ex.getMessage()));
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        return;
    }

    @Override
    protected void onNewIntent(Intent intent) {
        Log.d(TAG, "onNewIntent");
        try {
            super.onNewIntent(intent);

        } catch (Exception ex) {
            Log.e("NE", "NeActivity - onNewIntent: " + (ex.getMessage() == null ? "onNewIntent failed!" : ex.getMessage()));
        }
    }

    /**
     * The menu key sends the app to the home screen
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        Log.d(TAG, "dispatchKeyEvent event:" + event.getKeyCode());

        // Only the key code is checked, not the action, so the down and the up event of one press
        // each send the home intent, and both events are consumed.
        if (event.getKeyCode() == KeyEvent.KEYCODE_MENU) {
            Log.d(TAG, "dispatchKeyEvent KeyEvent.KEYCODE_MENU");
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sNeActivity.startActivity(intent);

            return true;
        }

        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        switch (requestCode) {
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                // If request is cancelled, the result arrays are empty.
                Log.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
                // An empty result array means the request was cancelled, and nothing further
                // happens.
                if (grantResults.length > 0) {
                    Log.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
                    // Only the first entry decides the outcome, which is READ_EXTERNAL_STORAGE in
                    // the order requested by onStart.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                        // We have permission
                        bPermissionGranted = true;
                        bIsGameCanStart = true;
                        bNeedCallNextStepPermission = true;
                        // On the UI thread, brings this activity back to the front;
                        // REORDER_TO_FRONT reuses an existing instance, and startActivityIfNeeded
                        // launches only if the system needs a new start.
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                Intent i = new Intent(NeActivity.this, NeActivity.class);
                                i.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                NeActivity.this.startActivityIfNeeded(i, 0);
                            }
                        });

                    } else {
                        Log.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");


                        // shouldShowRequestPermissionRationale is true after a plain denial and
                        // false once the user chose not to be asked again, so the second dialog
                        // adds the hint to grant the permission manually; both dialogs report
                        // clicks to execute.
                        if (shouldShowRequestPermissionRationale(permissions[0])) {
                            // user clicks 'denied'
                            AlertDialogBuilder.showFailedDialog(sNeActivity,
                                    tools.getStringResourceByName("permlab_denied_extStorage"),
                                    tools.getStringResourceByName("permdesc_denied_extStorage"),
                                    "OK",
                                    sNeActivity);
                        } else {
                            // user clicks 'denied & never ask me again'

                            // We can not read/write the media
                            AlertDialogBuilder.showFailedDialog(sNeActivity,
                                    tools.getStringResourceByName("permlab_denied_extStorage"),
                                    tools.getStringResourceByName("permdesc_denied_extStorage") +
                                            " Go to the Application Manager and allow the permission for this game",
                                    "OK",
                                    sNeActivity);
                        }

                    }
                }
            }
        }
    }

    /**
     * Click handler for the permission dialogs: reason 0 opens this app's system settings page
     * through a package URI so the user can grant storage access; other reasons do nothing.
     */
    @Override
    public void execute(int reason) {
        Log.d(TAG, "execute: reason = " + reason);
        if (reason == 0) {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            intent.setData(Uri.fromParts("package", getPackageName(), null));
            startActivity(intent);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        Log.d(TAG, "onWindowFocusChanged hasFocus:" + hasFocus);
        super.onWindowFocusChanged(hasFocus);
        // When focus returns, the screen manager setup from onCreate is applied again; the null
        // check covers focus events when onCreate did not build the manager.
        if (hasFocus) {
            if (appScreenManager != null){
                appScreenManager.run();
            }
        }
    }

    @Override
    public void onTrimMemory(int level) {
        Log.d(TAG, "onTrimMemory");
        super.onTrimMemory(level);

        // Release resources from TRIM_MEMORY_RUNNING_LOW onwards
        if (level >= TRIM_MEMORY_RUNNING_LOW) {
            try {
                // Because the check uses >=, higher levels such as TRIM_MEMORY_UI_HIDDEN and
                // TRIM_MEMORY_COMPLETE also trigger the cleanup; a failure is only logged.
                Log.d(TAG, "cleanResource");

                Callback.cleanResource();
            } catch (Exception ex) {
                Log.e("NE", "NeActivity - onTrimMemory:" + (ex.getMessage() == null ? "onTrimMemory failed!" : ex.getMessage()));
            }
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder surfHolder, int format, int width, int height) {
        Log.d(TAG, "surfaceChanged holder: " + surfHolder.toString() + " format:" + format + " width = "
                + width + "; height = " + height);
        // Whatever format the holder reports, the base class is told OPAQUE, matching the format
        // set in surfaceCreated.
        super.surfaceChanged(surfHolder, PixelFormat.OPAQUE, width, height);
    }

    @Override
    public void surfaceCreated(SurfaceHolder surfHolder) {
        // The holder format is set before super receives the surface, so the surface is opaque
        // from creation.
        surfHolder.setFormat(PixelFormat.OPAQUE);
        Log.d(TAG, "surfaceCreated holder = " + surfHolder.toString());
        super.surfaceCreated(surfHolder);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder surfHolder) {
        Log.d(TAG, "surfaceDestroyed holder = " + surfHolder.toString());
        super.surfaceDestroyed(surfHolder);
    }

    @Override
    public void surfaceRedrawNeeded(SurfaceHolder surfHolder) {
        Log.d(TAG, "surfaceRedrawNeeded holder = " + surfHolder.toString());
        super.surfaceRedrawNeeded(surfHolder);
    }

    /**
     * Returns null until the first onCreate has run.
     */
    public static NeActivity getInstance() {
    return sNeActivity;
}

    public static void onGameStart() {
        android.util.Log.d("NE", "onApplicationStart");
    }

    /**
     * Sends the same home intent as the menu key; being static, it relies on sNeActivity, and any
     * failure is only logged.
     */
    public static void goHome() {
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            sNeActivity.startActivity(intent);
        } catch (Exception ex) {
            android.util.Log.e("NE", "goHome:" + (ex.getMessage() == null ? "goHome failed!" : ex.getMessage()));
        }
    }

    /**
     * Sends the user home with an isExitAction extra, then finishes every activity in this task
     * with the same affinity; if that throws (for example while sNeActivity is still null), the
     * process is killed instead.
     */
    public static void exit() {
        Log.d(TAG, "exit");
        try {
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("isExitAction", true);
            sNeActivity.startActivity(intent);
            sNeActivity.finishAffinity();
        } catch (Exception ex) {
            android.util.Log.e("NE", "exit:" + (ex.getMessage() == null ? "exit failed!" : ex.getMessage()));
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(0);

        }
    }


    public Date getStartTime() {
    return startTime;
}

    /**
     * This and the following forwarders delegate straight to ExternalTools, so they require tools
     * to have been built in onCreate.
     */
    public static void openURL(String theURL) {
        tools.openURL(theURL);
    }

    public static void showPrivacy() {
        tools.showPrivacy();
    }

    public static void showTerms() {
        tools.showTerms();
    }

    public static void showSupport() {
        tools.showSupport();
    }

    public static void moreGamesPress() {
        tools.moreGamesPress();
    }

    public static void ratePress() {
        tools.ratePress();
    }

    public static boolean isRatedFunc() {
        return tools.isRatedFunc();
    }

    public static void AndroidNoSleep(int bSleep) {
        tools.AndroidNoSleep(bSleep);
    }

    public static void EnableMultiTouchAndroid(boolean bEnabled) {
       tools.EnableMultiTouchAndroid(bEnabled);
    }

    public static boolean isFullBought() {
        return tools.isFullBought();
            }


            public static void buyPress() {
        tools.buyPress();
    }

    public static void testBuyPress() {
        tools.testBuyPress();
    }

    public static void restorePurchase() {
        tools.restorePurchase();
    }

    public static void firstLaunch() {
        tools.firstLaunch();
    }

    public static void logEvents(int eventID) {
        tools.logEvents(eventID);
    }

    public static void logEventsWithOneParam(int eventID, String param1) {
        tools.logEventsWithOneParam(eventID, param1);
    }

    public static void logEventsWithTwoParam(int eventID, String param1, String param2) {
        tools.logEventsWithTwoParam(eventID, param1, param2);
    }

    public static void logEventsWithThreeParam(int eventID, String param1, String param2, String param3) {
        tools.logEventsWithThreeParam(eventID, param1, param2, param3);
    }

    public static void AndroidSaveToPhotos(String path, byte[] frameBytes) throws IOException {
        tools.AndroidSaveToPhotos(path, frameBytes);
    }

    public static void AndroidSaveToMusics(String path, byte[] soundBytes) throws IOException {
        tools.AndroidSaveToMusics(path, soundBytes);
    }

    public static void enableMultitouch(boolean enable) {
        tools.enableMultitouch(enable);
    }

    /**
     * Unlike most forwarders, this one works before onCreate: without tools it starts from "en"
     * and replaces it with the default locale's language whenever any locale is available.
     */
    public static String getLang() {
        String res = "";
        if (tools != null) {
            res = tools.getLang();
        } else {
            res = "en";
            if (Locale.getAvailableLocales().length > 0) {
                res = Locale.getDefault().getLanguage();
            }
        }
        return res;
    }

    public static boolean internetConnection() {
        return tools.internetConnection();
    }

    public static boolean checkEnableInAppPurchase() {
        return tools.checkEnableInAppPurchase();
    }

    public static void GDPRDeleteData() {
        tools.GDPRDeleteData();
    }

    public static String GDPRLoadData() {
        return tools.GDPRLoadData();
    }

    public static String GetBuildVersion() {
        return tools.GetBuildVersion();
    }

    /**
     * True once storage permission is held in this process after the last onCreate reset.
     */
    public static boolean IsGameCanStart() {
        return bIsGameCanStart;
    }

/**
 * Screen queries fall back when the screen manager was never created: false here, and "undefined"
 * for getParadigm and getOrientation.
 */
public static boolean isTablet() {
        if(appScreenManager != null)
            return appScreenManager.isTablet();


        return false;
    }

/**
 * Returns false while no Progressor exists.
 */
public static boolean isDialogShow() {
        android.util.Log.d(TAG, "isDialogShow isPaused = " + isPaused);
        if(progressor == null)
            return false;
        else
            return progressor.isDialogShow();
    }

    public static void showLoading() {
        if(progressor != null)
            progressor.showLoading();

    }

    /**
     * Uses the Progressor's asynchronous variant instead of showLoading's direct call.
     */
    public static void showLoading2() {
        if(progressor != null)
            progressor.showLoadingAsync();
    }

    public static void hideLoading() {
        if(progressor != null)
            progressor.hideLoading();
    }

    public static String getParadigm() {
        if(appScreenManager != null)
            return appScreenManager.getParadigm();

        return "undefined";
    }

    public static String getOrientation(){
        if(appScreenManager != null)
            return appScreenManager.getOrientation();

        return "undefined";
    }


    /**
     * Returns the installed package's versionCode, or 0 on any failure, such as sNeActivity not
     * yet being set.
     */
    public static int getBuildVersion() {

        try {
            Context context = sNeActivity;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (Exception ex) {
            android.util.Log.e("NE", "getBuildVersion:" + (ex.getMessage() == null ? "getBuildVersion failed!" : ex.getMessage()));
            return 0;
        }
    }

    /**
     * Builds the expansion file name from the OBB directory, the version code and the package,
     * e.g. versionCode 12 and package com.telbelor give <obbDir>/main.12.com.telbelor.obb; returns
     * an empty string on failure.
     */
    public static String getObbFilePath() {
        String result = "";
        try {
            Context context = sNeActivity;
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            result = context.getObbDir().getAbsolutePath() + "/main." + packageInfo.versionCode + "." + context.getPackageName() + ".obb";
        } catch (Exception ex) {
            android.util.Log.e("NE", "getObbFilePath:" + (ex.getMessage() == null ? "getObbFilePath failed!" : ex.getMessage()));
        }
        return result;
    }

    public static void obbProgressHide() {
        if(progressor != null)
            progressor.assetProgressHide();
    }

    /**
     * Measures free space on the data partition, not on external storage. The cast to long before
     * multiplying avoids int overflow: 4096-byte blocks × 1,000,000 available blocks =
     * 4,096,000,000, which is beyond Integer.MAX_VALUE.
     */
    public static long hasFreeSpace()
    {
        StatFs statfs = new StatFs(Environment.getDataDirectory().getPath());
        long availableBytes = (long) statfs.getBlockSize() * statfs.getAvailableBlocks();
        return availableBytes;
    }

    public static void startObbDownload() {

        Log.i(TAG, "startObbDownload::obb does not exist");


        // The work is posted to the UI thread because it creates the stub and may connect it.
        sNeActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // The relaunch intent copies the current intent's action and categories so the
                // download notification reopens this activity. NEW_TASK|CLEAR_TOP let it start
                // from outside an activity and clear anything stacked above it, and
                // FLAG_UPDATE_CURRENT refreshes an existing PendingIntent.
                final Intent intent = sNeActivity.getIntent();
                final Intent LaunchingIntent = new Intent(sNeActivity, sNeActivity.getClass());
                LaunchingIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                LaunchingIntent.setAction(intent.getAction());
                if (intent.getCategories() != null) {
                    for (String category : intent.getCategories()) {
                        LaunchingIntent.addCategory(category);
                    }
                }

                PendingIntent pendingIntent = PendingIntent.getActivity(
                        sNeActivity.getApplicationContext(), 0, LaunchingIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE
                );


                try {
                    // The marshaller returns NO_DOWNLOAD_REQUIRED when the expansion files are
                    // already in place; any other result means the service is downloading, so a
                    // client stub is created.
                    int startResult = DownloaderClientMarshaller.startDownloadServiceIfRequired(sNeActivity.getApplicationContext(),
                            pendingIntent, NotDownloaderService.class);
                    Log.i(TAG, "startResult: " + startResult);
                    if (startResult != DownloaderClientMarshaller.NO_DOWNLOAD_REQUIRED) {

                        Log.i(TAG, "obb downloading is started sNeActivity.isStarted = " + sNeActivity.isStarted);

                        sNeActivity.mDownloaderClientStub = DownloaderClientMarshaller.CreateStub(sNeActivity,
                                NotDownloaderService.class);
                        // If the activity is not started, connecting is left to the next onResume.
                        if (sNeActivity.isStarted)
                            sNeActivity.mDownloaderClientStub.connect(sNeActivity);
                    }
                } catch (Exception ex) {
                    Log.e("NE", "downloaderException: " + (ex.getMessage() == null ? "obb downloaderException failed!" : ex.getMessage()));
                }
            }
        });
    }

    /**
     * True only if the file exists and is at least OBB_SIZE bytes long; an exception yields false.
     */
    private static boolean obbExists() {
        boolean bRes = false;
        try {
            File f = new File(getObbFilePath());
            if (f.exists()) {
                long len = f.length();
                Log.d(TAG, "obbExists len = " + len);
                bRes = len >= OBB_SIZE;
            } else {
                Log.d(TAG, "obbExists f.exists() false");
            }
        } catch (Exception ex) {
            Log.e("NeActivity", "obbExists:" + (ex.getMessage() == null ? "obbExists failed!" : ex.getMessage()));
        }
        return bRes;
    }

    /**
     * For manufacturer "samsung" and model "SM-G900F", the result is "Samsung SM-G900F". The
     * startsWith check is case-sensitive, so model "samsung x" alone gives "Samsung X". An HTC
     * device, matched without regard to case, gets an "HTC " prefix instead.
     */
    public static String getDeviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else if (manufacturer.equalsIgnoreCase("HTC")) {
            return "HTC " + model;
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    public static int getAndroidVersion()
    {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Uppercases the first letter at the start and after each whitespace and keeps all other
     * characters as they are; e.g. "3d tab" becomes "3D Tab", because the flag stays set across
     * the digit until the first letter. Null or empty input is returned unchanged.
     */
    private static String capitalize(String s) {
        if (TextUtils.isEmpty(s)) {
            return s;
        }
        char[] arr = s.toCharArray();
        boolean capitalizeNext = true;
        String phrase = "";
        for (char c : arr) {
            if (capitalizeNext && Character.isLetter(c)) {
                phrase += Character.toUpperCase(c);
                capitalizeNext = false;
                continue;
            } else if (Character.isWhitespace(c)) {
                capitalizeNext = true;
            }
            phrase += c;
        }
        return phrase;
    }

/**
 * Returns the smallest power of two not below n by doubling from 1: n=100 gives 128, n=64 stays
 * 64, and any n of 1 or less gives 1.
 */
private static int getNearestPOT(int n) {
        int rval=1;
        while(n>rval) rval<<=1;
        return rval;
    }

    /**
     * mRemoteService is set in onServiceConnected; mDownloaderClientStub is created by
     * startObbDownload and connected and disconnected along with the lifecycle.
     */
    private IDownloaderService mRemoteService;
    private IStub mDownloaderClientStub;

    /**
     * Wraps the service messenger in a proxy and hands the service the stub's messenger, so state
     * and progress updates reach this client.
     */
    @Override
    public void onServiceConnected(Messenger m) {
        Log.i(TAG, "onServiceConnected");
        mRemoteService = DownloaderServiceMarshaller.CreateProxy(m);
        mRemoteService.onClientUpdated(mDownloaderClientStub.getMessenger());
    }

    @Override
    public void onDownloadStateChanged(int newState) {
        Log.i(TAG, "onDownloadStateChanged - newState: " + newState);

        // States above 14 are the failure and cancel codes (15 to 18 in getDownloaderStateMessage)
        // and are logged as errors.
        if (newState > 14)
            Log.e(TAG, "onDownloadStateChanged - message = " + getDownloaderStateMessage(newState));
        else
            Log.i(TAG, "onDownloadStateChanged - message = " + getDownloaderStateMessage(newState));

        // Every state change goes to Callback; on completion Callback is also told, and the asset
        // progress dialog is closed.
        Callback.onObbDownloadStateChanged(newState);

        if(newState == IDownloaderClient.STATE_COMPLETED){
            Callback.onObbDownloadCompleted();
            obbProgressHide();
        }
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress) {
        Log.i(TAG, "onDownloadProgress - progress.mOverallTotal = " + progress.mOverallTotal + "; progress.mOverallProgress = " + progress.mOverallProgress);

        // progressor is a static field, so reaching it through sNeActivity reads the same shared
        // instance; the helper turns overall progress and total into the dialog text.
        if(sNeActivity != null)
            if(sNeActivity.progressor != null) {
                String sMsg = Helpers.getDownloadProgressStringNotification(progress.mOverallProgress, progress.mOverallTotal);

                Log.i(TAG, "onDownloadProgress sMsg = " + sMsg);
                sNeActivity.progressor.setAssetsProgress(sMsg);
            }

        // Passes the raw totals, remaining time and current speed on, even when no dialog exists.
        Callback.onObbDownloadProgress(progress.mOverallTotal,progress.mOverallProgress, progress.mTimeRemaining, progress.mCurrentSpeed);

    }

    /**
     * Unknown codes, including 0 and anything above 18, keep the default "Starting..."; codes 8
     * and 10 share a message, as do 9 and 11.
     */
    static String getDownloaderStateMessage(int state) {
        String sMsgState = "Starting...";
        switch (state) {
            case 1:
                sMsgState = "Waiting for download to start";
                break;
            case 2:
                sMsgState = "Looking for resources to download";
                break;
            case 3:
                sMsgState = "Connecting to the download server";
                break;
            case 4:
                sMsgState = "Downloading resources";
                break;
            case 5:
                sMsgState = "Download finished";
                break;
            case 6:
                sMsgState = "Download paused because no network is available";
                break;
            case 7:
                sMsgState = "Download paused";
                break;
            case 8:
            case 10:
                sMsgState = "Download paused because wifi is disabled";
                break;
            case 9:
            case 11:
                sMsgState = "Download paused because wifi is unavailable";
                break;
            case 12:
                sMsgState = "Download paused because you are roaming";
                break;
            case 13:
                sMsgState = "Download paused. Test a website in browser";
                break;
            case 14:
                sMsgState = "Download paused because the external storage is unavailable";
                break;
            case 15:
                sMsgState = "Download failed because you may not have purchased this app";
                break;
            case 16:
                sMsgState = "Download failed because the resources could not be found";
                break;
            case 17:
                sMsgState = "Download failed because the external storage is full";
                break;
            case 18:
                sMsgState = "Download cancelled";
                break;
            default:
                break;
        }

        return sMsgState;
    }

}
