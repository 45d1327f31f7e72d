// Stand-in for the game's native library (roll-hog3, C++ on Cocos2d-x), which is not here: a
// Robolectric shadow of MainActivity whose receiveMessageFromJava records each message the game
// gets, for the console and the tests to read.
package nativegame;

import com.torbero.hogtimecrimes.MainActivity;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@Implements(MainActivity.class)
public class NativeGame extends ShadowActivity {

    /** Each message the game got, in order: { function, params }. */
    public static final List<String[]> messages = new CopyOnWriteArrayList<String[]>();

    @Implementation
    protected void receiveMessageFromJava(final String function, final String params) {
        messages.add(new String[] {function, params});
    }
}
