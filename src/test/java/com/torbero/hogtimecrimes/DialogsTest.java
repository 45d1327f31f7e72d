/*
 * Checks the dialogs and back-key handling that MainActivity offers the game. Each test sends a
 * message, reads the latest AlertDialog through its Robolectric shadow, and clicks buttons to see
 * which replies reach the game. One test instead swaps the JVM-wide uncaught-exception handler and
 * restores it in finally.
 */
package com.torbero.hogtimecrimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.KeyEvent;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class DialogsTest extends GameSession {

    /**
     * Clicks a button of the newest dialog, then idles the main looper so work posted by the click
     * runs. It returns the dialog so its title can still be checked.
     */
    private static AlertDialog press(final int button) {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(button).performClick();
        idle();
        return dialog;
    }

    @Test
    public void showPopupShowsTheMessage() {
        send("showPopup", "{\"message\":\"Level cleared\"}");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Time Crimes!", shadowOf(dialog).getTitle());
        assertEquals("Level cleared", shadowOf(dialog).getMessage());
    }

    @Test
    public void showPopupChoiceSendsTheActionOnOkOnly() {
        String choice = "{\"title\":\"Sale\",\"message\":\"Open the shop?\",\"action\":\"openShop\"}";
        send("showPopupChoice", choice);
        // Negative must send nothing; the choice is then shown again to try the positive button.
        AlertDialog dialog = press(AlertDialog.BUTTON_NEGATIVE);
        assertEquals("Sale", shadowOf(dialog).getTitle());
        assertTrue(sent("openShop").isEmpty());

        send("showPopupChoice", choice);
        press(AlertDialog.BUTTON_POSITIVE);
        assertEquals(1, sent("openShop").size());
    }

    @Test
    public void closeAppAsksThenShutsTheGameDown() {
        send("closeApp", "{}");
        press(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(sent("shutdownApp").isEmpty());

        send("closeApp", "{}");
        AlertDialog dialog = press(AlertDialog.BUTTON_POSITIVE);
        assertEquals("Quit Game", shadowOf(dialog).getTitle());
        assertEquals(1, sent("shutdownApp").size());
    }

    @Test
    public void anUncaughtErrorStillEndsTheApp() throws Exception {
        final Throwable[] ended = new Throwable[1];
        // Saves the JVM-wide handler so finally can put it back. Without this, later tests would
        // run with the recording lambda.
        Thread.UncaughtExceptionHandler platform = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, error) -> ended[0] = error);
        try {
            // The activity is set up after the recorder is installed. An error thrown on a plain
            // thread must still reach the recorder.
            Robolectric.buildActivity(MainActivity.class).setup();
            Thread failing = new Thread(() -> {
                throw new IllegalStateException();
            });
            failing.start();
            // join returns only after the thread has died, and its uncaught-exception handler runs
            // before that. So ended[0] is set before the check.
            failing.join();
            assertTrue(ended[0] instanceof IllegalStateException);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(platform);
        }
    }

    @Test
    public void theBackKeyTellsTheGame() {
        // Only a key-down is dispatched, so the game must hear of the press already at that point.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        assertFalse(sent("pressedBack").isEmpty());
    }
}
