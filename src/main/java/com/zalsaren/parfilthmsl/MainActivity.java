/*
 * Hosts the native game as a NativeActivity and gives the rest of the program a set of static
 * platform helpers. The native libraries load first, in the class initializer. After that,
 * onCreate stores the one live instance and runs startup: permissions, the splash dialog, the
 * free-space check and the cutout listener. Nearly every static helper reaches Android through
 * getInstance(), so none of them may run before onCreate has stored that instance. Results flow
 * back out in three ways: Callback.SendMessage for dialog presses and memory warnings, the
 * IListener list for stop and activity-result events, and values polled through getters such as
 * CaptureIntentUri and getDisplayInsets. Shared state lives in static fields: the instance, the
 * splash dialog, the insets JSON, the cached UDID, the loading indicator, the wake lock and the
 * requested orientation.
 */
package com.zalsaren.parfilthmsl;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.NativeActivity;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.Signature;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.PowerManager;
import android.os.StatFs;
import android.provider.Settings;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.DisplayCutout;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowManager;

import androidx.annotation.NonNull;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

import com.google.android.gms.tasks.Task;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.firebase.crashlytics.FirebaseCrashlytics;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONObject;

public class MainActivity extends NativeActivity implements AlertDialogBuilder.IClickHandler {
    static
    {
        try {
            // The "bass" library is optional: a missing library is caught and only logged, and
            // startup goes on without it.
            System.loadLibrary("bass");
        } catch (Exception | UnsatisfiedLinkError e) {
            NELog.d("NeActivity","Trying load bass library ");
        }

            // Unlike "bass", this load is not guarded, so if "pf4" cannot be found the
            // UnsatisfiedLinkError escapes the initializer and the class cannot be used at all.
            System.loadLibrary("pf4");
    }

    /**
     * Request code for the storage and media permission requests made by
     * checkExternalStoragePermission; onRequestPermissionsResult handles only this code.
     */
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;

    private static final String TAG = "NE-ACT";
    private static final String PREFS_NAME = "F2PPreferences";
    /**
     * Filled in onCreate, so copyToClipboard throws NullPointerException if it is called before
     * the activity has been created.
     */
    private static ClipboardManager clipboard;

    /**
     * Set true in onPause and false in onResume; it is public so other code can poll whether the
     * activity is in the background.
     */
    public static boolean isPaused = false;
    /**
     * Created lazily on the first sleepLock call and then reused for every later acquire and
     * release.
     */
    private static PowerManager.WakeLock wakeLock = null;
    /**
     * Set in onCreate. It stays non-null afterwards, which lets a second onCreate in the same
     * process detect the earlier instance and restart the process.
     */
    private static MainActivity instance = null;
    private static Dialog m_Splash = null;
    /**
     * Stays null until the insets listener sees a display cutout in short-edges mode;
     * getDisplayInsets returns null until then.
     */
    private static JSONObject m_DisplayInsets = null;
    /**
     * In-memory cache of the UDID. It is filled by setUDID, and getUDID reads it before falling
     * back to preferences.
     */
    private static String SerialID = "";
    private static Progressor progressor = null;

    private static boolean bFlagNoSleepAndroid = false;

    /**
     * Orientation last requested through setScreenOrientation, as a Configuration value; -1 means
     * none, which turns off the mismatch check in onConfigurationChanged.
     */
    private static int m_sysNeedOrientation = -1;

    public static MainActivity getInstance() {
        return instance;
    }

    /**
     * Picks the most useful text for an exception: its message, or else the cause's toString, or
     * else the literal "failed" when both are null or empty.
     */
    public static String GetMessage(Exception e)
    {
        String error = e.getMessage();
        if (error == null || error.isEmpty())
        {
            if (e.getCause() != null)
            {
                error = e.getCause().toString();
                if (error != null && !error.isEmpty())
                {
                    return error;
                }
            }
            error = "failed";
        }
        return error;
    }

    /**
     * Logs an error line of the form "name: message" under the given tag, using GetMessage so the
     * text is never empty.
     */
    public static void Catch(String origin, String name, Exception e)
    {
        NELog.e(origin, name + ": " + GetMessage(e));
    }

    private static void Catch(String name, Exception e)
    {
        Catch(TAG, name, e);
    }

    /**
     * Accepts values stored either as strings or as ints: a string entry wins and is parsed,
     * otherwise the typed int is read with default 0. A non-numeric string throws
     * NumberFormatException to the caller.
     */
    public static int GetInt(Bundle b, String key) {
        if (b == null) {
            return 0;
        }
        String value = b.getString(key);
        if (value == null) {
            return b.getInt(key, 0);
        }
        return Integer.parseInt(value);
    }

    /**
     * Same lookup order as GetInt for long values: a string entry is parsed, otherwise the typed
     * long is read, defaulting to 0.
     */
    public static long GetLong(Bundle b, String key) {
        if (b == null) {
            return 0;
        }
        String value = b.getString(key);
        if (value == null) {
            return b.getLong(key, 0);
        }
        return Long.parseLong(value);
    }

    /**
     * Same lookup order as GetInt for floats, defaulting to 0.0f when the bundle is null or the
     * key is absent.
     */
    public static float GetFloat(Bundle b, String key) {
        if (b == null) {
            return 0.0f;
        }
        String value = b.getString(key);
        if (value == null) {
            return b.getFloat(key, 0.0f);
        }
        return Float.parseFloat(value);
    }

    /**
     * Never returns null: a missing bundle or key gives "". A value stored under a non-string type
     * also gives "".
     */
    public static String GetString(Bundle b, String key) {
        if (b == null) {
            return "";
        }
        String value = b.getString(key);
        if (value == null) {
            return "";
        }
        return value;
    }

    /**
     * String values "0" and "1" map to false and true. Any other string goes to
     * Boolean.parseBoolean, so only "true" in any letter case gives true and "yes" gives false.
     * Without a string entry the typed boolean is read, defaulting to false.
     */
    public static boolean GetBoolean(Bundle b, String key) {
        if (b == null) {
            return false;
        }
        String value = b.getString(key);
        if (value == null) {
            return b.getBoolean(key, false);
        }
        if (value.equals("0")) {
            return false;
        }
        if (value.equals("1")) {
            return true;
        }
        return Boolean.parseBoolean(value);
    }

    /**
     * Gathers the app's install and storage paths into string entries; returns null when no
     * instance exists yet.
     */
    public static Bundle getAppInfo() {
        if (getInstance() != null) {
            Bundle bundle = new Bundle();
            bundle.putString("sourceDir", getInstance().getApplicationInfo().sourceDir);
            bundle.putString("externalStorageDirectory", Environment.getExternalStorageDirectory().toString());
            bundle.putString("filesDir", getInstance().getFilesDir().toString());
            bundle.putString("dataDir", getInstance().getApplicationInfo().dataDir);
            bundle.putString("nativeLibraryDir", getInstance().getApplicationInfo().nativeLibraryDir);
            bundle.putString("publicSourceDir", getInstance().getApplicationInfo().publicSourceDir);
            return bundle;
        }
        return null;
    }

    /**
     * Avoids repeating the maker's name: with manufacturer "ABC", model "ABC X1" is returned as
     * is, while model "X1" becomes "ABC X1". The check is a case-sensitive prefix match.
     */
    public static String getDeviceModel()
    {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer))
        {
            return model;
        }
        else
        {
            return manufacturer + " " + model;
        }
    }


    /**
     * Logs a Base64 SHA-1 digest of each signing certificate of this package; any failure is only
     * logged.
     */
    private void printKeyHash()
    {
        try
        {
            String pkg = "com.zalsaren.parfilthmsl";
            int flag = PackageManager.GET_SIGNATURES;
            PackageManager manager = getPackageManager();
            PackageInfo info = manager.getPackageInfo(pkg, flag);
            Signature[] signatures = info.signatures;
            for (Signature sig : signatures)
            {
                MessageDigest md = MessageDigest.getInstance("SHA");
                md.update(sig.toByteArray());
                String hash = Base64.encodeToString(md.digest(), Base64.DEFAULT);
                NELog.i(TAG, "KeyHash: " + hash);
            }
        }
        catch (Exception e)
        {
            Catch("KeyHash:", e);
        }
    }
    /**
     * The dialog is built on the calling thread but shown on the UI thread. It is stored in
     * m_Splash so that trySplashHide, called from the timer and from onDestroy, can dismiss it.
     */
    void showSplash()
    {
        m_Splash = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
        Dialog splash = m_Splash;
        splash.requestWindowFeature(Window.FEATURE_NO_TITLE);
        splash.setContentView(R.layout.main_layout);
        runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                NELog.d(TAG, "splashShow");
                m_Splash.show();
            }
        });

    }

    /**
     * Registered listeners are notified in list order from onStop and onActivityResult; the list
     * is public so other code adds to it directly.
     */
    public ArrayList<IListener> mListeners = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // A non-null instance means an activity already ran in this process; restart schedules a
        // fresh launch and ends the process, so nothing below runs in that case.
        if (instance != null) {
            restart();
        }
        instance = this;

        // Cached once here for copyToClipboard, which is static and has no context of its own.
        clipboard = (ClipboardManager)getSystemService(CLIPBOARD_SERVICE);

        hideNavigation();

        // Startup order: the permission request and the splash come before tryInitSDK, because
        // tryInitSDK's timer hides that same splash. The parent onCreate runs last, after all of
        // these.
        checkPermissions();
        showSplash();
        tryInitSDK();
        requestDisplayInsets();

        checkIntent(getIntent());

        super.onCreate(savedInstanceState);
    }

    /**
     * Keeps only intents that carry a data URI; an intent without one leaves any URI stored
     * earlier in place.
     */
    private void checkIntent(Intent intent)
    {
        if (intent == null) return;
        if (intent.getData() == null) return;

        mIntentUri = intent.getData().toString();

        NELog.d(TAG, "intent uri is '" + mIntentUri + "'");
    }

    String mIntentUri = "";

    /**
     * One-shot read: returns the stored URI and clears it, so a second call returns "" until a new
     * intent arrives. It dereferences instance, so it must not be called before onCreate.
     */
    public static String CaptureIntentUri()
    {
        String ret = instance.mIntentUri;
        instance.mIntentUri = "";
        return ret;
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        // Relaunches delivered to this running activity go through the same URI capture as the
        // first intent.
        checkIntent(intent);
    }

    void requestDisplayInsets()
    {
        // Cutout data exists only from API 28 (P), so on older systems m_DisplayInsets stays null.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.P)
        {
            return;
        }

        View decor = MainActivity.getInstance().getWindow().getDecorView();
        // The listener first lets the view apply the insets as usual and returns that result
        // unchanged. It only records the cutout's safe insets, together with the current
        // orientation, when the window uses short-edges cutout mode. It runs again on each inset
        // pass, so the JSON reflects the latest pass.
        decor.setOnApplyWindowInsetsListener(new View.OnApplyWindowInsetsListener() {
            @Override
            public WindowInsets onApplyWindowInsets(@NonNull View v, WindowInsets insets) {
                WindowInsets applied = v.onApplyWindowInsets(insets);
                if (MainActivity.getInstance().getWindow().getAttributes().layoutInDisplayCutoutMode == WindowManager.LayoutParams.LAYOUT_IN_DISPLAY_CUTOUT_MODE_SHORT_EDGES)
                {
                    DisplayCutout cutout = MainActivity.getInstance().getWindow().getDecorView().getRootWindowInsets().getDisplayCutout();
                    if (cutout != null)
                    {
                        try
                        {
                            m_DisplayInsets = new JSONObject();
                            m_DisplayInsets.put("orientation", _SysOrientationToString(getSysScreenOrientation()));
                            m_DisplayInsets.put("left", cutout.getSafeInsetLeft());
                            m_DisplayInsets.put("right", cutout.getSafeInsetRight());
                            m_DisplayInsets.put("top", cutout.getSafeInsetTop());
                            m_DisplayInsets.put("bottom", cutout.getSafeInsetBottom());
                        }
                        catch (Exception e)
                        {
                            Catch("onApplyWindowInsets", e);
                        }
                    }
                }
                return applied;
            }
        });
        // Asks for an inset pass right away, so the listener fills m_DisplayInsets without waiting
        // for a layout change.
        ViewCompat.requestApplyInsets(decor);
    }

    /**
     * Returns a JSON string with orientation, left, right, top and bottom, or null when no cutout
     * has been recorded.
     */
    public static String getDisplayInsets()
    {
        return m_DisplayInsets==null ? null : m_DisplayInsets.toString();
    }

    @Override
    protected void onDestroy() {
        // Dismisses the splash if it is still showing, so the dialog does not outlive the activity
        // window.
        splashHide();
        super.onDestroy();
    }

    /**
     * On API 33 (TIRAMISU) and up, the single named media permission is checked; below that, both
     * legacy storage permissions are checked. When anything is missing the callback is stored and
     * a request is made; the callback then runs only from onRequestPermissionsResult, after a
     * grant. When everything is already granted the callback runs at once on the calling thread.
     */
    void checkExternalStoragePermission(String PermissionString, Runnable callback)
    {
        int sdkInt = Build.VERSION.SDK_INT;

        NELog.d(TAG, "checkExternalStoragePermission; sdkInt = " + sdkInt);
        if (sdkInt >= Build.VERSION_CODES.TIRAMISU)
        {
            if (ContextCompat.checkSelfPermission(getInstance(), PermissionString) != PackageManager.PERMISSION_GRANTED)
            {
                NELog.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
                // Only one pending callback is kept, so a second request made before the first
                // answer replaces the first callback.
                mPermissionCallback = callback;
                ActivityCompat.requestPermissions(getInstance(), new String[]{PermissionString}, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        else
        {
            if (ContextCompat.checkSelfPermission(getInstance(), "android.permission.READ_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(getInstance(), "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
            {
                NELog.d(TAG, "!= PackageManager.PERMISSION_GRANTED");
                mPermissionCallback = callback;
                ActivityCompat.requestPermissions(getInstance(), new String[]
                        {
                                "android.permission.READ_EXTERNAL_STORAGE","android.permission.WRITE_EXTERNAL_STORAGE"
                        }, MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE);
                return;
            }
        }
        NELog.d(TAG, "= PackageManager.PERMISSION_GRANTED");

        if (callback != null)
        {
            callback.run();
        }
    }

    /**
     * Callback waiting on the current storage permission request; it is run only from the grant
     * branch of onRequestPermissionsResult.
     */
    Runnable mPermissionCallback = null;

    @Override
    protected void onStart() {
        String packageName = getPackageName();
        int sdkInt = Build.VERSION.SDK_INT;
        NELog.d(TAG, "onStart packageName = " + packageName + "; sdkInt = " + sdkInt);

        // getUDID may generate and persist the identifier here when no identifier has been stored
        // yet, so the crash reports carry the same id as the rest of the app.
        FirebaseCrashlytics.getInstance().setUserId(getUDID());

        super.onStart();
    }

    /**
     * Looks up a string resource by its name at runtime. Unknown names give an identifier of 0,
     * and then "" is returned instead of throwing.
     */
    public static String getStringResourceByName(String aString)
    {
        MainActivity inst = MainActivity.getInstance();
        int resourceId = inst.getResources().getIdentifier(aString, "string", inst.getPackageName());
        if (resourceId > 0)
        {
            String lValue = inst.getString(resourceId);
            if (lValue != null)
                return lValue;
        }
        return "";
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
    {
        Log.i(TAG, "onRequestPermissionsResult: requestCode = " + requestCode);
        switch (requestCode) {
            // Requests made with other codes, such as code 0 from checkPermissions, fall through
            // this switch without any action.
            case MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE: {
                NELog.i(TAG, "onRequestPermissionsResult: grantResults.length = " + grantResults.length);
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0) {
                    NELog.i(TAG, "onRequestPermissionsResult: grantResults[0] = " + grantResults[0]);
                    // Only the first result is checked. On the pre-33 path, which asks for two
                    // permissions, that is the read permission.
                    if (grantResults[0] == PackageManager.PERMISSION_GRANTED)
                    {
                        runOnUiThread(new Runnable()
                        {
                            @Override
                            public void run()
                            {
                                // Brings this activity back to the front before running the stored
                                // callback, which may then write to shared storage.
                                Intent intent = new Intent(MainActivity.this, MainActivity.class);
                                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                                MainActivity.this.startActivityIfNeeded(intent, 0);

                                if (MainActivity.this.mPermissionCallback != null)
                                {
                                    MainActivity.this.mPermissionCallback.run();
                                }
                            }
                        });
                    }
                    else
                    {
                        NELog.d(TAG, "onRequestPermissionsResult: call AlertDialogBuilder.showFailedDialog");

                        // The final argument differs by case: 1 when a rationale may still be
                        // shown, 0 when the user chose not to be asked again. execute below opens
                        // the app settings only for code 0.
                        if(shouldShowRequestPermissionRationale(permissions[0]))
                        {
                            AlertDialogBuilder.showFailedDialog(getInstance(), getInstance().getStringResourceByName("permlab_denied_extStorage"), getInstance().getStringResourceByName("permdesc_denied_extStorage"), "OK", getInstance(), 1);
                        }
                        else
                        {
                            AlertDialogBuilder.showFailedDialog(getInstance(), getInstance().getStringResourceByName("permlab_denied_extStorage"), getInstance().getStringResourceByName("permdesc_denied_extStorage_no_rationale"), "OK", getInstance(), 0);
                        }
                    }
                }
            }
        }
    }

    @Override
    protected void onStop()
    {
        NELog.d(TAG, "onStop");
        super.onStop();

        // Listeners are told after the parent onStop has run.
        for (int i = 0; i < mListeners.size(); ++i)
        {
            mListeners.get(i).OnStop();
        }
        TextInput.onInputValue(false, ""); // stop input recognizer when user minimize app
    }

    @Override
    protected void onResume()
    {
        NELog.d(TAG, "onResume");
        isPaused = false;
        super.onResume();

        // A low-memory reading is only logged here; no other action follows.
        if (!hasFreeMemory())
        {
            NELog.d(TAG, "onResume: NO MEMORY !!");
        }
    }

    @Override
    protected void onPause()
    {
        NELog.d(TAG, "onPause");
        isPaused = true;

        // Sound is stopped before the parent onPause. Any exception from the parent call is logged
        // instead of being thrown, so the pause still finishes.
        NativeStopAllSounds();

        try
        {
            super.onPause();
        }
        catch (Exception e)
        {
            Catch("onPause", e);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        NELog.d(TAG, "onActivityResult requestCode:" + requestCode + " resultCode: " + resultCode);
        // Results are handed to every listener, and each listener decides whether the request code
        // is its own. The parent method is not called.
        for (int i = 0; i < mListeners.size(); ++i)
        {
            mListeners.get(i).OnActivityResult(requestCode, resultCode, data);
        }
    }


    @Override
    public void onWindowFocusChanged(boolean hasFocus)
    {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus)
        {
            // Immersive flags can be reset while the window has no focus, so they are applied
            // again each time focus returns. Local notifications are cleared then too.
            hideNavigation();
            clearLocalNotifications();
        }
        else
        {
            // Losing focus, for example to a system dialog, silences the game even when onPause is
            // not called.
            NativeStopAllSounds();
        }
    }

    @Override
    public void onTrimMemory(int level)
    {
        NELog.d(TAG, "onTrimMemory");

        if (!hasFreeMemory())
        {
            NELog.d(TAG, "NO MEMORY !!");
        }

        super.onTrimMemory(level);

        // TRIM_MEMORY_RUNNING_LOW and every higher level, including UI_HIDDEN and the background
        // levels, send both messages: first the warning event, then the clean-up command.
        if (level >= TRIM_MEMORY_RUNNING_LOW)
        {
            try
            {
                Callback.SendMessage("Event_Application_MemoryWarning", null);

                Callback.SendMessage("Command_Application_CleanResource", null);
            }
            catch (Exception e)
            {
                Catch("onTrimMemory", e);
            }
        }
    }

    public void hideNavigation()
    {
        // Hides the navigation bar and lays content out behind the system bars. IMMERSIVE_STICKY
        // lets a swipe show the bars for a moment without clearing these flags.
        int decorViewFlags = View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN;

        decorViewFlags = decorViewFlags  | View.SYSTEM_UI_FLAG_FULLSCREEN | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;

        getWindow().getDecorView().setSystemUiVisibility(decorViewFlags);
    }

    /**
     * Lets other components react to lifecycle events that this activity receives; implementations
     * are added to mListeners.
     */
    public interface IListener
    {
        void OnStop();

        void OnActivityResult(int requestCode, int resultCode, Intent data);
    }

    static native void NativeStopAllSounds();

    /**
     * Only the exact strings "1" and "true" count as set; "TRUE", "yes" and "" all give false.
     */
    public static boolean checkBuildFlag(final String buildFlag) {
        return buildFlag.equals("1") || buildFlag.equals("true");
    }

    private void checkPermissions()
    {
        List<String> permissionsToRequest = new ArrayList();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S && checkBuildFlag("false")) {
            NELog.d(TAG, "request SCHEDULE_EXACT_ALARM permission");
            permissionsToRequest.add(Manifest.permission.SCHEDULE_EXACT_ALARM);
        }
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU && checkBuildFlag("true")) {
            NELog.d(TAG, "request POST_NOTIFICATIONS permission");
            permissionsToRequest.add(Manifest.permission.POST_NOTIFICATIONS);
        }
        // If any permission in the list is denied, the whole list is requested at once with
        // request code 0 and the loop stops, so at most one system request is made.
        for (int i = 0; i < permissionsToRequest.size(); i++) {
            int permissionEnabled = ContextCompat.checkSelfPermission(this, permissionsToRequest.get(i));
            if (permissionEnabled == PackageManager.PERMISSION_DENIED) {
                String[] res = new String[permissionsToRequest.size()];
                permissionsToRequest.toArray(res);
                ActivityCompat.requestPermissions(this, res, 0);
                break;
            }
        }
    }

    private static void splashHide()
    {
        trySplashHide();
    }

    /**
     * Safe to call more than once: after a dismiss, isShowing is false and later calls do nothing.
     */
    private static void trySplashHide()
    {
        Dialog splash = m_Splash;
        if (splash != null && splash.isShowing())
        {
            NELog.d(TAG, "splashHide");
            m_Splash.dismiss();
        }
    }

    private void tryInitSDK()
    {
        NELog.d(TAG, "tryInitSDK");

        if (!hasFreeMemory())
        {
            NELog.d(TAG, "NO MEMORY !!");
        }

        // Below 200 MB of free internal space the alert is shown and the splash timer is not
        // started, so the splash stays up until the user retries and enough space is found.
        if (getFreeSpace() < 200)
        {
            showFreeSpaceAlert();
            return;
        }

        // The Handler is bound to the calling thread's looper, which is the main thread when this
        // is called from onCreate or from the alert button. The splash is hidden 3 seconds later.
        new Handler().postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                NELog.i(TAG, "try splashHide by timer");
                trySplashHide();
            }
        }, 3000);
    }


    /**
     * The alert cannot be cancelled, so its only way out is the button. The button calls
     * tryInitSDK again, which either shows this alert again or starts the splash timer.
     */
    private void showFreeSpaceAlert()
    {
        NELog.d(TAG, "showFreeSpaceAlert");

        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                String title = MainActivity.this.getString(R.string.free_space_title);
                String message = MainActivity.this.getString(R.string.free_space_message);
                String button = MainActivity.this.getString(R.string.free_space_button);
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());
                alertDialogBuilder.setTitle(title);
                alertDialogBuilder.setMessage(message);
                alertDialogBuilder.setNegativeButton(button, new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int id)
                    {
                        NELog.d(TAG, "showFreeSpaceAlert: try re-init");
                        MainActivity.this.tryInitSDK();
                    }
                });
                alertDialogBuilder.setCancelable(false);
                AlertDialog alertDialog = alertDialogBuilder.create();
                alertDialog.show();
            }
        });
    }

    /**
     * Schedules this activity to launch again 100 ms from now through AlarmManager, then ends the
     * process with status 1, so the new launch starts from a fresh process and fresh static
     * fields.
     */
    private void restart()
    {
        Intent intent = new Intent(getInstance().getApplicationContext(), MainActivity.class);
        PendingIntent pendingIntent = PendingIntent.getActivity(getInstance().getApplicationContext(), 31337, intent, PendingIntent.FLAG_CANCEL_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager mgr = (AlarmManager) getInstance().getApplicationContext().getSystemService(Context.ALARM_SERVICE);
        mgr.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pendingIntent);
        System.exit(1);
    }

    /**
     * Both notification helpers go through the application context, so they use the instance only
     * to reach it.
     */
    static void clearLocalNotifications()
    {
        Context aContext = getInstance().getApplicationContext();
        LocalNotificationsService.clearLocalNotifications(aContext);
    }
    static void updateLocalNotification(Bundle aData)
    {
        Context aContext = getInstance().getApplicationContext();
        LocalNotificationsService.setLocalNotification(aContext, aData);
    }

    static void requestTextInput(Bundle aVariables)
    {
        TextInput.requestTextInput(aVariables);
    }

    /**
     * Any exception, including a missing handler for the URI, is logged and not thrown.
     */
    public static void openURL(String aUrl)
    {
        try
        {
            NELog.d(TAG, "openURL " + aUrl);
            Intent lIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(aUrl));
            getInstance().startActivity(lIntent);
        }
        catch (Exception e)
        {
            Catch("openURL", e);
        }
    }

    /**
     * If the named activity class is not present, Class.forName throws ClassNotFoundException,
     * which is caught and gives false. True means only that the start was requested.
     */
    public static boolean launchUnity()
    {
        NELog.d(TAG, "---------------------- launchUnity -------------------------");
        try
        {
            Class<?> activityClass = Class.forName("com.unity3d.player.UnityPlayerActivity");
            if (activityClass != null)
            {
                Intent intent = new Intent(getInstance(), activityClass);
                intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
                getInstance().startActivityIfNeeded(intent, 0);
                return true;
            }
            else
            {
                NELog.e(TAG, "no com.unity3d.player.UnityPlayerActivity class!");
            }
        }
        catch (Exception e)
        {
            Catch("launchUnity", e);
        }
        return false;
    }

    /**
     * Falls back to the URL only when launching the email chooser throws; if the chooser opens and
     * the user backs out, nothing else happens.
     */
    public static void showSupport(String aUrl, String aEmail)
    {
        if (!sendEmail(aEmail, "", ""))
        {
            openURL(aUrl);
        }
    }


    /**
     * The prompt is shown on every call until the user presses OK, which stores 1 under the flag
     * key so it is never shown again. "Later" or cancelling stores nothing, so the next call shows
     * the prompt again.
     */
    public static void tryRegisterPushNotifications(final String uiMessage) {
        NELog.d(TAG, "tryRegisterPushNotifications " + uiMessage);

        SharedPreferences prefs = getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        int prefsValue = prefs.getInt("isPlayhavenPushNotificationsRegistered", 0);
        NELog.d(TAG, "tryRegisterPushNotifications prefsValue=" + prefsValue);

        if (prefsValue != 1)
        {
            MainActivity.getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(MainActivity.getInstance());

                    alertDialogBuilder.setTitle("");
                    alertDialogBuilder.setMessage(uiMessage);
                    alertDialogBuilder.setPositiveButton("OK",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            NELog.d(TAG, "tryRegisterPushNotifications OK");
                            {
                                SharedPreferences prefs = MainActivity.getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putInt("isPlayhavenPushNotificationsRegistered", 1);
                                editor.apply();
                            }
                        }
                    });
                    alertDialogBuilder.setNegativeButton("Later",new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog,int id) {
                            NELog.d(TAG, "tryRegisterPushNotifications Later");
                        }
                    });

                    alertDialogBuilder.setCancelable(true);

                    AlertDialog alertDialog = alertDialogBuilder.create();
                    alertDialog.show();
                }
            });
        }
    }

    /**
     * Returns the default locale's language code, such as "fr". "en" is kept only when the system
     * reports no available locales or an exception is thrown.
     */
    public static String getLang()
    {
        String retValue = "en";
        NELog.d(TAG, "getLang");
        try
        {
            if(Locale.getAvailableLocales().length > 0)
            {
                Locale currentLocale = Locale.getDefault();
                retValue = currentLocale.getLanguage();
            }
        }
        catch(Exception e)
        {
            Catch("getLang", e);
        }
        return retValue;
    }

    static String getPlatform() {
        return "google";
    }

    public static boolean isGameCanStart()
    {
        return true;
    }
    public static void onGameStart()
    {

    }
    /**
     * An empty value removes the key instead of storing "". apply writes to disk in the
     * background, though the new value is readable in memory at once.
     */
    public static void savePreferences(String key, String aValue)
    {
        SharedPreferences preferences = getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        SharedPreferences.Editor editor = preferences.edit();
        if (aValue.isEmpty())
        {
            editor.remove(key);
        }
        else
        {
            editor.putString(key, aValue);
        }
        editor.apply();
    }

    /**
     * Returns "" for keys that are missing, so callers cannot tell a missing key from one removed
     * by savePreferences.
     */
    public static String readPreferences(String key)
    {
        SharedPreferences prefs = getInstance().getApplicationContext().getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String retval = prefs.getString(key, "");
        if (retval == null) retval = "";
        return retval;
    }

    /**
     * Returns true once the chooser has been started, whether or not the user sends anything. It
     * returns false only if building or starting the intent throws.
     */
    static boolean sendEmail(String aTo, String aSubject, String aText)
    {
        try
        {
            NELog.d(TAG, "sendEmail " + aTo);
            Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts( "mailto", aTo, null));
            emailIntent.putExtra(Intent.EXTRA_SUBJECT, aSubject);
            emailIntent.putExtra(Intent.EXTRA_TEXT, aText);
            getInstance().startActivity(Intent.createChooser(emailIntent, "Write to support"));
            return true;
        }
        catch (Exception e)
        {
            Catch("sendEmail", e);
            return false;
        }
    }
    public static void minimizeActivity()
    {
        getInstance().moveTaskToBack(true);
    }

    /**
     * Masks the size bits out of screenLayout. A size class outside the four known values,
     * including undefined, gives "undefined".
     */
    public static String getParadigm()
    {
        NELog.d(TAG, "getParadigm");
        String paradigm = "undefined";

        int layout = getInstance().getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
        switch (layout)
        {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                paradigm = "small";
                break;
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                paradigm = "normal";
                break;
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                paradigm = "large";
                break;
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                paradigm = "xlarge";
                break;
            default:
                break;
        }
        return paradigm;
    }

    /**
     * Both factors are widened to long before they are multiplied, so large disks do not overflow
     * int. For example, 4096-byte blocks × 51200 free blocks = 209715200 bytes, which is 200 MB,
     * so tryInitSDK would not alert.
     */
    public static int getFreeSpace()
    {
        StatFs stat = new StatFs(Environment.getDataDirectory().getPath());
        long bytesAvailable = (long) stat.getBlockSize() * (long) stat.getAvailableBlocks();
        long megAvailable = bytesAvailable / 1048576;
        return Long.valueOf(megAvailable).intValue();
    }

    /**
     * The division is done in long arithmetic before the value becomes a double, so fractions are
     * dropped. For example, 150.9 MB free reads as 150 and gives true, while exactly 100 gives
     * false.
     */
    public static boolean hasFreeMemory()
    {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager am = (ActivityManager) MainActivity.getInstance().getSystemService(Activity.ACTIVITY_SERVICE);
        am.getMemoryInfo(mi);

        double availableMegs = mi.availMem / 1048576L;
        NELog.d(TAG, "availableMegs = " + availableMegs);
        return availableMegs > 100;
    }

    private static void startStoreActivityForUrl(String url)
    {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse(String.format("%s?id=%s", url, getInstance().getApplicationContext().getPackageName())));
        market.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY | Intent.FLAG_ACTIVITY_MULTIPLE_TASK | Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        getInstance().startActivity(market);
    }
    public static void openAppStore()
    {
        NELog.d(TAG, "openAppStore");
        // The market: scheme needs a store app to handle it; when none exists,
        // ActivityNotFoundException is caught and the web URL is opened instead.
        try {
            startStoreActivityForUrl("market://details");
        } catch (ActivityNotFoundException anfe) {
            startStoreActivityForUrl("https://play.google.com/store/apps/details");
        }
    }
    /**
     * requestReviewFlow is asynchronous. On success it launches the in-app review flow and times
     * how long the flow takes; a failed request goes straight to the store page. The value
     * argument is not read.
     */
    public static void rateGame(int value)
    {
        NELog.d(TAG, "[ rateGame ] requestReviewFlow");

        final ReviewManager manager = ReviewManagerFactory.create(getInstance());

        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener((task) -> {
            if (task.isSuccessful()) {
                // We can get the ReviewInfo object
                final ReviewInfo reviewInfo = task.getResult();

                NELog.d(TAG, "[ rateGame ] launchReviewFlow " + reviewInfo.toString());

                Calendar c = Calendar.getInstance();
                final long timeFrom = c.getTimeInMillis();

                Task<Void> flow = manager.launchReviewFlow(MainActivity.getInstance(), reviewInfo);
                flow.addOnCompleteListener(task2 -> {
                    // The elapsed milliseconds are logged divided by 1000 with integer division,
                    // so 850 ms logs as "0s".
                    long diff = Calendar.getInstance().getTimeInMillis() - timeFrom;
                    NELog.d(TAG, "[ rateGame ] flow completed. " + (diff/1000) + "s");
                    // A flow that completes almost instantly means no review dialog was shown
                    if (diff < 100)
                    {
                        NELog.d(TAG, "[ rateGame ] ReviewManager timeout failed");
                        openAppStore();
                    }
                });
            }
            else
            {
                NELog.d(TAG, "[ rateGame ] ReviewManager failed");
                openAppStore();
            }
        });
    }

    /**
     * Sets plain text with the label "text" as the primary clip, replacing whatever was on the
     * clipboard.
     */
    public static void copyToClipboard(String aMessage)
    {
        ClipData clip = ClipData.newPlainText("text", aMessage);
        clipboard.setPrimaryClip(clip);
    }

    public static void goHome()
    {
        try
        {
            // Starts the launcher in a new task, which sends the app to the background in the same
            // way as pressing the home button.
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getInstance().startActivity(intent);
        }
        catch (Exception e)
        {
            Catch("goHome", e);
        }
    }
    /**
     * The lock keeps the screen on, dimmed, without a timeout. Wake locks count references by
     * default, so each acquire needs its own release. A release with nothing held throws, and that
     * exception is caught and logged here.
     */
    public void sleepLockNonStatic(boolean flag)
    {
        try
        {
            if (wakeLock == null)
            {
                PowerManager pm = (PowerManager) getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "NE_Wake_Lock");
            }

            if (flag)
            {
                wakeLock.acquire();
            }
            else
            {
                wakeLock.release();
            }
        }
        catch (Exception e)
        {
            Catch("sleepLock", e);
        }
    }
    public static void sleepLock(boolean flag)
    {
        getInstance().sleepLockNonStatic(flag);
    }

    /**
     * Passes the pressed button to the event system as {"index": n}, where n is 0 for the positive
     * button, 1 for the negative and 2 for the neutral.
     */
    private static void OnDialogButtonClick(int ButtonIndex)
    {
        try
        {
            JSONObject message = new JSONObject();
            message.put("index", ButtonIndex);
            Callback.SendMessage("Event_Button_Pressed", message);
        }
        catch (Exception e)
        {
            Catch("OnDialogButtonClick", e);
        }
    }

    /**
     * The try only covers posting the work to the UI thread. Exceptions inside the runnable, such
     * as a null button name, are not caught here.
     */
    public static void showSystemMessage(final String title, final String body, final String buttonName1, final String buttonName2, final String buttonName3)
    {
        try
        {
            NELog.d(TAG, "showSystemMessage: " + title + ": " + body);

            getInstance().runOnUiThread(new Runnable()
            {
                @Override
                public void run()
                {
                    AlertDialog alert = new AlertDialog.Builder(getInstance()).create();
                    alert.setTitle(title);
                    alert.setMessage(body);

                    // An empty name leaves that button out, so an alert with three empty names has
                    // no buttons.
                    if (!buttonName1.isEmpty())
                    {
                        alert.setButton(alert.BUTTON_POSITIVE, buttonName1, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                OnDialogButtonClick(0);
                            }
                        });
                    }
                    if (!buttonName2.isEmpty())
                    {
                        alert.setButton(alert.BUTTON_NEGATIVE, buttonName2, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                OnDialogButtonClick(1);
                            }
                        });
                    }
                    if (!buttonName3.isEmpty())
                    {
                        alert.setButton(alert.BUTTON_NEUTRAL, buttonName3, new DialogInterface.OnClickListener()
                        {
                            public void onClick(DialogInterface dialog, int which)
                            {
                                OnDialogButtonClick(2);
                            }
                        });
                    }
                    alert.show();
                }
            });
        }
        catch (Exception e)
        {
            Catch("showSystemMessage", e);
        }
    }

    /**
     * A null id is stored as "", and savePreferences then removes the key. In that case both the
     * cache and the stored value end up empty.
     */
    public static void setUDID(String aUDID)
    {
        if (aUDID == null)
            aUDID = "";
        savePreferences("UDID", aUDID);
        SerialID = aUDID;
    }

    /**
     * Lookup order: the in-memory cache, then the stored preference, then a new value. A new value
     * is the SHA-1 of ANDROID_ID plus the suffix, or of a random UUID when ANDROID_ID is not
     * available. Each new value is saved through setUDID, so later calls and later launches get
     * the same id.
     */
    public static String getUDID()
    {
        String suffix = "EGUDID";

        String udid = SerialID;
        if (udid.isEmpty())
        {
            udid = readPreferences("UDID");
            if (udid.isEmpty())
            {
                String android_id = Settings.Secure.getString(getInstance().getApplicationContext().getContentResolver(), Settings.Secure.ANDROID_ID);
                if (android_id != null && !android_id.isEmpty())
                {
                    udid = StringEncodeToSHA1(android_id+suffix);
                }
                else
                {
                    udid = StringEncodeToSHA1(UUID.randomUUID().toString());
                }
                setUDID(udid);
            }
        }
        return udid;
    }

    /**
     * Returns the 20-byte SHA-1 digest as 40 lowercase hex characters. Formatter adds 256 to
     * negative bytes under %x, so each byte gives exactly two characters. A null input, or a
     * failure, gives "".
     */
    private static String StringEncodeToSHA1(String str)
    {
        if(str != null)
        {
            try {
                MessageDigest md = MessageDigest.getInstance("SHA1");
                byte[] digest = str.getBytes("UTF-8");
                md.update(digest, 0, digest.length);
                digest = md.digest();
                return String.format("%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x%02x", digest[0], digest[1], digest[2], digest[3], digest[4], digest[5], digest[6], digest[7], digest[8], digest[9], digest[10], digest[11], digest[12], digest[13], digest[14], digest[15], digest[16], digest[17], digest[18], digest[19]);
            }
            catch (Exception e)
            {
                Catch("StringEncodeToSHA1", e);
                return "";
            }
        }
        else return "";
    }

    /**
     * Falls back to 1.0, the mdpi scale, when no instance exists yet.
     */
    public static float getScreenDensity()
    {
        float density = 1.0f;
        MainActivity inst = MainActivity.getInstance();
        if (null != inst) {
            DisplayMetrics dm = inst.getResources().getDisplayMetrics();
            density = dm.density;
        }
        return density;
    }

    /**
     * The indicator is created lazily, only on a show request; a hide request before anything was
     * shown does nothing. The same instance is reused for every later show and hide.
     */
    public static void showLoading(final boolean show)
    {
        getInstance().runOnUiThread(new Runnable()
        {
            @Override
            public void run() {
                if (progressor == null)
                {
                    if (show)
                    {
                        progressor = new Progressor(getInstance(), "MainActivity", Progressor.PROGRESS_DIALOG);
                    }
                    else
                    {
                        return;
                    }
                }
                if (show)
                {
                    progressor.showLoading();
                }
                else
                {
                    progressor.hideLoading();
                }
            }
        });
    }

    /**
     * Works out the physical size from pixels and dpi on each axis. For example, 1080×1920 px at
     * 480 dpi gives 2.25 in by 4 in and a diagonal of about 4.59 in.
     */
    public static float getScreenDiagonalInches()
    {
        DisplayMetrics dm = new DisplayMetrics();
        getInstance().getWindowManager().getDefaultDisplay().getMetrics(dm);
        float x = dm.heightPixels / dm.ydpi;
        float y = dm.widthPixels / dm.xdpi;
        return (float) Math.sqrt(x * x + y * y);
    }

    /**
     * Repeated calls with the same flag do nothing, because the static flag holds the last value
     * applied. A change is applied on the UI thread.
     */
    public static void noSleep(final boolean flag)
    {
        NELog.d(TAG, "noSleep flag = " + flag + " bFlagNoSleepAndroid:" + bFlagNoSleepAndroid);
        if (flag != bFlagNoSleepAndroid)
        {
            bFlagNoSleepAndroid = flag;
            getInstance().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (flag)
                    {
                        getInstance().getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    else
                    {
                        getInstance().getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    }
                    View view = getInstance().getWindow().getDecorView().getRootView();
                    // The content view is replaced with a freshly inflated main_layout whose
                    // keepScreenOn matches the flag.
                    view = getInstance().getLayoutInflater().inflate(R.layout.main_layout, null);
                    view.setKeepScreenOn(flag);
                    getInstance().setContentView(view);
                }
            });
        }
    }

    /**
     * Formats the version as, for example, "13 (33)": the release name, then the API level in
     * parentheses.
     */
    public static String getCurrentOSVersion()
    {
        String sdkInt = String.valueOf(Build.VERSION.SDK_INT);
        String release = Build.VERSION.RELEASE;
        return release + " (" + sdkInt + ")";
    }


    /**
     * The write runs only once the media or storage permission is held, either right away or after
     * the user grants it. The file goes into the public Pictures folder.
     */
    public static void SaveToPhotos(String sID, byte[] data)
    {
        Log.d(TAG, "SaveToPhotos sID = " + sID);
        getInstance().checkExternalStoragePermission("android.permission.READ_MEDIA_IMAGES", new Runnable()
        {
            @Override
            public void run()
            {
                try
                {
                    int lastSlash = sID.lastIndexOf('/');
                    // Keeps only the last path segment; when there is no slash, lastIndexOf gives
                    // -1 and the whole id is kept.
                    String name = sID.substring(lastSlash+1);

                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);

                    String s = path.getAbsolutePath().toString();

                    MainActivity inst = MainActivity.getInstance();

                    {
                        // Removes colons and turns spaces into underscores. For example, app_name
                        // "My Game: X" with sID "shots/pic.png" gives "My_Game_X_pic.png".
                        String app_name = inst.getStringResourceByName("app_name").replace(":", "").replace(" ", "_");
                        name = app_name+"_" + name;
                    }

                    File file = new File(s, name);

                    OutputStream fOut = new FileOutputStream(file);

                    BitmapFactory.Options options = new BitmapFactory.Options();
                    Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(data, 0, data.length), null, options);

                    // The image is always re-encoded as JPEG at quality 85, whatever the file
                    // extension in sID.
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 85, fOut);
                    fOut.flush();
                    fOut.close();

                    // The broadcast asks the media scanner to index the new file, so gallery apps
                    // can list it.
                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    inst.sendBroadcast(mediaScanIntent);
                }
                catch (Exception e)
                {
                    Catch("SaveToPhotos", e);
                }
            }
        });
    }

    /**
     * Follows the same permission-then-write path as SaveToPhotos, but with the audio permission
     * and the public Music folder. The bytes are written unchanged, and the app name is used as
     * the prefix without being cleaned.
     */
    public static void SaveToMusics(String sID, byte[] data)
    {
        Log.d(TAG, "SaveToMusics sID = " + sID);
        getInstance().checkExternalStoragePermission("android.permission.READ_MEDIA_AUDIO", new Runnable()
        {
            @Override
            public void run() {
                try {
                    int lastSlash = sID.lastIndexOf('/');
                    String name = sID.substring(lastSlash + 1);

                    File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC);

                    String s = path.getAbsolutePath().toString();

                    MainActivity inst = MainActivity.getInstance();

                    {
                        String app_name = inst.getStringResourceByName("app_name");
                        if (app_name == null) app_name = "music";

                        name = app_name + "_" + name;
                    }

                    File file = new File(s, name);

                    OutputStream fOut = new FileOutputStream(file);

                    Log.d(TAG, "SaveToMusics data.length = " + data.length);

                    fOut.write(data);

                    fOut.flush();
                    fOut.close();

                    Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
                    Uri contentUri = Uri.fromFile(file);
                    mediaScanIntent.setData(contentUri);
                    inst.sendBroadcast(mediaScanIntent);
                } catch (Exception e) {
                    Catch("SaveToMusics", e);
                }
            }
        });
    }

    /**
     * Returns the region code of the configuration's primary locale, such as "US", or "" when the
     * locale has no region.
     */
    public static String getUserCountry()
    {
        MainActivity inst = MainActivity.getInstance();
        Resources res = inst.getApplicationContext().getResources();
        Configuration conf = res.getConfiguration();
        Locale locale = conf.locale;
        String country = locale.getCountry();
        return country;
    }

    /**
     * The orientation returned always comes from the configuration, not from the display size.
     */
    private static int getSysScreenOrientation()
    {
        // orientation derived from display size is only compared with the configuration for logging
        Display screen = MainActivity.getInstance().getWindowManager().getDefaultDisplay();
        int w = screen.getWidth();
        int h = screen.getHeight();

        int sysOrientation;
        if (w == h)
        {
            sysOrientation = Configuration.ORIENTATION_SQUARE;
        }
        else if (w < h)
        {
            sysOrientation = Configuration.ORIENTATION_PORTRAIT;
        }
        else
        {
            sysOrientation = Configuration.ORIENTATION_LANDSCAPE;
        }

        int orientation = MainActivity.getInstance().getResources().getConfiguration().orientation;
        if (sysOrientation != orientation)
        {
            NELog.e(TAG, "getSysScreenOrientation problem: displayOrientation = " + _SysOrientationToString(sysOrientation) + "configOrientation = " + _SysOrientationToString(orientation));
        }

        return orientation;
    }

    /**
     * Converts to the program's numbering: 1 for landscape, 2 for portrait and 0 for anything
     * else.
     */
    public static int getScreenOrientation()
    {
        return _ToNEOrientation(getSysScreenOrientation());
    }

    /**
     * Accepts 1 for landscape or 2 for portrait and locks to that orientation with the sensor
     * choosing between its two sides. Any other value logs a failure, leaves the current request
     * unchanged and resets m_sysNeedOrientation to -1.
     */
    public static void setScreenOrientation(int orientation)
    {
        m_sysNeedOrientation = _ToSysOrientation(orientation);
        int activityInfoOrientation = _SysOrientationToActivityInfoOrientation(m_sysNeedOrientation);
        if (activityInfoOrientation == ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED)
        {
            NELog.e(TAG, "setScreenOrientation failed for orientation = " + String.valueOf(orientation));
        }
        else
        {
            NELog.i(TAG, "setScreenOrientation " + _SysOrientationToString(m_sysNeedOrientation));
            getInstance().setRequestedOrientation(activityInfoOrientation);
        }
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig)
    {
        if (newConfig != null)
        {
            // This only logs whether the new configuration matches the orientation that was asked
            // for; it never requests the orientation again.
            if (m_sysNeedOrientation != -1 && newConfig.orientation != m_sysNeedOrientation)
            {
                NELog.i(TAG, "onConfigurationChanged orientation changed from " + _SysOrientationToString(newConfig.orientation) + " to " + _SysOrientationToString(m_sysNeedOrientation));
            }
            else
            {
                NELog.i(TAG, "onConfigurationChanged orientation = " + _SysOrientationToString(newConfig.orientation) + " ( good )");
            }
        }
        else
        {
            NELog.i(TAG, "onConfigurationChanged null");
        }
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onKeyDown(int aKey, KeyEvent aEvent)
    {
        // Other keys go to NativeActivity's default handling.
        if (aKey == KeyEvent.KEYCODE_BACK)// prevent default behavior
        {
            return true;
        }
        return super.onKeyDown(aKey, aEvent);
    }

    /**
     * Handles clicks passed back from the permission-denied dialog. Only code 0 acts: it opens
     * this app's system settings page, where the user can grant the permission by hand.
     */
    @Override
    public void execute(int code)
    {
        NELog.d(TAG, "execute: reason = " + code);
        if (code == 0)
        {
            Intent intent = new Intent();
            intent.setAction(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
            Uri uri = Uri.fromParts("package", getPackageName(), null);
            intent.setData(uri);
            startActivity(intent);
        }
    }

    /**
     * Only landscape and portrait have a locked mapping; anything else gives UNSPECIFIED, which
     * setScreenOrientation treats as a failure.
     */
    private static int _SysOrientationToActivityInfoOrientation(int sysOrientation)
    {
        switch (sysOrientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE;
            case Configuration.ORIENTATION_PORTRAIT:
                return ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT;
            default:
                return ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED;
        }
    }

    private static String _SysOrientationToString(int sysOrientation)
    {
        if      (sysOrientation == Configuration.ORIENTATION_LANDSCAPE) return "landscape";
        else if (sysOrientation == Configuration.ORIENTATION_PORTRAIT ) return "portrait" ;
        else                                                            return "undefined";
    }

    /**
     * Inverse of _ToSysOrientation for the two known orientations; square and undefined both map
     * to 0.
     */
    private static int _ToNEOrientation(int sysOrientation)
    {
        switch (sysOrientation)
        {
            case Configuration.ORIENTATION_LANDSCAPE:
                return 1;
            case Configuration.ORIENTATION_PORTRAIT:
                return 2;
            default:
                break;
        }
        return 0;
    }

    /**
     * Returns -1, the same value m_sysNeedOrientation uses for "nothing requested", for any input
     * other than 1 or 2.
     */
    private static int _ToSysOrientation(int orientation)
    {
        switch (orientation)
        {
            case 1:
                return Configuration.ORIENTATION_LANDSCAPE;
            case 2:
                return Configuration.ORIENTATION_PORTRAIT;
        }
        return -1;
    }
}
