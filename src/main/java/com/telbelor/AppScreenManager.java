package com.telbelor;

import android.content.res.Configuration;
import android.view.View;

/**
 * NeActivity's screen: applies the immersive full-screen flags and reports the screen size class
 * ("small", "normal", "large", "xlarge" or "undefined"), the orientation ("landscape", "portrait"
 * or "undefined") and whether the screen is a tablet's (size class large or bigger).
 */
public class AppScreenManager implements Runnable {
    /**
     * The activity supplies the window for run() and the resources for every query.
     */
    private final NeActivity activity;
    private boolean layoutHideNavigation = true;

    public AppScreenManager(NeActivity activity) {
        this.activity = activity;
    }

    /** Whether the layout extends under the navigation bar; applied by the next run(). */
    public void setUiFlagLayoutHideNavigation(boolean value) {
        layoutHideNavigation = value;
    }

    /** Hides the status and navigation bars (sticky immersive). Call on the UI thread. */
    @Override
    public void run() {
        // The layout flags keep the content's size fixed when the bars show or hide. With the
        // sticky immersive flag, a swipe shows the bars only for a while and they hide again
        // without another run().
        int flags = View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION | View.SYSTEM_UI_FLAG_FULLSCREEN
                | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
        if (layoutHideNavigation) {
            flags |= View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
        }
        // This sets the whole flag value, so any flag set elsewhere on the decor view is cleared.
        activity.getWindow().getDecorView().setSystemUiVisibility(flags);
    }

    public String getParadigm() {
        switch (screenSize()) {
            case Configuration.SCREENLAYOUT_SIZE_SMALL:
                return "small";
            case Configuration.SCREENLAYOUT_SIZE_NORMAL:
                return "normal";
            case Configuration.SCREENLAYOUT_SIZE_LARGE:
                return "large";
            case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                return "xlarge";
            default:
                return "undefined";
        }
    }

    public String getOrientation() {
        int orientation = activity.getResources().getConfiguration().orientation;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            return "landscape";
        } else if (orientation == Configuration.ORIENTATION_PORTRAIT) {
            return "portrait";
        }
        return "undefined";
    }

    public boolean isTablet() {
        // This relies on the size constants rising from small to xlarge. Undefined is 0, so it
        // counts as not a tablet.
        return screenSize() >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private int screenSize() {
        // screenLayout packs other bits with the size, so only the size bits are kept.
        return activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
    }
}
