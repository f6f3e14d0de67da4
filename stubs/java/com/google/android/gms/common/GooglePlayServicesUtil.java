// Stand-in for Play services' GooglePlayServicesUtil (the services cannot be reached here): has no
// error dialog to offer, so getErrorDialog returns null; it records the error codes it was asked
// about.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.Dialog;

import java.util.ArrayList;
import java.util.List;

public class GooglePlayServicesUtil {
    public static final List<Integer> errorDialogRequests = new ArrayList<>();

    public static Dialog getErrorDialog(int errorCode, Activity activity, int requestCode) {
        errorDialogRequests.add(errorCode);
        // Always null; Play services can return one.
        return null;
    }

    // Test hook: forget the recorded requests.
    public static void reset() {
        errorDialogRequests.clear();
    }
}
