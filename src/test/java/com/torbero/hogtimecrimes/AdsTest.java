/*
 * Drives MainActivity's ad messages the way the game sends them, then checks which replies reach
 * the game, as recorded in NativeGame.messages. Each test starts from the set-up activity and the
 * empty message list that GameSession provides. Tests with a second step clear that list between
 * steps, so replies from the first step don't count.
 */
package com.torbero.hogtimecrimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import nativegame.NativeGame;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

public class AdsTest extends GameSession {

    /**
     * Gives only the function names of the recorded replies, in the order they came, so a whole
     * sequence can be compared with assertEquals.
     */
    private static List<String> functions() {
        List<String> functions = new ArrayList<String>();
        for (String[] message : NativeGame.messages) {
            functions.add(message[0]);
        }
        return functions;
    }

    /**
     * Gives the rewardType of the first reply under this name. If no such reply came, get(0)
     * throws and the test fails.
     */
    private static String reward(final String function) {
        return sent(function).get(0).get("rewardType");
    }

    @Test
    public void showAdShowsTheInterstitialUntilAdsAreOff() {
        send("showAd", "{}");
        // An interstitial is expected to be framed by exactly these two replies, with nothing else
        // sent.
        assertEquals(Arrays.asList("prepareForAdShow", "cleanUpAfterAdShow"), functions());

        NativeGame.messages.clear();
        // After doNoMoreAds, the same message must produce no reply at all.
        activity.doNoMoreAds();
        send("showAd", "{}");
        assertTrue(functions().isEmpty());
    }

    @Test
    public void tryPlayVideoRewardsThenSaysWhenNoAdIsReady() {
        MainActivity.receiveMessage("tryPlayVideo", "{}");
        assertEquals(1, sent("incentVideoDone").size());

        // A second try in the same session is expected to find no video ready, so the reward count
        // must stay at one.
        MainActivity.receiveMessage("tryPlayVideo", "{}");
        assertEquals(1, sent("noVideoShown").size());
        assertEquals("Ads unavailable", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
        assertEquals(1, sent("incentVideoDone").size());
    }

    @Test
    public void timeAndHintAdsGiveTheirRewards() {
        send("tryToShowTimeAd", "{}");
        assertEquals("time", reward("giveBTMReward"));
        NativeGame.messages.clear();
        send("tryToShowHintAd", "{}");
        assertEquals("hint", reward("giveBTMReward"));
        assertTrue(functions().contains("prepareForAdShow"));
    }

    @Test
    public void aPreloadedAdIsReadyAndGivesItsReward() {
        send("preloadTimeAd", "{}");
        assertEquals("time", reward("adLoadBTMReady"));
        send("tryPlayFakeBTMVideo", "{}");
        assertEquals("time", reward("giveBTMReward"));
        NativeGame.messages.clear();
        send("preloadHintAd", "{}");
        assertEquals("hint", reward("adLoadBTMReady"));
    }

    @Test
    public void adsAskedForBeforeTheAdSdkIsReadyAreUnavailable() {
        // This second activity is only created, not fully set up. Its messages reach MainActivity
        // through the static receiveMessage.
        Robolectric.buildActivity(MainActivity.class).create();
        NativeGame.messages.clear();
        MainActivity.receiveMessage("preloadTimeAd", "{}");
        MainActivity.receiveMessage("tryToShowTimeAd", "{}");
        MainActivity.receiveMessage("showAd", "{}");
        // Only these three replies may come, so neither the preload nor the time ad may send
        // adLoadBTMReady or giveBTMReward.
        assertEquals(Arrays.asList("prepareForAdShow", "cleanUpAfterAdShow", "prepareForAdShow"), functions());
    }

    @Test
    public void tryShowBTMAdFallsBackToTokenOrGem() {
        // The type field picks the fallback: "0" is expected to give a token and "1" a gem.
        send("tryShowBTMAd", "{\"type\":\"0\"}");
        assertEquals("token", reward("fallbackBTM"));
        NativeGame.messages.clear();
        send("tryShowBTMAd", "{\"type\":\"1\"}");
        assertEquals("gem", reward("fallbackBTM"));
    }
}
