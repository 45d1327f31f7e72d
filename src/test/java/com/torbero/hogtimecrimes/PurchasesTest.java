/*
 * Checks MainActivity's purchase messages against the BillingClient in use here. That client knows
 * every product, answers every flow as canceled by the user, and reports as owned only what a test
 * adds. Grants are made by calling addCurrency, addGems and packPurchased directly. Saved totals
 * are read back through requestValues.
 */
package com.torbero.hogtimecrimes;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;

import java.util.Map;

import org.junit.Test;

public class PurchasesTest extends GameSession {

    @Test
    public void purchasesAnsweredUnpaidAreNotPurchased() {
        send("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"10\"}");
        send("purchaseGems", "{\"amount\":\"44\",\"bonus\":\"0\"}");
        send("buySalePack", "{\"packName\":\"packenergy\"}");
        // Each of the three known products gets one currencyNotPurchased, because the billing flow
        // is always answered as canceled.
        assertEquals(3, sent("currencyNotPurchased").size());
    }

    @Test
    public void unknownProductsSendNothing() {
        // Amounts and packs with no matching product must send the game no reply.
        send("purchaseCoins", "{\"amount\":\"7\",\"bonus\":\"10\"}");
        send("purchaseGems", "{\"amount\":\"7\",\"bonus\":\"10\"}");
        send("buySalePack", "{\"packName\":\"packnothing\"}");
        assertTrue(sent("currencyNotPurchased").isEmpty());
    }

    @Test
    public void addCurrencySavesCoinsWithTheBonusAndTurnsAdsOff() {
        send("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"10\"}");
        // The purchase message sets a 10% bonus, so 15000 plus 1500 gives 16500 on top of the
        // default 0 coins.
        activity.addCurrency(15000);
        idle();

        Map<String, String> purchased = sent("currencyPurchased").get(0);
        assertEquals("16500", purchased.get("newAmount"));
        assertEquals("15000", purchased.get("origAmount"));
        assertEquals("0", purchased.get("type"));
        assertEquals("16500", startUpValues().get("CURRENCY"));
        // Any grant is expected to switch ads off.
        assertFalse(activity.hasAds());
    }

    @Test
    public void addGemsSavesGemsWithTheBonus() {
        send("saveValue", "{\"key\":\"GEMS\",\"value\":\"6\"}");
        // 44 gems with a 50% bonus is 44 + 22 = 66, and the 6 already saved makes 72.
        send("purchaseGems", "{\"amount\":\"44\",\"bonus\":\"50\"}");
        activity.addGems(44);
        idle();

        Map<String, String> purchased = sent("currencyPurchased").get(0);
        assertEquals("72", purchased.get("newAmount"));
        assertEquals("1", purchased.get("type"));
        assertEquals("72", startUpValues().get("GEMS"));
        assertFalse(activity.hasAds());
    }

    @Test
    public void packPurchasedNamesThePack() {
        activity.packPurchased(MainActivity.packregen);
        assertEquals("packregen", sent("packPurchased").get(0).get("packType"));
    }

    @Test
    public void anOwnedPurchaseWithABadSignatureGrantsNothing() throws Exception {
        send("purchaseCoins", "{\"amount\":\"15000\",\"bonus\":\"0\"}");
        BillingClient.addOwnedPurchase(new Purchase(
                "{\"productId\":\"hog3coins15000\",\"purchaseToken\":\"token-1\",\"purchaseState\":1}", "bm90IGEgc2lnbmF0dXJl"));
        // Pausing and resuming runs the activity's resume callback again. This owned purchase,
        // with its bad signature, must grant nothing there.
        controller.pause().resume();
        idle();

        assertTrue(sent("currencyPurchased").isEmpty());
        assertEquals("0", startUpValues().get("CURRENCY"));
    }
}
