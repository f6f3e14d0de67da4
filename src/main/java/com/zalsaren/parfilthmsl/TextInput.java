/*
 * Shows a bottom-anchored dialog holding one configured text field, driven by a Bundle that gives
 * title, preset text, line and character limits, keyboard type, alignment and allowed characters.
 * The field and dialog live in static fields, and onInputValue ends the session by hiding the
 * keyboard, dismissing the dialog and sending an "Event_Input_Text" JSON message with status and
 * result through Callback. Done or Enter sends the text with status true; the Back key, cancel,
 * dismiss or any other editor action sends false with an empty result. Because onInputValue acts
 * only while activeInput is non-null, the first of these to fire sends the message and later calls
 * do nothing.
 */
package com.zalsaren.parfilthmsl;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.InputType;
import android.text.Spanned;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import java.util.ArrayList;

import org.json.JSONObject;

public class TextInput
{
    private static String TAG = "NE-ATI";

    /**
     * Reports a released Back key as a cancelled input before the IME itself handles the key.
     */
    public static class CustomEditText extends EditText {

        public CustomEditText(Activity context) {
            super(context);
        }

        public AlertDialog alertWindow;
        @Override
        public boolean onKeyPreIme(int keyCode, KeyEvent event) {
            // Only ACTION_UP is checked, so one Back press reports once rather than on both down
            // and up.
            if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP))
            {
                onInputValue(false, "");
            }
            // The super result is discarded and false is returned, so the key keeps being
            // dispatched after the cancel is reported.
            super.onKeyPreIme(keyCode, event);
            return false;
        }
    }


    /**
     * Only the most recently requested field and dialog are tracked; both are set on the UI thread
     * in requestTextInput and cleared by onInputValue.
     */
    private static AlertDialog activeAlertWindow = null;
    private static CustomEditText activeInput = null;

    /**
     * Clears activeInput before dismissing the dialog so that the dismiss listener's own call back
     * into this method finds null and returns, giving exactly one message per session.
     */
    public static void onInputValue(boolean valid, String value)
    {
        if (activeInput != null) {
            hideKeyboard();
            activeInput.clearFocus();
            activeInput = null;

            if (activeAlertWindow != null) {
                activeAlertWindow.dismiss();
                activeAlertWindow = null;
            }

            // Failures while building or sending the message are logged through MainActivity.Catch
            // and not rethrown; the dialog is already closed by then.
            try {
                JSONObject msg = new JSONObject();
                msg.put("status", valid);
                msg.put("result", value);
                Callback.SendMessage("Event_Input_Text", msg);
            } catch (Exception ex) {
                MainActivity.Catch(TAG, "onInputValue", ex);
            }
        }
    }

    /**
     * Records the last request made through showKeyboard and hideKeyboard, not the keyboard's
     * actual visibility.
     */
    private static boolean isKeyboardShown = false;

    /**
     * Shows the soft keyboard
     */
    public static void showKeyboard() {
        // Skips when a show was already requested or when there is no field to attach the keyboard
        // to.
        if (isKeyboardShown) return;
        if (activeInput == null) return;

        // Get the input method changing service
        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Request to show the keyboard
        imm.showSoftInput(activeInput, InputMethodManager.SHOW_IMPLICIT);
        isKeyboardShown = true;
    }

    /**
     * Hides the soft keyboard
     */
    public static void hideKeyboard() {
        // Does nothing unless showKeyboard previously set the flag.
        if (!isKeyboardShown) return;

        // Get the input method changing service
        InputMethodManager imm = (InputMethodManager) MainActivity.getInstance().getSystemService(Context.INPUT_METHOD_SERVICE);

        // Request to hide the keyboard
        imm.hideSoftInputFromWindow(MainActivity.getInstance().getWindow().getDecorView().getWindowToken(), InputMethodManager.HIDE_IMPLICIT_ONLY);
        isKeyboardShown = false;
    }

    /**
     * Keeps, in order, each character of text that occurs in allowed; for example text "a1-b2"
     * with allowed "0123456789" gives "12", and an empty allowed gives an empty string.
     */
    public static String filterString(String text, String allowed) {
        StringBuilder sb = new StringBuilder();

        char[] letters = text.toCharArray();
        for(char letter : letters) {
            if (allowed.indexOf(letter) >= 0) {
                sb.append(letter);
            }
        }
        return sb.toString();
    }

    /**
     * Reads every setting on the calling thread and then builds the dialog on the UI thread; the
     * try covers only the reading and posting, so exceptions thrown later inside run() occur on
     * the UI thread outside it.
     */
    public static void requestTextInput(Bundle msg) {
        try {
            final String title = MainActivity.GetString(msg, "title");
            final String text = MainActivity.GetString(msg, "text");
            final int maxlines = MainActivity.GetInt(msg, "maxlines");
            final int maxchars = MainActivity.GetInt(msg, "maxchars");
            final String type = MainActivity.GetString(msg, "type");
            final String align = MainActivity.GetString(msg, "align");
            final String allowed = MainActivity.GetString(msg, "allowed");
            final Activity mActivity = MainActivity.getInstance();

            // Views must be created and shown on the UI thread, so all widget work happens inside
            // this Runnable.
            mActivity.runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    AlertDialog.Builder alert = new AlertDialog.Builder(mActivity);

                    alert.setTitle(title);

                    // Overwrites the static field, so any earlier field is no longer tracked.
                    activeInput = new CustomEditText(mActivity);

                    activeInput.setText(text, TextView.BufferType.EDITABLE);

                    activeInput.setMaxLines(maxlines);
                    // With exactly one line the field is made single-line, so Enter does not
                    // insert a newline.
                    if (maxlines == 1) activeInput.setSingleLine();

                    // Any align value other than center, left or right keeps the field's default
                    // gravity.
                    if (align.equals("center")) {
                        activeInput.setGravity(Gravity.CENTER);
                    }
                    else if (align.equals("left")) {
                        activeInput.setGravity(Gravity.LEFT);
                    }
                    else if (align.equals("right")) {
                        activeInput.setGravity(Gravity.RIGHT);
                    }

                    // Maps the type string to InputType flags; an unknown type falls through to
                    // the plain or multi-line text case at the end.
                    if (type.equals("date")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_DATE);
                    }
                    else if (type.equals("time")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_TIME);
                    }
                    else if (type.equals("datetime")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_DATETIME | InputType.TYPE_DATETIME_VARIATION_NORMAL);
                    }
                    else if (type.equals("phone")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_PHONE);
                    }
                    else if (type.equals("float")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
                    }
                    else if (type.equals("int")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_SIGNED);
                    }
                    else if (type.equals("uint")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_NUMBER);
                    }
                    else if (type.equals("email")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
                    }
                    else if (type.equals("password")) {
                        // VISIBLE_PASSWORD gives a password-style keyboard but leaves the
                        // characters unmasked.
                        activeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    }
                    else if (type.equals("numeric_password")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
                    }
                    else if (type.equals("name")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PERSON_NAME);
                    }
                    else if (type.equals("address")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_POSTAL_ADDRESS);
                    }
                    else if (type.equals("message")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_SHORT_MESSAGE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
                    }
                    else if (type.equals("uri")) {
                        activeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
                    }
                    else {
                        // More than one line gives a multi-line, sentence-capitalized long-message
                        // field; otherwise the field is plain text.
                        if (maxlines > 1) {
                            activeInput.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_LONG_MESSAGE | InputType.TYPE_TEXT_FLAG_CAP_SENTENCES | InputType.TYPE_TEXT_FLAG_MULTI_LINE);
                        }
                        else {
                            activeInput.setInputType(InputType.TYPE_CLASS_TEXT);
                        }
                    }

                    // No-fullscreen and no-extract-UI keep the IME from replacing the dialog with
                    // its own full-screen editor; ORing in IME_ACTION_DONE sets the Done action
                    // only because the action bits start clear.
                    int options = activeInput.getImeOptions();
                    options |= EditorInfo.IME_FLAG_NO_FULLSCREEN;
                    options |= EditorInfo.IME_FLAG_NO_EXTRACT_UI;
                    options |= EditorInfo.IME_ACTION_DONE;
                    activeInput.setImeOptions(options );

                    ArrayList<InputFilter> filters = new ArrayList<InputFilter>();

                    // A maxchars of zero or less means no length limit.
                    if (maxchars > 0) {
                        filters.add(new InputFilter.LengthFilter(maxchars));
                    }

                    if ((allowed != null)&&(!allowed.isEmpty())) {
                        // Returns null to accept the insertion unchanged when every character is
                        // allowed, otherwise only the allowed ones; filters run in list order, so
                        // with maxchars 5, field "12" and pasted "ab345", the length filter keeps
                        // "ab3" and this filter leaves "3", giving "123".
                        filters.add(new InputFilter() {
                            @Override
                            public CharSequence filter(CharSequence source, int start, int end,
                                                       Spanned dest, int dstart, int dend) {
                                String kept = filterString(source.subSequence(start, end).toString(), allowed);
                                if (kept.length() == end - start) return null;
                                return kept;
                            }
                        });
                    }

                    // setFilters is called only when at least one filter was built.
                    if (!filters.isEmpty()) {
                        InputFilter[] filterArray = new InputFilter[filters.size()];
                        filters.toArray(filterArray);
                        activeInput.setFilters(filterArray);
                    }

                    alert.setView(activeInput);

                    // Both dismiss and cancel report a cancelled input; after a successful submit
                    // activeInput is already null, so these calls do nothing.
                    alert.setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            onInputValue(false, "");
                        }
                    });

                    alert.setOnCancelListener(new DialogInterface.OnCancelListener() {
                        @Override
                        public void onCancel(DialogInterface dialog) {
                            onInputValue(false, "");
                        }
                    });

                    // The dialog is created before it is shown so that its window gravity can be
                    // set first.
                    activeAlertWindow = alert.create();

                    activeAlertWindow.getWindow().setGravity(Gravity.BOTTOM);

                    activeInput.alertWindow = activeAlertWindow;

                    activeInput.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                        @Override
                        public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                            // Done or Enter submits the text; any other editor action ends the
                            // session as cancelled.
                            if (actionId == EditorInfo.IME_ACTION_DONE || ((event != null) && (event.getKeyCode() == KeyEvent.KEYCODE_ENTER))) {
                                String text = activeInput.getText().toString();
                                String result;
                                // The preset text was set before the filters were installed, so it
                                // may hold disallowed characters; filtering again here keeps the
                                // result within allowed.
                                if ((allowed != null)&&(!allowed.isEmpty())) {
                                    result = filterString(text, allowed);
                                }
                                else {
                                    result = text;
                                }
                                onInputValue(true, result);
                                return true;
                            }
                            else {
                                onInputValue(false, "");
                                return false;
                            }
                        }
                    });

                    // The width is set after showing, copying the current window attributes so
                    // that only the width changes to the full display width in pixels.
                    activeAlertWindow.show();

                    DisplayMetrics displayMetrics = mActivity.getResources().getDisplayMetrics();
                    int displayWidth = displayMetrics.widthPixels;
                    WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                    layoutParams.copyFrom(activeAlertWindow.getWindow().getAttributes());
                    layoutParams.width = displayWidth;
                    activeAlertWindow.getWindow().setAttributes(layoutParams);

                    // Resets the flag if an earlier request left it set; otherwise showKeyboard
                    // below would return early.
                    hideKeyboard();

                    // The keyboard is requested only if the field took focus, deferred 100 ms so
                    // that it runs after the dialog has been shown.
                    if (activeInput.requestFocus()) {
                        activeInput.postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                showKeyboard();
                            }
                        }, 100);
                    }
                }
            });
        }
        catch (Exception ex) {
            MainActivity.Catch(TAG, "requestTextInput", ex);
        }
    }
}
