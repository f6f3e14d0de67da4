package com.telbelor;

/**
 * Calls into this version's native game (libnotgame, loaded by NeActivity).
 */
public class Callback {
    public static native void SetCountSession(int count);

    public static native int GetCountSession();

    public static native boolean IsGDPRAccept();

    /** The engine's flag for the bought unlock; false until a store purchase sets it. */
    public static native boolean IsPortIapPur();

    public static native void SetPortIapPur(int value);

    /**
     * DebugPurchase always sends false here and then calls fullHideWait().
     */
    public static native void purchaseResult(boolean result);

    /**
     * Hides the engine's wait screen whatever the purchase outcome.
     */
    public static native void fullHideWait();

    public static native String getStringById(String id);

    public static native void cleanResource();

    public static native void goToMainMenu();

    public static native void onObbDownloadStateChanged(int state);

    public static native void onObbDownloadCompleted();

    public static native void onObbDownloadProgress(long total, long progress, long timeRemaining, float speed);
}
