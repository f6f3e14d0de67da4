/*
 * Robolectric tests of the game's text-input dialog. Each test fills a request bundle, has
 * MainActivity.requestTextInput show an AlertDialog, drives its EditText, and checks the JSON
 * messages that GameHost.sent lists for the input event. Done must send status true with the text
 * filtered to the allowed characters. Cancel, the back key and the activity stopping must each
 * send one status-false message. idle runs the main looper's queued work before the checks.
 */
package com.zalsaren.parfilthmsl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Looper;
import android.text.InputType;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class TextInputTest {
    private static final String EVENT = "Event_Input_Text";
    private static final String CANCELLED = "{\"status\":false,\"result\":\"\"}";
    private MainActivity game;

    @Before
    public void startGame() {
        game = GameHost.start();
    }

    /** The game's call; returns the dialog's edit field. */
    private EditText request(String text, String maxlines, String maxchars, String type, String align, String allowed) {
        Bundle b = new Bundle();
        b.putString("title", "Your name");
        b.putString("text", text);
        b.putString("maxlines", maxlines);
        b.putString("maxchars", maxchars);
        b.putString("type", type);
        b.putString("align", align);
        b.putString("allowed", allowed);
        MainActivity.requestTextInput(b);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The dialog's custom view must be the EditText itself, since this cast would fail on any
        // wrapping layout.
        return (EditText) shadowOf(dialog).getView();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void typeChars(EditText field, String chars) {
        // Appends one char at a time, so each char meets the field's input filters on its own, as
        // a keystroke would.
        for (char c : chars.toCharArray()) field.getText().append(c);
    }

    @Test
    public void doneSendsTheTextFilteredToAllowed() {
        EditText field = request("Ann-1", "1", "10", "name", "center", "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz");
        assertEquals("Your name", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertEquals("Ann-1", field.getText().toString());
        // The preset "Ann-1" is shown unfiltered, but of the typed "e!" only 'e' is in allowed, so
        // the field reads "Ann-1e".
        typeChars(field, "e!");
        assertEquals("Ann-1e", field.getText().toString());

        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        idle();

        // The sent result is filtered as well: dropping '-' and '1' from "Ann-1e" leaves "Anne".
        assertEquals(Collections.singletonList("{\"status\":true,\"result\":\"Anne\"}"), GameHost.sent(EVENT));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
        // A stop after Done must not send a second message.
        game.onStop();
        assertEquals(1, GameHost.sent(EVENT).size());
    }

    @Test
    public void cancelBackAndStopEachSendOneFailure() {
        request("a", "1", "10", "", "", "");
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();

        EditText field = request("b", "1", "10", "", "", "");
        // Back reaches the field through onKeyPreIme as a key-up event, with no call on the
        // dialog, so the field itself has to end the entry.
        field.onKeyPreIme(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();

        request("c", "1", "10", "", "", "");
        // The third dialog is still open when the activity stops, so stopping must close it and
        // send the failure.
        game.onStop();
        idle();

        assertEquals(Arrays.asList(CANCELLED, CANCELLED, CANCELLED), GameHost.sent(EVENT));
        assertFalse(ShadowAlertDialog.getLatestAlertDialog().isShowing());
    }

    @Test
    public void fieldFollowsLinesLengthTypeAndAlign() {
        EditText one = request("", "1", "4", "email", "right", "");
        assertTrue(one.isSingleLine());
        assertEquals(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS, one.getInputType());
        assertEquals(Gravity.RIGHT, one.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        typeChars(one, "a@b.c");
        one.onEditorAction(EditorInfo.IME_ACTION_DONE);
        // Read without idle, so the Done message must already be recorded before the looper runs.
        assertEquals("{\"status\":true,\"result\":\"a@b.\"}", GameHost.sent(EVENT).get(0));

        // maxlines "3" must give a multi-line field capped at three lines, with the multi-line
        // input flag set even though type is empty.
        EditText three = request("", "3", "0", "", "left", "");
        assertFalse(three.isSingleLine());
        assertEquals(3, three.getMaxLines());
        assertTrue((three.getInputType() & InputType.TYPE_TEXT_FLAG_MULTI_LINE) != 0);
        assertEquals(Gravity.LEFT, three.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
    }
}
