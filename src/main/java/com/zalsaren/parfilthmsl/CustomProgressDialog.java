/*
 * Shows a non-cancelable loading dialog with the spinner from the progress_loading layout, centred
 * on the dialog window once it gains focus. onCreate inflates the layout and stores the bar,
 * onStart captures the decor view, and onWindowFocusChanged uses both, so focus handling relies on
 * onStart having run first. The bar, decor view, window and instance are static and shared by
 * every instance, so the most recently created dialog's bar is the one all instances toggle.
 */
package com.zalsaren.parfilthmsl;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.widget.ProgressBar;

public class CustomProgressDialog extends ProgressDialog implements IProgress  {
    static private final String TAG = "NE-CPD";
    /**
     * Set in onCreate, so it points at the last dialog whose onCreate ran.
     */
    static private CustomProgressDialog _instance = null;
    static private ProgressBar progressBar = null;
    static private View mDecorView = null;
    static private Window currentWindow = null;

    private String sName = "";
    private Activity sActivity = null;

    public CustomProgressDialog(Context context, String name, Activity activity) {
        super(context);
        sActivity = activity;
        NELog.d(TAG, "CustomProgressDialog name = " + name);
        sName = name;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        NELog.d(TAG, "onCreate sName = " + sName);
        super.onCreate(savedInstanceState);

        _instance = this;

        setContentView(R.layout.progress_loading);

        // Null when the layout has no view with this id; every later use of progressBar checks for
        // that.
        progressBar = findViewById(R.id.progressBar);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            progressBar.setIndeterminate(false);

            progressBar.setFocusable(true);
            progressBar.bringToFront();
        }
        // The back key and outside taps do not dismiss the dialog; only code can close it.
        setCancelable(false);

        NELog.d(TAG, "onCreate end");
    }

    @Override
    public void onStart() {
        NELog.d(TAG, "onStart sName = " + sName);
        currentWindow = this.getWindow();
        mDecorView = currentWindow.getDecorView();
        setProgressStyle(ProgressDialog.STYLE_SPINNER);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        NELog.d(TAG, "onWindowFocusChanged sName = " + sName +"; hasFocus = " + hasFocus);
        if (hasFocus) {
            NELog.d(TAG, "onWindowFocusChanged mDecorView.getWidth() = " + mDecorView.getWidth() + " mDecorView.getHeight() = " + mDecorView.getHeight());
            if (progressBar != null) {
                // Each offset is half the spare space, by integer division: a 1080-pixel-wide
                // decor view and a 120-pixel bar give (1080 - 120) / 2 = 480.
                progressBar.setTranslationX((mDecorView.getWidth() - progressBar.getWidth())/2);
                progressBar.setTranslationY((mDecorView.getHeight() - progressBar.getHeight()) / 2);
            }
        }
    }

    public void setVisible() {
        NELog.d(TAG, "setVisible sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }
    public void setInVisible() {
        NELog.d(TAG, "setInVisible sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

    @Override
    public void show() {
        NELog.d(TAG, "show sName = " + sName);
        // On first use super.show creates the dialog, which runs onCreate and fills progressBar
        // before the null check below.
        super.show();
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide(){
        NELog.d(TAG, "hide sName = " + sName);
        super.hide();
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }

}
