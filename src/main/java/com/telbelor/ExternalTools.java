/*
 * Exposes device, analytics and purchase actions to the game as instance methods, and each of them
 * works on the NeActivity passed at construction. Analytics calls turn numeric event codes into
 * named AppsFlyer events, and each event carries the parameter map built by getEventParam.
 * logEvents sets bPlacementStarting when it sends an event; onPlacementContentClosed clears it and
 * replays the oldest queued PlacementEvent on the UI thread, dispatching by RequestType. Purchase
 * checks defer to PurchaseController and DebugPurchase. Saved files go to public Pictures or Music
 * storage, and window changes are posted to the UI thread because they touch views.
 */
package com.telbelor;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Environment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;

import com.appsflyer.AppsFlyerLib;
import com.zalsaren.parfilthmsl.AlertDialogBuilder;
import com.zalsaren.parfilthmsl.R;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Vector;

public class ExternalTools {
	private final String TAG = "ExternalTools";

    /**
     * Set true by logEvents after a recognised event is sent, and reset by
     * onPlacementContentClosed; the other logging methods only print it.
     */
    private boolean bPlacementStarting = false;
    /**
     * Queue of deferred calls; onPlacementContentClosed takes element 0 each time, so events
     * replay in insertion order, one per close.
     */
    private Vector<PlacementEvent> placementEvents = new Vector<PlacementEvent>();
 
	/**
	 * The activity every method uses for resources, system services, starting intents and posting
	 * to the UI thread; it is set once in the constructor.
	 */
	private NeActivity sNeActivity;
	public static String EXTRA_MESSAGE = "rating";
    private static final int MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE = 198;

	public ExternalTools(NeActivity act) {
		sNeActivity = act;
	}

    /**
     * Captures a method name plus up to seven arguments in call order so the call can be replayed
     * later; the constructors differ only in how many arguments they append.
     */
    private class PlacementEvent{
        private String funcName;
        private ArrayList<Object> args;

        public PlacementEvent(String funcName) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
        }

        public PlacementEvent(String funcName, Object arg1) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
            args.add(arg1);
        }

        public PlacementEvent(String funcName, Object arg1, Object arg2) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
            args.add(arg1);
            args.add(arg2);
        }

        public PlacementEvent(String funcName, Object arg1, Object arg2, Object arg3) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
            args.add(arg1);
            args.add(arg2);
            args.add(arg3);
        }

        public PlacementEvent(String funcName, Object arg1, Object arg2, Object arg3, Object arg4) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
            args.add(arg1);
            args.add(arg2);
            args.add(arg3);
            args.add(arg4);
        }

        public PlacementEvent(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
            args.add(arg1);
            args.add(arg2);
            args.add(arg3);
            args.add(arg4);
            args.add(arg5);
        }

        public PlacementEvent(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
            args.add(arg1);
            args.add(arg2);
            args.add(arg3);
            args.add(arg4);
            args.add(arg5);
            args.add(arg6);
        }

        public PlacementEvent(String funcName, Object arg1, Object arg2, Object arg3, Object arg4, Object arg5, Object arg6, Object arg7) {
            args = new ArrayList<Object>();
            this.funcName = funcName;
            args.add(arg1);
            args.add(arg2);
            args.add(arg3);
            args.add(arg4);
            args.add(arg5);
            args.add(arg6);
            args.add(arg7);
        }

        /**
         * Returns the argument at the given position in call order; an index at or past the number
         * given to the constructor throws IndexOutOfBoundsException.
         */
        public Object get(int index){
            return args.get(index);
        }
    }

    /**
     * Clears the placement flag, then pops at most one queued event; a null entry is removed and
     * dropped without further work.
     */
    public void onPlacementContentClosed(){
        Log.i(TAG,"onPlacementContentClosed");
        bPlacementStarting = false;
        if (!placementEvents.isEmpty()){
            final PlacementEvent plEv = placementEvents.elementAt(0);
            placementEvents.remove(0);
            if(plEv == null){
                return;
            }
            Log.i(TAG,"onPlacementContentClosed plEv.funcName = "+plEv.funcName);
            // The replay runs on the UI thread; getType throws RuntimeException for a name outside
            // RequestType, and only logEvents is acted on, so other known types are dequeued with
            // no effect.
            sNeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Log.i(TAG,"onPlacementContentClosed::runOnUiThread plEv.funcName = "+plEv.funcName);
                    RequestType type = RequestType.getType(plEv.funcName);
                    switch (type){
                        case logEvents:
                            // Queued logEvents entries must carry an Integer as their first
                            // argument, or this cast throws ClassCastException.
                            logEvents((Integer)plEv.get(0));
                            break;
                    }
                }
            });
        }
    }

    public void firstLaunch(){
    }

    /**
     * Hands any URI string to whichever app handles ACTION_VIEW for it.
     */
    public  void openURL(String sURL){
        Log.d(TAG,"sURL = "+sURL);
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(sURL));
        sNeActivity.startActivity(mIntent);
    }
    /**
     * Opens a fixed privacy page in an external viewer; showTerms and showSupport below differ
     * only in the address.
     */
    public  void showPrivacy(){
        Log.d(TAG,"showPrivacy");
          Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games-studio.example/privacy-policy/"));
          sNeActivity.startActivity(mIntent);
    }
    public  void showTerms(){
        Log.d(TAG,"showTerms");
        Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games-studio.example/terms-of-use"));
        sNeActivity.startActivity(mIntent);
    }
    public  void showSupport(){
        Log.d(TAG,"showSupport");
       Intent mIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://games-studio.example/game-support/"));
       sNeActivity.startActivity(mIntent);
    }
    public  void moreGamesPress(){
        Log.d(TAG,"moreGamesPress");
    }
    public void  ratePress(){
        Log.d(TAG,"ratePress");
    }
    /**
     * True when either the store purchase flag or the debug purchase is set, so a debug purchase
     * counts as a full purchase here.
     */
    public  boolean isFullBought(){
        return PurchaseController.getInstance().isBuyWallPurchased() || isTestBought();
    }

    public  boolean isTestBought(){
        return DebugPurchase.getInstance().isBought();
    }

    /**
     * Looks a string resource up by name at run time; getIdentifier yields 0 when no such name
     * exists, and getString then throws Resources.NotFoundException.
     */
    public String getStringResourceByName(String aString)
    {
        String packageName = sNeActivity.getPackageName();
        int resId = sNeActivity.getResources().getIdentifier(aString, "string", packageName);
        return sNeActivity.getString(resId);
    }

    /**
     * When offline, shows an error dialog on the UI thread; otherwise it buys only if billing
     * initialised, and if not it shows the purchase-failed dialog. Callback.fullHideWait runs on
     * each path that does not reach buy().
     */
    public  void buyPress() {
		Log.d(TAG, "buyPress");
		if(!internetConnection()) {
			Log.d(TAG, "buyPress no internet");
			sNeActivity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					// Dialog texts come from Callback.getStringById; any exception while building
					// the dialog is logged rather than thrown out of the UI-thread runnable.
					try {
						AlertDialogBuilder.operationFailedDialog(
								sNeActivity,
								Callback.getStringById("str_inapp_purchase"),
								Callback.getStringById("str_no_internet_connection"),
								Callback.getStringById("common_cancel"));
					} catch (Exception e) {
						Log.e(TAG, "no_internet_connection:" + ((e.getMessage() == null) ? "no_internet_connection failed!" : e.getMessage()));
					}
				}
			});
			Callback.fullHideWait();
		}else {
			Log.d(TAG, "getAppstoreName:"+PurchaseController.getStoreName());
			if(PurchaseController.getInstance()._billing_initialize_succeeded)
			{
				PurchaseController.getInstance().buy();
			}
			else
			{
				Log.e(TAG, "_billing_initialize_succeeded is false");
				PurchaseController.getInstance().purchaseFailedDialog();
				Callback.fullHideWait();
			}
		}
	}
    /**
     * Runs the debug purchase for the same SKU the real flow sells, and isTestBought then reports
     * that purchase.
     */
    public  void testBuyPress(){
		DebugPurchase.getInstance().buy(sNeActivity, PurchaseController.getInstance().getBuyWallSku());
	}
    public  void restorePurchase(){
		Log.d(TAG, "restorePurchase");
	}
    /**
     * Builds the map sent with every tracked event: the AppsFlyer UID as user_id, the session
     * count, and the time elapsed since the activity's start time.
     */
    public Map<String, Object> getEventParam()
    {
        Map<String, Object> eventValue = new HashMap<String, Object>();

        eventValue.put("user_id", GDPRLoadData());
        eventValue.put("session", Callback.GetCountSession());

        // Elapsed milliseconds are split into units by successive modulo; for example 90,061,000
        // ms gives 1 day, 1 h, 1 min and 1 s, and game_time becomes "1h:1m:1s" because the day
        // count is not part of the string.
        long diff = (Calendar.getInstance()).getTime().getTime() - (sNeActivity.getStartTime()).getTime();
        long diffDays = diff / (24 * 60 * 60 * 1000);
        long diffHours = (diff % (24 * 60 * 60 * 1000)) / (60 * 60 * 1000);
        long diffMins = (diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000)) / (60 * 1000);
        long diffSec = (diff % (24 * 60 * 60 * 1000) % (60 * 60 * 1000) % (60 * 1000)) / (1000);
        eventValue.put("game_time", diffHours + "h:" + diffMins + "m:" + diffSec + "s");
        Log.d(TAG, "getEventParam " +diffHours+"h:"+diffMins+"m:"+diffSec+"s");
        return eventValue;
    }
    /**
     * Maps event codes that need no extra data to AppsFlyer event names, each sent with the shared
     * parameter map.
     */
    public  void logEvents(int iEvent)
    {
        Log.d(TAG, "logEvents iEvent = "+ iEvent+ "; PlacementController.isPlacementContentOpened = "+PlacementController.isPlacementContentOpened+"; bPlacementStarting = "+bPlacementStarting);
        switch (iEvent){
            case 1://StartGame
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "StartGame",getEventParam());

                break;
            case 2://StartIntro
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "StartIntro",getEventParam());
                break;
            case 4://ShowWindowName
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "ShowWindowName",getEventParam());
                break;
            case 6://PlayDown
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "PlayDown",getEventParam());
                break;
            case 9://CloseRmUnlock
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "CloseRmUnlock",getEventParam());
                break;
            case 10://BuyGame
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "BuyGame",getEventParam());
                break;
            case 17: //OpenStrategyGuide
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "OpenStrategyGuide",getEventParam());
                break;
            case 18: //ClickTask
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "ClickTask",getEventParam());
                break;
            case 19: //ClickHint
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "ClickHint",getEventParam());
                break;
            // Unlisted codes return early, leaving bPlacementStarting as it was; only a sent event
            // reaches the assignment below.
            default:
                return;
        }
        bPlacementStarting = true;
    }

    /**
     * Sends events that carry one caller string, added to the shared map under a key chosen per
     * event; unlisted codes send nothing, and unlike logEvents this method never changes
     * bPlacementStarting.
     */
    public  void logEventsWithOneParam(int iEvent,String sOne)
    {
        Log.d(TAG, "logEventslogEventsWithOneParam iEvent = "+ iEvent+ "; sOne = "+sOne+"; PlacementController.isPlacementContentOpened = "+PlacementController.isPlacementContentOpened+"; bPlacementStarting = "+bPlacementStarting);
        switch (iEvent){
            case 3://EndIntro
                Map<String, Object> eventParamIntro = getEventParam();
                eventParamIntro.put("skip", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "EndIntro",eventParamIntro);
                break;
            case 5://EnterName
                Map<String, Object> eventParamName = getEventParam();
                eventParamName.put("name", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "EnterName",eventParamName);
                break;
            case 7://ChangeDifficulty
                Map<String, Object> eventParamDifficulty = getEventParam();
                // Parameter keys are sent exactly as written, so renaming one changes the key the
                // analytics side receives.
                eventParamDifficulty.put("dificulty", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "ChangeDifficulty",eventParamDifficulty);
                break;
            case 8://EnterRmUnlock
                Map<String, Object> eventParamRm8 = getEventParam();
                eventParamRm8.put("from_game", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "EnterRmUnlock",eventParamRm8);
                break;
            case 11://StartCutScene
                Map<String, Object> eventParamScene11 = getEventParam();
                eventParamScene11.put("name", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "StartCutScene",eventParamScene11);
                break;
            case 13://UnlockLocation
                Map<String, Object> eventParamLocation = getEventParam();
                eventParamLocation.put("name", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "UnlockLocation",eventParamLocation);
                break;
            case 14://CompleteHO
                Map<String, Object> eventParamCHO = getEventParam();
                eventParamCHO.put("name", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "CompleteHO",eventParamCHO);
                break;
            case 16://GetItem
                Map<String, Object> eventParamItem = getEventParam();
                eventParamItem.put("name", sOne);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "GetItem",eventParamItem);
                break;
        }
    }

    /**
     * Same pattern with two strings: codes 12 and 15 send sOne as name and sTwo as skip, and any
     * other code sends nothing.
     */
    public  void logEventsWithTwoParam(int iEvent,String sOne,String sTwo)
    {
        Log.d(TAG, "logEventslogEventsWithTwoParam iEvent = "+ iEvent+ "; sOne = "+sOne+"; sTwo = "+sTwo+"; PlacementController.isPlacementContentOpened = "+PlacementController.isPlacementContentOpened+"; bPlacementStarting = "+bPlacementStarting);
        switch (iEvent){
            case 12://EndCutScene
                Map<String, Object> eventPatamEndScene12 = getEventParam();
                eventPatamEndScene12.put("name", sOne);
                eventPatamEndScene12.put("skip", sTwo);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "EndCutScene",eventPatamEndScene12);
                break;
            case 15://CompleteMiniGame
                Map<String, Object> eventPatamMini15 = getEventParam();
                eventPatamMini15.put("name", sOne);
                eventPatamMini15.put("skip", sTwo);
                AppsFlyerLib.getInstance().trackEvent(sNeActivity.getApplicationContext(), "CompleteMiniGame",eventPatamMini15);
                break;
        }
    }

    /**
     * Only logs its arguments; no event is tracked for any code.
     */
    public  void logEventsWithThreeParam(int iEvent,String sOne,String sTwo,String sThree)
    {
        Log.d(TAG, "logEventslogEventsWithThreeParam iEvent = "+ iEvent+ "; sOne = "+sOne+"; sTwo = "+sTwo+"; sThree = "+sThree+"; PlacementController.isPlacementContentOpened = "+PlacementController.isPlacementContentOpened+"; bPlacementStarting = "+bPlacementStarting);
    }

    /**
     * Reports whether billing set up successfully; buyPress checks the same flag to choose between
     * buying and the failure dialog.
     */
    public  boolean checkEnableInAppPurchase()
    {
        Log.d(TAG, "checkEnableInAppPurchase Android");

        return PurchaseController.getInstance()._billing_initialize_succeeded;
    }
    public  boolean IsGameCanStart()
    {
        Log.d(TAG, "IsGameCanStart Android");

        return true;
    }
    public  void GDPRDeleteData()
    {
        Log.d(TAG, "GDPRDeleteData Android");
    }
    /**
     * Returns the AppsFlyer device UID, which getEventParam also sends as user_id.
     */
    public String GDPRLoadData()
    {
        Log.d(TAG, "GDPRLoadData Android");
        return AppsFlyerLib.getInstance().getAppsFlyerUID(sNeActivity);
    }
    public String GetBuildVersion()
    {
        Log.d(TAG, "GetBuildVersion Android");
        // Concatenating with an empty string turns the version value into its text form.
        return NeActivity.getBuildVersion()+"";
    }
    /**
     * Uses the default locale's language code, and falls back to "en" only if the runtime reports
     * no available locales.
     */
    public String getLang()
    {
        String sLang = "en";
        Locale[] availableLocales = Locale.getAvailableLocales();
        if(availableLocales.length > 0)
           sLang = Locale.getDefault().getLanguage();
        return sLang;
    }
    /**
     * Gives the same answer as isOnline.
     */
    public boolean internetConnection(){
        boolean check;
        if (isOnline()){
            check = true;
        } else
            check = false;
        return (check);
    }
    /**
     * No active network (null) counts as offline; a network that is still connecting counts as
     * online.
     */
    public boolean isOnline() {
        ConnectivityManager cm = (ConnectivityManager) sNeActivity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnectedOrConnecting();
    }
    /**
     * Saves encoded image bytes as a JPEG and asks the media scanner to index it. Exceptions
     * inside the try are caught and logged with a stack trace, so callers only see failures raised
     * while computing the file name.
     */
    public void AndroidSaveToPhotos(String sID,byte[] img) throws IOException {
        File filePath;
        Log.d(TAG, "androidSaveToPhotos sID = "+sID);
        // Keeps the text after the last '/': "art/pic01" gives "pic01", and an sID without '/' is
        // used whole because lastIndexOf returns -1.
        final String fName = sID.substring(sID.lastIndexOf('/') + 1);

        try {

            filePath = new  File(Environment.getExternalStoragePublicDirectory(
            Environment.DIRECTORY_PICTURES
            ).getAbsolutePath()
                    .toString());

            NeActivity.getInstance();
            // The app_name string prefixes the file name, so an app named Game with sID
            // "art/pic01" writes Game_pic01.jpg into the public Pictures directory.
            int iName = sNeActivity.getResources().getIdentifier("app_name", "string", sNeActivity.getBaseContext().getPackageName());
            String sName = sNeActivity.getResources().getString(iName) + "_" + fName;

            File fileImage = new File(filePath, sName + ".jpg" );
            OutputStream outStream = new FileOutputStream(fileImage);
            BitmapFactory.Options options = new BitmapFactory.Options();
            // The bytes are decoded to a Bitmap and re-encoded as JPEG at quality 85; if decoding
            // yields null, compress throws and the catch logs it.
            Bitmap bitmap = BitmapFactory.decodeStream(new ByteArrayInputStream(img, 0, img.length), null, options);
            bitmap.compress(Bitmap.CompressFormat.JPEG, 85, outStream);

            outStream.flush();
            outStream.close();

            //SCAN_FILE
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            // The scan broadcast has the media store index the new file.
            Uri contentUri = Uri.fromFile(fileImage);
            intent.setData(contentUri);
            sNeActivity.sendBroadcast(intent);
        }
        catch( Exception e )
        {
            Log.d(TAG, "AndroidSaveToPhotos error = "+((e.getMessage() == null) ? "AndroidSaveToPhotos failed!" : e.getMessage()));
            Log.e("NE", "ExternalTools - onCreate:" + ((e.getMessage() == null) ? "onCreate failed!" : e.getMessage()));
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            String sStackTrace = sw.toString(); // stack trace as a string
            Log.e("NE:", sStackTrace);

        }
    }

    /**
     * Writes the bytes unchanged to the public Music directory as <name>_<segment>.mp3 and
     * requests a media scan. The name is built as in AndroidSaveToPhotos, and exceptions inside
     * the try are logged by message only.
     */
    public void AndroidSaveToMusics(String sID,byte[] img) throws IOException {
        File filePath;
        Log.d(TAG, "AndroidSaveToMusics sID = "+sID);
        final String fName = sID.substring(sID.lastIndexOf('/') + 1);

        try {

            filePath = new  File(Environment.getExternalStoragePublicDirectory(
                    Environment.DIRECTORY_MUSIC
            ).getAbsolutePath()
                    .toString());

            NeActivity.getInstance();
            int iName = sNeActivity.getResources().getIdentifier("app_name", "string", sNeActivity.getBaseContext().getPackageName());
            String sName = "";
            // Uses the prefix "art" when the app name lookup yields null.
            if(sNeActivity.getResources().getString(iName) != null) {
                sName =  sNeActivity.getResources().getString(iName);
            }else{
                sName =  "art";
            }
            sName = sName +  "_" + fName;

            File fileImage = new File(filePath, sName + ".mp3");
            OutputStream outStream = new FileOutputStream(fileImage);
            Log.d(TAG, "AndroidSaveToMusics data.length = "+img.length);
            outStream.write(img);


            outStream.flush();
            outStream.close();

            //SCAN_FILE
            Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
            Uri contentUri = Uri.fromFile(fileImage);
            intent.setData(contentUri);
            sNeActivity.sendBroadcast(intent);
        }
        catch( Exception e )
        {
            Log.d(TAG, "AndroidSaveToMusics error = "+((e.getMessage() == null) ? "AndroidSaveToMusics failed!" : e.getMessage()));
        }
    }

    /**
     * Last keep-screen-on state requested: 1 means on and any other value means off. It starts at
     * 0 and lets AndroidNoSleep skip repeated requests.
     */
    public int flagNoSleepAndroid = 0;

    /**
     * Acts only when flag differs from the stored state: calls with 1, 1, 0 keep the screen on,
     * skip the second call, then let it sleep again. The stored flag changes at once, before the
     * posted UI work runs.
     */
    public void AndroidNoSleep(int flag){
        Log.d(TAG, "AndroidNoSleep flag = "+flag+" flagNoSleepAndroid:"+flagNoSleepAndroid);
        if(flag==1 && flag!=flagNoSleepAndroid){
            sNeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Along with the window flag, main_layout is inflated afresh and set as the
                    // content view with keepScreenOn, replacing the current view hierarchy.
                    sNeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    LayoutInflater inflater = sNeActivity.getLayoutInflater();
                    View mainView = inflater.inflate(R.layout.main_layout, null);
                    mainView.setKeepScreenOn(true);
                    sNeActivity.setContentView(mainView);
                }
            });
            flagNoSleepAndroid = flag;
        }else
        if(flag!=flagNoSleepAndroid){
            sNeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    sNeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    LayoutInflater inflater = sNeActivity.getLayoutInflater();
                    View mainView = inflater.inflate(R.layout.main_layout, null);
                    mainView.setKeepScreenOn(false);
                    sNeActivity.setContentView(mainView);
                }
            });
            flagNoSleepAndroid = flag;
        }
    }
    public void enableMultitouch(boolean bEnable){
    }
    /**
     * Unlike AndroidNoSleep, no state is kept: every call re-inflates main_layout as the content
     * view, then adds or clears FLAG_SPLIT_TOUCH, which lets touches on separate views be
     * delivered separately.
     */
    public void EnableMultiTouchAndroid(boolean bVal){
        Log.d(TAG, "EnableMultiTouch bVal = "+bVal);
        if(bVal) {
            Log.d(TAG, "EnableMultiTouch bVal = "+bVal+" addFlag");
            sNeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = sNeActivity.getLayoutInflater();
                    View mainView = inflater.inflate(R.layout.main_layout, null);
                    sNeActivity.setContentView(mainView);
                    sNeActivity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
                }
            });
        }else{
            Log.d(TAG, "EnableMultiTouch bVal = "+bVal+" cleaRFlag");
            sNeActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    LayoutInflater inflater = sNeActivity.getLayoutInflater();
                    View mainView = inflater.inflate(R.layout.main_layout, null);
                    sNeActivity.setContentView(mainView);
                    sNeActivity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SPLIT_TOUCH);
                }
            });
        }
    }
	/**
	 * Names of replayable calls; each constant's text equals the funcName stored in a
	 * PlacementEvent.
	 */
	public enum RequestType {

		logCustomEvent("logCustomEvent"),
        logEvents("logEvents"),
        logEventsWithOneParam("logEventsWithOneParam"),
        logEventsWithTwoParam("logEventsWithTwoParam"),
        logEventsWithThreeParam("logEventsWithThreeParam");

		private String typeValue;

		private RequestType(String typeValue) {
			this.typeValue = typeValue;
		}

		/**
		 * Linear search by text; a null or unmatched value throws RuntimeException instead of
		 * returning null, so callers must pass one of the five names.
		 */
		public static RequestType getType(String typeValue) {
			RequestType[] values = RequestType.values();
			for(RequestType item: values) {
				if(item.getTypeValue().equals(typeValue)) {
					return item;
				}
			}
			throw new RuntimeException("unknown type");
		}

		public String getTypeValue() {
			return typeValue;
		}
	}
	public boolean isRatedFunc()
	{
		return false;
	}

	public void requestPurchaseStateUpdate() {
	}
}
