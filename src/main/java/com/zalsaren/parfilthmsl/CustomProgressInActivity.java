/*
 * Shows the progress_loading spinner inside an activity by making that layout the activity's whole
 * content, then toggles the bar's visibility on show and hide. The bar sits in a static field, so
 * the last constructed instance decides which bar every instance toggles.
 */
package com.zalsaren.parfilthmsl;

import android.app.Activity;
import android.util.Log;
import android.view.View;
import android.widget.ProgressBar;

public class CustomProgressInActivity implements IProgress {

    private Activity mActivity = null;
    static private final String TAG = "NE-CPA";
    static private ProgressBar progressBar = null;
    private String sName = "";

    public CustomProgressInActivity(Activity activity, String name) {
        Log.d(TAG, "CustomProgressInActivity name = " + name);
        mActivity = activity;
        sName = name;
        // Replaces whatever the activity displayed before; the spinner layout becomes its only
        // content.
        mActivity.setContentView(R.layout.progress_loading);
        progressBar = mActivity.findViewById(R.id.progressBar);

        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
            progressBar.setVisibility(View.VISIBLE);

            progressBar.setIndeterminate(false);

            progressBar.setFocusable(true);
            progressBar.bringToFront();
        }

    }

    @Override
    public void show() {
        Log.d(TAG, "show sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public void hide() {
        Log.d(TAG, "hide sName = " + sName);
        if (progressBar != null) {
            progressBar.setVisibility(View.GONE);
        }
    }
}
