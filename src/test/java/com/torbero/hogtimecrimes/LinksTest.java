/*
 * Checks which pages MainActivity opens for the game's link messages, by taking the next started
 * activity from the activity's Robolectric shadow.
 */
package com.torbero.hogtimecrimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import nativegame.NativeGame;

import org.junit.Test;

public class LinksTest extends GameSession {

    /**
     * Requires that the message started a VIEW intent and returns that intent's URI as text. If
     * nothing was started, getAction on null throws and the test fails.
     */
    private String opened(final String method, final String json) {
        send(method, json);
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        return intent.getData().toString();
    }

    @Test
    public void linkToXPromoAppOpensTheKnownAppsOnly() {
        assertEquals("market://details?id=com.torbero.hogblackstonemysteries",
                opened("linkToXPromoApp", "{\"appId\":\"roll-hog1\"}"));
        assertEquals("market://details?id=com.torbero.hogmysterysociety",
                opened("linkToXPromoApp", "{\"appId\":\"roll-hog2\"}"));
        assertEquals("market://details?id=com.torbero.puzrelicmatch",
                opened("linkToXPromoApp", "{\"appId\":\"roll-puz1\"}"));

        // An app id outside the known ones must start no activity.
        send("linkToXPromoApp", "{\"appId\":\"roll-hog9\"}");
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void reviewRedirectOpensThisApp() {
        assertEquals("market://details?id=com.torbero.hogtimecrimes", opened("reviewRedirect", "{}"));
    }

    @Test
    public void termsAndPrivacyOpenTheirPages() {
        assertEquals("https://www.game-publisher.example/tos.php", opened("showTerms", "{}"));
        assertEquals("https://www.game-publisher.example/pp.php", opened("showPrivacy", "{}"));
    }

    @Test
    public void reviewRedirectSilentRunsTheFlowAndTellsNothing() {
        // The silent flow may neither start an activity nor send any message back to the game.
        send("reviewRedirectSilent", "{}");
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertTrue(NativeGame.messages.isEmpty());
    }
}
