/*
 * Shows alert dialogs that report a failure or a success, each with a single button that dismisses
 * it. The show methods post a Runnable through runOnUiThread, which calls the matching operation
 * method; the operation methods build and show the dialog at once, so they must themselves run on
 * the UI thread. Failure dialogs use the negative button and success dialogs the positive one. The
 * overloads that take an IClickHandler also call it after dismissal with an idReason, which is -1
 * when the caller gives none.
 */
package com.zalsaren.parfilthmsl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public class AlertDialogBuilder {
    private static final String TAG = "NE-ADB";

    /**
     * Returns before the dialog exists, because building and showing happen later inside the
     * posted Runnable.
     */
    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NELog.d(TAG, "showFailedDialog::runOnUiThread");
                operationFailedDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });
    }

    /**
     * Creates and shows the dialog immediately, so the caller must already be on the UI thread.
     */
    public static void operationFailedDialog(Activity context, String sTitle, String sMsg, String sButtonTitle)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(sMsg);
        dialogBuilder.setTitle(sTitle);
        // Clicking the negative button only closes the dialog; no further action follows.
        dialogBuilder.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Same posting pattern as showFailedDialog, ending in a positive-button dialog.
     */
    public static void showSuccessDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle)
    {
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NELog.d(TAG, "showSuccessDialog::runOnUiThread");
                operationSuccessDialog(activity, sTitle, sMsg, sButtonTitle);
            }
        });
    }

    public static void operationSuccessDialog(Activity context, String sTitle, String sMsg, String sButtonTitle)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(sMsg);
        dialogBuilder.setTitle(sTitle);
        dialogBuilder.setPositiveButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    /**
     * Passes -1 as idReason for callers that have no reason code.
     */
    public static void operationFailedDialog(Activity context, String sTitle, String sMsg, String sButtonTitle, final IClickHandler clickHandler)
    {
        operationFailedDialog(context, sTitle, sMsg, sButtonTitle, clickHandler, -1);
    }

    /**
     * On click the dialog is dismissed first and the handler runs after; a null clickHandler
     * throws inside onClick rather than here.
     */
    public static void operationFailedDialog(Activity context, String sTitle, String sMsg, String sButtonTitle, final IClickHandler clickHandler, final int idReason)
    {
        AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(context);
        dialogBuilder.setMessage(sMsg);
        dialogBuilder.setTitle(sTitle);
        dialogBuilder.setNegativeButton(sButtonTitle, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                clickHandler.execute(idReason);
            }
        });
        AlertDialog dialog = dialogBuilder.create();
        dialog.show();
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle, final IClickHandler clickHandler)
    {
        showFailedDialog(activity, sTitle, sMsg, sButtonTitle, clickHandler, -1);
    }

    public static void showFailedDialog(final Activity activity, final String sTitle, final String sMsg, final String sButtonTitle, final IClickHandler clickHandler, final int idReason)
    {
        // Logged on the calling thread before the post, so the entry appears even while the UI
        // thread is busy.
        NELog.d(TAG, "showFailedDialog::sTitle = '" + sTitle + "'; sMsg = '" + sMsg + "'");
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                NELog.d(TAG, "showFailedDialog::runOnUiThread");
                operationFailedDialog(activity, sTitle, sMsg, sButtonTitle, clickHandler, idReason);
            }
        });
    }

    /**
     * Receives the idReason that was given to the show or operation call, or -1 from the shorter
     * overloads.
     */
    public interface IClickHandler {
        void execute(int idReason);
    }
}
