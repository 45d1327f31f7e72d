/*
 * Checks that values the game saves come back in the start-up values it asks for, and that
 * accepting the terms also records AppLovin consent.
 */
package com.torbero.hogtimecrimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.applovin.sdk.AppLovinPrivacySettings;

import java.util.Map;

import org.junit.Test;

public class SavedValuesTest extends GameSession {

    @Test
    public void requestValuesGivesDefaultsFirstThenWhatWasSaved() {
        // A fresh session must see the defaults, with IS_FIRST "1"; the next request reports "0".
        Map<String, String> first = startUpValues();
        assertEquals("1", first.get("IS_FIRST"));
        assertEquals("0", first.get("CURRENCY"));
        assertEquals("50", first.get("ENERGY"));
        assertEquals("NONE", first.get("USER_NAME"));

        send("saveValue", "{\"key\":\"CURRENCY\",\"value\":\"250\"}");
        Map<String, String> second = startUpValues();
        assertEquals("0", second.get("IS_FIRST"));
        assertEquals("250", second.get("CURRENCY"));
    }

    @Test
    public void acceptTermsIsSavedForTheGameAndGivesConsent() {
        assertEquals("0", startUpValues().get("ACCEPTED_TERMS"));
        // Consent is read from the AppLovin SDK itself, so acceptTerms must pass it on, not only
        // save ACCEPTED_TERMS.
        assertFalse(AppLovinPrivacySettings.hasUserConsent(activity));
        send("acceptTerms", "{}");
        assertEquals("1", startUpValues().get("ACCEPTED_TERMS"));
        assertTrue(AppLovinPrivacySettings.hasUserConsent(activity));
    }
}
