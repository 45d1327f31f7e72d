// The game's console (the start): plays the native game's part, which is not here. Run by JUnitCore
// under Robolectric, it starts the backend stand-in and MainActivity, then reads lines from
// standard input:
//   <method> <json>                   MainActivity.receiveMessage(method, json), as the game sends it
//   press positive|negative|neutral   clicks that button of the dialog showing
//   back                              presses the back key
// and prints what came back: messages to the game, backend requests, dialogs, started activities.
package nativegame;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;

import com.torbero.hogtimecrimes.MainActivity;

import java.io.BufferedReader;
import java.io.InputStreamReader;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class Console {
    private MainActivity activity;
    private int messagesPrinted = 0;
    private int requestsPrinted = 0;
    private AlertDialog dialogPrinted = null;

    @Test
    public void run() throws Exception {
        Backend.start();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        settle();
        printWhatCameBack();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
        String line;
        while ((line = in.readLine()) != null) {
            String[] words = line.trim().split(" ", 2);
            if (words[0].isEmpty()) {
                continue;
            }
            try {
                if (words[0].equals("press")) {
                    press(words[1]);
                } else if (words[0].equals("back")) {
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
                    activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
                } else {
                    MainActivity.receiveMessage(words[0], words.length > 1 ? words[1] : "{}");
                }
                settle();
            } catch (Throwable e) {
                System.out.println("error: " + e);
            }
            printWhatCameBack();
        }
    }

    /** Waits briefly for the background requests, idling the main looper. */
    public static void settle() throws InterruptedException {
        for (int i = 0; i < 10; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(100);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void press(final String button) {
        int which = button.equals("positive") ? AlertDialog.BUTTON_POSITIVE
                : button.equals("negative") ? AlertDialog.BUTTON_NEGATIVE : AlertDialog.BUTTON_NEUTRAL;
        ShadowAlertDialog.getLatestAlertDialog().getButton(which).performClick();
    }

    private void printWhatCameBack() {
        for (; messagesPrinted < NativeGame.messages.size(); messagesPrinted++) {
            String[] message = NativeGame.messages.get(messagesPrinted);
            System.out.println("game <- " + message[0] + " " + message[1]);
        }
        for (; requestsPrinted < Backend.requests.size(); requestsPrinted++) {
            String[] request = Backend.requests.get(requestsPrinted);
            System.out.println("backend <- " + request[0] + " " + request[1] + " " + request[2]);
        }
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        if (dialog != null && dialog != dialogPrinted && dialog.isShowing()) {
            dialogPrinted = dialog;
            System.out.println("dialog: " + shadowOf(dialog).getTitle() + " / " + shadowOf(dialog).getMessage());
        }
        for (Intent intent = shadowOf(activity).getNextStartedActivity(); intent != null;
                intent = shadowOf(activity).getNextStartedActivity()) {
            System.out.println("started: " + intent.getAction() + " " + intent.getData());
        }
    }
}
