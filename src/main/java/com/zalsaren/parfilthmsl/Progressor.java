/*
 * Drives two loading indicators for one activity: a general progress, which is an in-activity bar
 * or a dialog chosen in the constructor, and a ProgressDialog for asset loading whose message
 * shows a value. Each UI change is posted with runOnUiThread, so callers may use any thread.
 * Volatile flags record what is showing, so a repeated show or hide does nothing. The
 * keep-screen-on window flag is added by either indicator and cleared only when the other is
 * hidden. showLoadingAsync shows the general progress after two seconds, and a hideLoading during
 * that time cancels it.
 */
package com.zalsaren.parfilthmsl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Toast;

public class Progressor {
    private final String TAG = "NE-PRG";
    public static final int PROGRESS_DIALOG = 0;
    /**
     * PROGRESS_BAR selects CustomProgressInActivity; any other value, PROGRESS_DIALOG included,
     * selects CustomProgressDialog.
     */
    public static final int PROGRESS_BAR = 1;
    private static final String APP_LOADING_ASSETS = "app_loading_assets";

    private Activity sActivity = null;
    private Window currentWindow = null;
    private IProgress progress = null;
    private Toast toast = null;
    private String sName = "";
    /**
     * True while the general progress is marked shown. Written inside UI-thread runnables, and
     * read from other threads through getBProgressVisible.
     */
    private volatile boolean bProgressVisible = false;
    /**
     * True from the start of the delay in showLoadingAsync until the delayed show runs or
     * hideLoading clears it.
     */
    private volatile boolean bProgressVisibling = false;
    /**
     * The delay thread last started. It is kept after it ends, and showLoadingAsync checks isAlive
     * to decide whether to start another.
     */
    private Thread showLoadingThread = null;
    private ProgressDialog assetsProgress = null;
    private volatile boolean bAssetsProgressVisible = false;
    private String sAssetFileLoadingText = "";

    public Progressor(Activity activity, String sName, int ProgressType) {
        NELog.d(TAG, "Progressor name = " + sName);
        sActivity = activity;
        this.sName = sName;
        // The window is captured once here, and every keep-screen-on change later applies to it.
        currentWindow = activity.getWindow();
        if (ProgressType == PROGRESS_BAR) {
            progress = new CustomProgressInActivity(sActivity, this.sName);
        } else {
            progress = new CustomProgressDialog(sActivity, this.sName, sActivity);
        }

        NELog.d(TAG, "Progressor create end");
    }

    public boolean isDialogShow() {
        NELog.d(TAG, "isDialogShow name = " + sName + "; bProgressVisible = " + bProgressVisible + "; bAssetsProgressVisible = " + bAssetsProgressVisible);
        // Returns false whatever the flags hold; getBProgressVisible reports the real state.
        return false;
    };
    public boolean getBProgressVisible() { return bProgressVisible; };

    public void showLoading(){
        NELog.d(TAG, "showLoading name = " + sName);
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NELog.d(TAG, "showLoading progress runOnUiThread bProgressVisible = " + bProgressVisible);
                // A call while already visible does nothing, so repeated calls do not show the
                // progress twice.
                if(!bProgressVisible) {

                    if (progress != null){
                        bProgressVisible = true;
                        currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        NELog.d(TAG, "showLoading progress show");
                        progress.show();
                    }
                    if (toast != null){
                        NELog.d(TAG, "showLoading toast show");
                        toast.show();
                    }
                    // Set even when neither progress nor toast exists, so a later hideLoading
                    // still runs its hide branch and resets the flag.
                    bProgressVisible = true;
                }
                NELog.d(TAG, "showLoading end");
            }
        });

    }
    public void showLoadingAsync(){
        NELog.d(TAG, "showLoadingAsync name = " + sName + "; showLoadingThread = " + showLoadingThread);
        // One delay thread at a time. A call after it has finished starts a new one.
        if (showLoadingThread == null)
        {
            // Shows the progress only if it is still requested after a 2 second delay
            showLoadingThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                        NELog.d(TAG, "showLoadingThread starting...");
                        bProgressVisibling = true;
                        // If interrupted, the stack trace is printed and the UI step is posted at
                        // once, without the full delay.
                        Thread.sleep(2000, 0);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }

                    sActivity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            NELog.d(TAG, "showLoadingAsync progress runOnUiThread bProgressVisibling = " + bProgressVisibling);
                            // Example: showLoadingAsync at 0 s and hideLoading at 1 s clear this
                            // flag, so at 2 s this returns without showing anything.
                            if (!bProgressVisibling) return;
                            if (!bProgressVisible) {
                                NELog.d(TAG, "showLoadingAsync progress show");
                                bProgressVisible = true;
                                currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                                progress.show();
                            }
                            // Cleared after the show so a later showLoadingAsync may start a new
                            // delay thread, since the else branch needs this flag false.
                            bProgressVisibling = false;
                            NELog.d(TAG, "showLoadingAsync end");
                        }
                    });
                }
            });
            showLoadingThread.start();
        }
        else {
            // The thread can be dead while its UI runnable is still queued with the flag true;
            // such a call is ignored. If the thread is still sleeping, the call simply joins the
            // delay already running.
            boolean bAlive = showLoadingThread.isAlive();
            NELog.d(TAG, "showLoadingAsync bAlive = " + bAlive + "; bProgressVisibling = " + bProgressVisibling);
            if (!bAlive && !bProgressVisibling) {
                showLoadingThread = null;
                showLoadingAsync();
            }
        }
    }

    public void hideLoading() {
        NELog.d(TAG, "hideLoading name = " + sName);
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NELog.d(TAG, "hideLoading name:" + sName + " runOnUiThread bProgressVisible = " + bProgressVisible + "; bProgressVisibling = "  + bProgressVisibling + " hash:" + progress.hashCode());
                // Hides only what showLoading or a finished delayed show marked visible. A hide
                // before anything is shown cancels a pending delayed show.
                bProgressVisibling = false;
                if (bProgressVisible) {
                    if (progress != null) {
                        NELog.d(TAG, "hideLoading progress hide name:" + sName);
                        // The screen stays on while the asset dialog is still up.
                        if (!bAssetsProgressVisible)
                            currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        progress.hide();
                    }
                    if (toast != null) {
                        NELog.d(TAG, "hideLoading toast cancel");
                        toast.cancel();
                    }
                    bProgressVisible = false;
                }

                NELog.d(TAG, "hideLoading end");
            }
        });

    }


    public void assetProgressShow() {
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NELog.d(TAG, "assetProgressShow runOnUiThread bAssetProgressVisible = " + bAssetsProgressVisible);
                if(!bAssetsProgressVisible) {
                    bAssetsProgressVisible = true;
                    currentWindow.addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                    // The dialog is created once and reused. Each show resets the progress to 0
                    // and the message to the current title text.
                    if (assetsProgress == null) {
                        assetsProgress = new ProgressDialog(sActivity);
                        // With a maximum of 100 the value is read as a percentage. The spinner
                        // style does not draw the number, so setAssetsProgress also writes it into
                        // the message.
                        assetsProgress.setMax(100);
                        assetsProgress.setCancelable(false);
                        assetsProgress.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                        assetsProgress.setIndeterminate(false);
                    }

                    assetsProgress.setMessage(sAssetFileLoadingText);

                    assetsProgress.setProgress(0);

                    assetsProgress.show();
                    NELog.d(TAG, "assetProgressShow progress show end");
                }
            }
        });
    }
    public void assetProgressHide() {
        NELog.d(TAG, "assetProgressHide" );
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NELog.d(TAG, "assetProgressHide runOnUiThread bAssetsProgressVisible = " + bAssetsProgressVisible);
                if (bAssetsProgressVisible) {
                    bAssetsProgressVisible = false;
                    if (assetsProgress != null) {
                        NELog.d(TAG, "assetProgressHide progress hide");
                        // Mirrors hideLoading: the keep-screen-on flag stays while the general
                        // progress is visible.
                        if (!bProgressVisible)
                            currentWindow.clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
                        // hide rather than dismiss keeps the instance for the next
                        // assetProgressShow.
                        assetsProgress.hide();
                    }
                }
            }
        });
    }
    /**
     * Does nothing until assetProgressShow has created the dialog. Example: val 42 sets the
     * progress to 42 and the message to the title text, a newline and "42".
     */
    public void setAssetsProgress(final int val) {
        NELog.d(TAG, "setAssetsProgress val = " + val);
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (assetsProgress != null) {
                    assetsProgress.setProgress(val);
                    assetsProgress.setMessage(sAssetFileLoadingText + "\n" + val);
                }
            }
        });
    }

    /**
     * Changes only the message; the progress value keeps its last setting.
     */
    public void setAssetsProgress(final String val) {
        NELog.d(TAG, "setAssetsProgress val = " + val);
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (assetsProgress != null) {
                    assetsProgress.setMessage(sAssetFileLoadingText + "\n" + val);
                }
            }
        });
    }

    public void setAssetsProgressTitle() {
        NELog.d(TAG, "setAssetsProgressTitle" );
        // Read on the calling thread before the UI post, so the field is ready even if no dialog
        // exists yet and the next assetProgressShow uses it.
        sAssetFileLoadingText = MainActivity.getStringResourceByName(APP_LOADING_ASSETS);
        NELog.d(TAG, "setAssetsProgressTitle sAssetFileLoadingText = " + sAssetFileLoadingText);
        sActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (assetsProgress != null) {
                    assetsProgress.setMessage(sAssetFileLoadingText);
                }
            }
        });
    }


}
