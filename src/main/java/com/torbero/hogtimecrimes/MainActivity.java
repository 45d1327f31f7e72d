/*
 * Bridges a Cocos2d-x game running in native code to Android services. The game calls
 * receiveMessage with a method name and a JSON object string; the string is parsed into a map and
 * the call is dispatched to an instance method on the activity stored in mainActivity. Results go
 * back through callCocosFunction, which flattens a string map into "key=value|key=value" text for
 * the native receiveMessageFromJava. Game state is kept as strings in one SharedPreferences file
 * and replayed to the game by requestValues. Purchases run through the Play Billing client, are
 * verified against an embedded RSA key, credited locally, consumed and reported to AppsFlyer,
 * while AppLovin MAX ads share one pending reward callback. onCreate must run first, because it
 * sets the static activity and context that the bridge and HTTP helpers use, and it starts billing
 * and ad loading.
 */
package com.torbero.hogtimecrimes;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;
import android.util.Pair;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;
import com.applovin.mediation.MaxAd;
import com.applovin.mediation.MaxAdListener;
import com.applovin.mediation.MaxError;
import com.applovin.mediation.MaxReward;
import com.applovin.mediation.MaxRewardedAdListener;
import com.applovin.mediation.ads.MaxInterstitialAd;
import com.applovin.mediation.ads.MaxRewardedAd;
import com.applovin.sdk.AppLovinPrivacySettings;
import com.applovin.sdk.AppLovinSdk;
import com.applovin.sdk.AppLovinSdkConfiguration;
import com.appsflyer.AppsFlyerInAppPurchaseValidatorListener;
import com.appsflyer.AppsFlyerLib;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.play.core.review.ReviewInfo;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;
import com.google.android.play.core.tasks.OnCompleteListener;
import com.google.android.play.core.tasks.Task;

import java.io.IOException;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.util.EntityUtils;
import org.cocos2dx.lib.Cocos2dxActivity;

/**
 * The activity implements both AppLovin listener interfaces itself, so one set of callbacks serves
 * the interstitial and the rewarded unit. Each callback tells the two apart by comparing the ad's
 * unit id with the constants below.
 */
public class MainActivity extends Cocos2dxActivity implements MaxAdListener,
        MaxRewardedAdListener {

    static {
        // Loads the native game library when the class is first used, so the native
        // receiveMessageFromJava can bind before any instance calls it; the name must stay in step
        // with getLibName.
        System.loadLibrary("roll-hog3");
    }

    /**
     * Sentinel meaning no video is being awaited; it is the starting value of waitingVideoType.
     */
    private static final int TYPE_NONE = -1;

    /**
     * Used both to create the ad objects and to route listener callbacks by matching
     * MaxAd.getAdUnitId(). The two ids must differ, or every callback would take the interstitial
     * branch, since that branch is tested first.
     */
    private static final String APPLOVIN_INTERSTITIAL_AD_ID = "YOUR_APPLOVIN_INTERSTITIAL_AD_UNIT_ID";
    private static final String APPLOVIN_REWARDED_AD_ID = "YOUR_APPLOVIN_REWARDED_AD_UNIT_ID";

    private static final String hostname = "http://api.game-backend.example";

    private MaxInterstitialAd interstitialAd;

    private MaxRewardedAd rewardedAd;
    /**
     * Count of consecutive load failures that sets the retry delay in onAdLoadFailed. onAdLoaded
     * resets it to zero, and it is shared by both ad units.
     */
    private int retryAttempt;

    private boolean IS_AMAZON = false;
    private boolean IS_ANDROID = true;
    private boolean IS_NOOK = false;
    private boolean declinedMail = false;
    boolean isWaiting = false;
    private final String DEFAULT_AD_FILTER = "default";
    private final String HELPER_AD_FILTER = "helper";
    List<SuccessFailureHandler> currentLoginHandlers = new ArrayList<>();
    private int waitingVideoType = TYPE_NONE;
    ArrayList<Pair<String, Integer>> weights = new ArrayList<>();
    boolean reShowOptin = false;

    private SuccessFailureHandler pendingGooglePlayLoginHandler = null;


    /**
     * Entry point called from native code. The params text is parsed once before dispatch, so an
     * unparsable payload reaches the handler as an empty map and its keys read as null. Dispatch
     * goes through the static mainActivity, so it needs onCreate to have run. A name that matches
     * no branch is ignored without any reply to the game.
     */
    public static void receiveMessage(final String methodName, final String params) {
        Map<String, Object> objParams = MainActivity.parseParams(params);
        if (methodName.equals("requestValues")) {
            mainActivity.requestValues();
        } else if (methodName.equals("showPopup")) {
            mainActivity.showPopup(objParams);
        } else if (methodName.equals("showPopupChoice")) {
            mainActivity.showPopupChoice(objParams);
        } else if (methodName.equals("saveValue")) {
            mainActivity.saveValue(objParams);
        } else if (methodName.equals("purchaseCoins")) {
            mainActivity.purchaseCoins(objParams);
        } else if (methodName.equals("buySalePack")) {
            mainActivity.buySalePack(objParams);
        } else if (methodName.equals("purchaseGems")) {
            mainActivity.purchaseGems(objParams);
        } else if (methodName.equals("logData")) {
            mainActivity.logData(objParams);
        } else if (methodName.equals("makeWebRequest")) {
            mainActivity.makeWebRequest(objParams);
        } else if (methodName.equals("saveUserDetails")) {
            mainActivity.saveUserDetails(objParams);
        } else if (methodName.equals("refreshLocalNotifs")) {
            mainActivity.refreshLocalNotifs(objParams);
        } else if (methodName.equals("postScore")) {
            mainActivity.postScore(objParams);
        } else if (methodName.equals("showLeaderboard")) {
            mainActivity.showLeaderboard(objParams);
        } else if (methodName.equals("unlockAchievement")) {
            mainActivity.unlockAchievement(objParams);
        } else if (methodName.equals("closeApp")) {
            mainActivity.closeApp();
        } else if (methodName.equals("scheduleSaleReminder")) {
            mainActivity.scheduleSaleReminder(objParams);
        } else if (methodName.equals("cancelSaleReminders")) {
            mainActivity.cancelSaleReminders(objParams);
        } else if (methodName.equals("linkToXPromoApp")) {
            mainActivity.linkToXPromoApp(objParams);
        } else if (methodName.equals("reviewRedirect")) {
            mainActivity.reviewRedirect(objParams);
        } else if (methodName.equals("reviewRedirectSilent")) {
            mainActivity.reviewRedirectSilent(objParams);
        } else if (methodName.equals("showAd")) {
            mainActivity.showAd(objParams);
        } else if (methodName.equals("tryPlayVideo")) {
            mainActivity.tryPlayVideo(objParams);
        } else if (methodName.equals("scheduleDailyBonusNotif")) {
            mainActivity.scheduleDailyBonusNotif(objParams);
        } else if (methodName.equals("tryShowBTMAd")) {
            mainActivity.tryShowBTMAd(objParams);
        } else if (methodName.equals("tryPlayFakeBTMVideo")) {
            mainActivity.tryPlayFakeBTMVideo(objParams);
        } else if (methodName.equals("tryToShowTimeAd")) {
            mainActivity.tryToShowTimeAd(objParams);
        } else if (methodName.equals("preloadTimeAd")) {
            mainActivity.preloadTimeAd(objParams);
        } else if (methodName.equals("tryToShowHintAd")) {
            mainActivity.tryToShowHintAd(objParams);
        } else if (methodName.equals("preloadHintAd")) {
            mainActivity.preloadHintAd(objParams);
        } else if (methodName.equals("shareStaffingWallpost")) {
            mainActivity.shareStaffingWallpost(objParams);
        } else if (methodName.equals("logFirebaseData")) {
            mainActivity.logFirebaseData(objParams);
        } else if (methodName.equals("showTerms")) {
            mainActivity.showTerms(objParams);
        } else if (methodName.equals("showPrivacy")) {
            mainActivity.showPrivacy(objParams);
        } else if (methodName.equals("acceptTerms")) {
            mainActivity.acceptTerms(objParams);
        }

    }

    private static final int DAILYBONUSNOTIF_ID = 97;

    private void logFirebaseData(final Map<String, Object> params) {
        String action = (String) params.get("action");
        logFirebaseLocal(action, params);
    }

    private void logFirebaseLocal(final String action, final Map<String, Object> params) {
    }

    private String notNull(String string) {
        if (string == null) {
            return "";
        }
        return string;
    }

    /**
     * Prepares the game, records TIME_AD as the pending ad and logs the attempt, then asks
     * showRewardedAd to play. A granted reward credits the time reward through
     * onAdRewardConfirmation. A failed display and a missing ready ad both go to
     * globalOnRewardFailed, which clears the pending name and asks the game to clean up.
     */
    public void tryToShowTimeAd(final Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        pendingLongAdName = TIME_AD;
        logAction("ad_rew_at", "time", null);
        showRewardedAd(new RewardCallback() {
            public void onRewardGranted() {
                onAdRewardConfirmation(TIME_AD);
            }

            public void onRewardFailed() {
                globalOnRewardFailed(TIME_AD);
            }

            public void onRewardUnavailable() {
                globalOnRewardFailed(TIME_AD);
            }
        });
    }

    /**
     * Loads nothing itself. It records TIME_AD as pending and, when the shared rewarded ad is
     * already loaded, sends adLoadBTMReady with rewardType "time" so the game can offer the
     * option. If no ad is ready nothing is sent; loading goes on through createRewardedAd and the
     * reload calls in the listener callbacks.
     */
    public void preloadTimeAd(final Map<String, Object> params) {
        {
            pendingLongAdName = TIME_AD;
            if (rewardedAd != null && rewardedAd.isReady()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("rewardType", "time");
                callCocosFunction("adLoadBTMReady", map);
            }
        }
    }

    /**
     * Same flow as tryToShowTimeAd with HINT_AD and the "hint" log label, so a granted reward ends
     * in a giveBTMReward call with rewardType "hint".
     */
    public void tryToShowHintAd(final Map<String, Object> params) {
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        pendingLongAdName = HINT_AD;
        logAction("ad_rew_at", "hint", null);
        showRewardedAd(new RewardCallback() {
            public void onRewardGranted() {
                onAdRewardConfirmation(HINT_AD);
            }

            public void onRewardFailed() {
                globalOnRewardFailed(HINT_AD);
            }

            public void onRewardUnavailable() {
                globalOnRewardFailed(HINT_AD);
            }
        });
    }

    /**
     * Counterpart of preloadTimeAd for hints: it marks HINT_AD pending and reports readiness with
     * rewardType "hint" only when an ad is already loaded.
     */
    public void preloadHintAd(final Map<String, Object> params) {
        {
            pendingLongAdName = HINT_AD;
            if (rewardedAd != null && rewardedAd.isReady()) {
                Map<String, String> map = new HashMap<String, String>();
                map.put("rewardType", "hint");
                callCocosFunction("adLoadBTMReady", map);
            }
        }
    }

    /**
     * Credits whichever rewarded ad was last marked pending by a preload, show or tryShowBTMAd
     * call.
     */
    private void tryPlayFakeBTMVideo(final Map<String, Object> params) {
        // The pending name is copied before the ad plays, so the reward goes to the ad that was
        // pending at this moment even if the field changes while the video runs.
        final String useAdType = pendingLongAdName;
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        // Turns the pending name into the short label used in the attempt log; a name outside the
        // five known ones logs nothing.
        if (SCORE_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "score", null);
        } else if (LEVEL_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "level", null);
        } else if (ENERGY_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "energy", null);
        } else if (TIME_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "time", null);
        } else if (HINT_AD.equals(pendingLongAdName)) {
            logAction("ad_rew_at", "hint", null);
        }
        // Only a granted reward has an effect here; an unready ad or a failed display sends
        // nothing to the game.
        showRewardedAd(new RewardCallback() {
            public void onRewardGranted() {
                onAdRewardConfirmation(useAdType);
            }

            public void onRewardUnavailable() {
            }

            public void onRewardFailed() {
            }
        });
    }

    /**
     * Logs completion under the "rewarded" label and tells the game incentVideoDone; the native
     * call is posted to the GL thread so the engine receives it on its own thread.
     */
    private void incentivizedAdCompleted() {
        logFirebaseLocal("rewarded_ad_complete", new HashMap<String, Object>());
        logAction("ad_rew_sh", "rewarded", null);
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("incentVideoDone", new HashMap<String, String>());
            }
        });
    }

    /**
     * Rewarded video with no named reward. A granted reward goes to incentivizedAdCompleted, and
     * when no ad is ready the user sees an "Ads unavailable" dialog and the game receives
     * noVideoShown.
     */
    private void tryPlayVideo(final Map<String, Object> params) {
        logAction("ad_rew_at", "rewarded", null);
        showRewardedAd(new RewardCallback() {
            public void onRewardGranted() {
                incentivizedAdCompleted();
            }

            public void onRewardUnavailable() {
                MainActivity.this.showNoVideoAvailable();
            }

            public void onRewardFailed() {

            }

        });

    }

    /**
     * Logs the attempt and sends prepareForAdShow before checking readiness, so the game receives
     * it even when nothing is shown. When the ad is shown, onAdHidden later sends
     * cleanUpAfterAdShow.
     */
    private void actuallyShowAd() {
        logAction("ad_int_at", "interstitial", null);
        callCocosFunction("prepareForAdShow", new HashMap<String, String>());
        // interstitialAd stays null until the AppLovin SDK finishes initializing, so early calls
        // only log and prepare.
        if (interstitialAd != null && interstitialAd.isReady()) {
            logFirebaseLocal("interstitial_watched", new HashMap<String, Object>());
            interstitialAd.showAd();
        } else if (interstitialAd != null) {
            // An existing but unready interstitial starts a load here; nothing is shown on this
            // call, and a later call may find it ready.
            interstitialAd.loadAd();
        }
    }

    /**
     * Skips interstitials once NO_MORE_ADS is set; doNoMoreAds sets it after a coin or gem
     * purchase. Rewarded ads do not pass through this check.
     */
    private void showAd(final Map<String, Object> params) {
        if (!hasAds()) {
            return;
        }
        actuallyShowAd();
    }

    public void shareStaffingWallpost(final Map<String, Object> params) {
    }

    public void refreshLocalNotifs(final Map<String, Object> params) {
    }

    public void scheduleDailyBonusNotif(final Map<String, Object> params) {
    }

    public void scheduleSaleReminder(final Map<String, Object> params) {
    }

    public void cancelSaleReminders(final Map<String, Object> params) {
    }

    /**
     * Opens this app's own store listing through a market-scheme view intent built from the
     * package name.
     */
    public void reviewRedirect(final Map<String, Object> params) {
        Uri uri = Uri.parse("market://details?id=" + getPackageName());
        Intent goToMarket = new Intent();
        goToMarket.setAction(Intent.ACTION_VIEW);
        goToMarket.setData(uri);
        startActivity(goToMarket);
    }

    /**
     * Uses the Play in-app review API. It first requests a ReviewInfo, and only when that request
     * succeeds does it launch the review flow on mainActivity. The outcome is not reported to the
     * game, and the API does not say whether a review was written.
     */
    public void reviewRedirectSilent(final Map<String, Object> params) {
        final ReviewManager manager = ReviewManagerFactory.create(mainActivity);
        Task<ReviewInfo> request = manager.requestReviewFlow();
        request.addOnCompleteListener(new OnCompleteListener<ReviewInfo>() {
            @Override
            public void onComplete(Task<ReviewInfo> task) {
                // We can get the ReviewInfo object
                if (task.isSuccessful()) {
                    ReviewInfo reviewInfo = task.getResult();
                    Task<Void> flow = manager.launchReviewFlow(mainActivity, reviewInfo);
                    flow.addOnCompleteListener(new OnCompleteListener<Void>() {
                        @Override
                        public void onComplete(Task<Void> task2) {
                            // The flow has finished. The API does not indicate whether the user
                            // reviewed or not, or even whether the review dialog was shown. Thus, no
                            // matter the result, we continue our app flow.
                            if (task2.isSuccessful()) {
                                task.isSuccessful();
                            }
                        }
                    });
                }
            }
        });

    }

    /**
     * Maps one of three known cross-promotion app ids from the game to a fixed store package and
     * opens its listing. Any other id does nothing. The "appId" key must be present, since equals
     * is called on the value.
     */
    public void linkToXPromoApp(final Map<String, Object> params) {
        String appId = (String) params.get("appId");
        if (appId.equals("roll-hog1")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.hogblackstonemysteries");
            Intent goToMarket = new Intent();
            goToMarket.setAction(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } else if (appId.equals("roll-hog2")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.hogmysterysociety");
            Intent goToMarket = new Intent();
            goToMarket.setAction(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        } else if (appId.equals("roll-puz1")) {
            Uri uri = Uri.parse("market://details?id=com.torbero.puzrelicmatch");
            Intent goToMarket = new Intent();
            goToMarket.setAction(Intent.ACTION_VIEW);
            goToMarket.setData(uri);
            startActivity(goToMarket);
        }
    }

    /**
     * Asks for confirmation on the UI thread. "Yes" does not finish the activity here; it posts
     * shutdownApp to the game through the main looper so the game runs its own shutdown. "No" only
     * dismisses the dialog.
     */
    public void closeApp() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Quit Game")
                        .setMessage("Are you sure you want to close the game?")
                        .setNegativeButton("No", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {

                            }
                        })
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // ask the game to shut down
                                new Handler(getContext().getMainLooper()).post(new Runnable() {
                                    @Override
                                    public void run() {
                                        callCocosFunction("shutdownApp", new HashMap<String, String>());
                                    }
                                });
                            }
                        }).show();
            }
        });
    }

    @Override
    public void onStart() {
        super.onStart();
    }

    /**
     * Shows the dialog on the UI thread and, separately, sends noVideoShown to the game on the GL
     * thread, so the game is told at once instead of after the user dismisses the dialog.
     */
    void showNoVideoAvailable() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                .setTitle("Ads unavailable")
                        .setMessage("Sorry, the ad server has no ads to serve at this time!")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });

        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("noVideoShown", new HashMap<String, String>());
            }
        });
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    void showVideoFailed() {
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                .setTitle("Ads unavailable")
                        .setMessage("Sorry, there was an error trying to display your ad!")
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * Returns the same library name loaded in the static initializer; the two must change
     * together.
     */
    @Override
    public String getLibName() {
        return "roll-hog3";
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Builds the Base64 text of the RSA public key by joining three fragments and deleting every
     * '!' and '*' character. The asterisk is escaped because replaceAll takes a regular
     * expression. isSignatureValid decodes the result as an X.509 key and handlePurchase passes it
     * to AppsFlyer, so any edit to the fragments must still leave valid Base64 after the strip.
     */
    public String getPublicKey() {
        String interveolaped = ("!M*I*IBIjANBgkqhk" + getMiddle() + "qf!uXUN*abqO9JtZgXyvb44WITPUJkWh1ZfFVNXdgFis5jAb!XaSIhPuwTW2VlAFwIDAQAB");
        return interveolaped.replaceAll("!", "").replaceAll("\\*", "");
    }

    /**
     * Middle fragment for getPublicKey. It carries the same '!' and '*' filler characters that
     * getPublicKey removes, so it is only usable after that step.
     */
    private String getMiddle() {
        return "!iG9w0!BAQEFAAOCAQ8AMIIBC*gKCAQEAiUb5XDe!QCcdhQ1U!MB6oG6Bs7TnR5HT0mY4taEAXji4CpOiqgii8Qn1Id2TI6i*Ay7r0uE!6axzGBdfOvh6GjowoSXOgP9Yl1ggRJbhCMp4FTmTHoBo3*L6nS+yxB!BRIQQhohi6rdqkQ1cg0wXrTRESkv*21ZPIjbOPbFekLHusgC86Hqiz!FWzO9FKQgHT5uGITt80OnIAYP9p*lmGxWPMdueTRYqLaS2T1o0jJRW!say1TNiawFjQS9aQ8kAF9dmQXmm4t*+5sOxuNIi1mDKXSSpY/ZgLRo!*";

    }

    /**
     * Set to the activity in onCreate and read through getContext by the worker threads in
     * doWebRequest and doPostWebRequest to reach the main looper, and by the AppsFlyer validation
     * call. It is null until onCreate runs.
     */
    private static Context mContext;
    /**
     * Instance that the static receiveMessage dispatches to; it is set at the start of onCreate
     * and replaced by each new activity instance.
     */
    public static MainActivity mainActivity;

    private static boolean triedToStartGoogle = false;

    public static Context getContext() {
        return mContext;
    }

    /**
     * Coin product ids. purchaseCoins builds the id as "hog3coins" plus the amount, and
     * getSkuCoins parses the digits after "coins" as the amount to credit, so hog3coins15000
     * credits 15000 coins.
     */
    public static final String coins_15000 = "hog3coins15000";
    public static final String coins_31750 = "hog3coins31750";
    public static final String coins_64500 = "hog3coins64500";
    public static final String coins_131250 = "hog3coins131250";
    public static final String coins_350000 = "hog3coins350000";

    /**
     * Gem ids follow the same pattern: purchaseGems builds "hog3gems" plus the amount, and
     * getSkuGems parses the suffix, so hog3gems44 credits 44 gems.
     */
    public static final String gems_44 = "hog3gems44";
    public static final String gems_93 = "hog3gems93";
    public static final String gems_190 = "hog3gems190";
    public static final String gems_395 = "hog3gems395";
    public static final String gems_999 = "hog3gems999";

    /**
     * Pack ids share the "rollhog3pack" prefix that isPack tests. buySalePack builds them as
     * "rollhog3" plus the game's pack name, so the game passes names such as "packenergy".
     */
    public static final String packenergy = "rollhog3packenergy";
    public static final String packenergyitems = "rollhog3packenergyitems";
    public static final String packlevels = "rollhog3packlevels";
    public static final String packchests = "rollhog3packchests";
    public static final String packhints = "rollhog3packhints";
    public static final String packcurrency = "rollhog3packcurrency";
    public static final String packregen = "rollhog3packregen";

    /**
     * Bonus percentage string from the latest purchaseCoins or purchaseGems call. addCurrency and
     * addGems read it when the purchase result arrives, which may be well after the flow was
     * launched.
     */
    private String pendingBonus;

    /**
     * Fixed USD list prices per product id, used for the purchase log labels and the revenue value
     * sent to AppsFlyer; the store's localized price in SkuDetails is not read. A null or unknown
     * id gives 0.0, including the empty PENDING_SKU left after a validator callback.
     */
    private Double getPrice(final String iap) {
        if (iap == null) {
            return 0.0;
        }

        if (iap.equals(coins_15000)) {
            return 4.99;
        } else if (iap.equals(coins_31750)) {
            return 9.99;
        } else if (iap.equals(coins_64500)) {
            return 19.99;
        } else if (iap.equals(coins_131250)) {
            return 39.99;
        } else if (iap.equals(coins_350000)) {
            return 99.99;
        } else if (iap.equals(gems_44)) {
            return 4.99;
        } else if (iap.equals(gems_93)) {
            return 9.99;
        } else if (iap.equals(gems_190)) {
            return 19.99;
        } else if (iap.equals(gems_395)) {
            return 39.99;
        } else if (iap.equals(gems_999)) {
            return 99.99;
        } else if (iap.equals(packenergy)) {
            return 9.99;
        } else if (iap.equals(packenergyitems)) {
            return 2.99;
        } else if (iap.equals(packlevels)) {
            return 19.99;
        } else if (iap.equals(packchests)) {
            return 9.99;
        } else if (iap.equals(packhints)) {
            return 7.99;
        } else if (iap.equals(packregen)) {
            return 9.99;
        } else if (iap.equals(packcurrency)) {
            return 9.99;
        }
        return 0.0;
    }

    /**
     * Launches the Play purchase flow for a pack. Results arrive later in
     * purchasesUpdatedListener, not here.
     */
    public void buySalePack(final Map<String, Object> params) {
        String packName = (String) params.get("packName");
        String pid = "rollhog3" + packName;

        // Details come from skuDetailsMap, which querySkuDetails fills once billing connects; any
        // exception while building or launching the flow is caught and nothing is sent to the
        // game.
        SkuDetails details = skuDetailsMap.get(pid);
        try {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setSkuDetails(details);
            BillingFlowParams flowParams = builder.build();
            billingClient.launchBillingFlow(this, flowParams);
        } catch (Exception e)
        {

        }
    }

    /**
     * Launches the purchase flow for a coin product chosen by amount, for example amount "31750"
     * selects hog3coins31750.
     */
    public void purchaseCoins(final Map<String, Object> params) {
        String amount = (String) params.get("amount");
        String pid = "hog3coins" + amount;
        String bonus = (String) params.get("bonus");
        // The bonus must be stored before launching, because addCurrency reads it only when the
        // asynchronous purchase result is handled.
        pendingBonus = bonus;

        SkuDetails details = skuDetailsMap.get(pid);
        // launchBillingFlow
        try {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setSkuDetails(details);
            BillingFlowParams flowParams = builder.build();
            billingClient.launchBillingFlow(this, flowParams);
        } catch (Exception e)
        {

        }
    }

    /**
     * Same as purchaseCoins for gems: amount "93" selects hog3gems93, and the stored bonus is read
     * later by addGems.
     */
    public void purchaseGems(final Map<String, Object> params) {
        String amount = (String) params.get("amount");
        String pid = "hog3gems" + amount;
        String bonus = (String) params.get("bonus");
        pendingBonus = bonus;

        SkuDetails details = skuDetailsMap.get(pid);
        // launchBillingFlow
        try {
            BillingFlowParams.Builder builder = BillingFlowParams.newBuilder()
                    .setSkuDetails(details);
            BillingFlowParams flowParams = builder.build();
            billingClient.launchBillingFlow(this, flowParams);
        } catch (Exception e)
        {

        }
    }

    /**
     * Prefix test that handlePurchase uses to route pack ids; null gives false.
     */
    private boolean isPack(final String sku) {
        if (sku != null) {
            if (sku.startsWith("rollhog3pack")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix test for coin ids; handlePurchase checks it after isPack, and null gives false.
     */
    private boolean isCoins(final String sku) {
        if (sku != null) {
            if (sku.startsWith("hog3coins")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Prefix test for gem ids, checked last in handlePurchase; null gives false.
     */
    private boolean isGems(final String sku) {
        if (sku != null) {
            if (sku.startsWith("hog3gems")) {
                return true;
            }
        }
        return false;
    }

    /**
     * Parses the text after the first "coins" as a long, so hog3coins131250 gives 131250. Null
     * gives 0. An id with no digits after "coins" makes split or parseLong throw.
     */
    private long getSkuCoins(final String sku) {
        if (sku != null) {
            return Long.parseLong(sku.split("coins")[1]);
        }
        return 0;
    }

    /**
     * Parses the text after the first "gems" as a long, so hog3gems395 gives 395. Null gives 0,
     * and a missing or non-numeric suffix throws.
     */
    private long getSkuGems(final String sku) {
        if (sku != null) {
            return Long.parseLong(sku.split("gems")[1]);
        }
        return 0;
    }

    /**
     * Maps a pack id to the type name the game expects, which is the id without its "rollhog3"
     * prefix, and sends packPurchased. An id that matches no pack leaves the type empty. The type
     * is also kept in PENDING_LOG so the AppsFlyer success callback can log it.
     */
    public void packPurchased(final String sku) {
        String type = "";
        if (sku.equals(packenergy)) {
            type = "packenergy";
        } else if (sku.equals(packenergyitems)) {
            type = "packenergyitems";
        } else if (sku.equals(packhints)) {
            type = "packhints";
        } else if (sku.equals(packchests)) {
            type = "packchests";
        } else if (sku.equals(packlevels)) {
            type = "packlevels";
        } else if (sku.equals(packcurrency)) {
            type = "packcurrency";
        } else if (sku.equals(packregen)) {
            type = "packregen";
        }
        PENDING_LOG = type;
        Map<String, String> map = new HashMap<String, String>();
        map.put("packType", type);
        callCocosFunction("packPurchased", map);
    }

    /**
     * Credits a coin purchase to the locally stored balance and tells the game the new total.
     */
    public void addCurrency(long amount) {
        String currencyString = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(CURRENCY_VALUE, CURRENCY_VALUE_DEFAULT);
        // The bonus is pendingBonus percent of the amount, truncated toward zero. pendingBonus
        // must hold an integer string, otherwise parseInt throws.
        int bonusInt = Integer.parseInt(pendingBonus);
        double bonusD = bonusInt;
        // Example: amount 15000 with bonus "20" gives 20 / 100 × 15000 = 3000, so 18000 coins are
        // added in total.
        bonusD = (bonusD / 100.0) * (int) amount;
        bonusInt = (int) bonusD;
        // A negative bonus percentage is clamped so the buyer never receives less than the base
        // amount.
        if (bonusInt < 0) {
            bonusInt = 0;
        }
        // Any coin purchase also switches off interstitials through NO_MORE_ADS.
        doNoMoreAds();
        Long currency = Long.valueOf(currencyString);
        currency += amount;
        currency += bonusInt;
        // The stored balance is a decimal string. The write is committed synchronously before the
        // game is told, so a requestValues call right after sees the new value.
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(CURRENCY_VALUE, String.valueOf(currency)).commit();
        final Map<String, String> map = new HashMap<String, String>();
        map.put("newAmount", String.valueOf(currency));
        map.put("origAmount", String.valueOf(amount));
        map.put("type", "0");
        // PENDING_LOG holds the total credited, base plus bonus, for the "purchase" event logged
        // after AppsFlyer validates the purchase, for example "18000".
        PENDING_LOG = String.valueOf(amount + bonusInt);
        Runnable runnable = new Runnable() {
            public void run() {
                callCocosFunction("currencyPurchased", map);
            }
        };
        // The notification is posted to the GL thread, and its type "0" tells the game the total
        // is coins.
        this.runOnGLThread(runnable);
    }

    /**
     * Mirror of addCurrency for gems. A bonus of "10" on 190 gems gives 19 extra, so 209 are
     * added; the total is stored under GEMS and reported with type "1".
     */
    public void addGems(long amount) {
        String gemsString = getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(GEMS_VALUE, GEMS_VALUE_DEFAULT);
        int bonusInt = Integer.parseInt(pendingBonus);
        double bonusD = bonusInt;
        bonusD = (bonusD / 100.0) * (int) amount;
        bonusInt = (int) bonusD;
        if (bonusInt < 0) {
            bonusInt = 0;
        }
        doNoMoreAds();
        Long gems = Long.valueOf(gemsString);
        gems += amount;
        gems += bonusInt;
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(GEMS_VALUE, String.valueOf(gems)).commit();
        final Map<String, String> map = new HashMap<String, String>();
        map.put("newAmount", String.valueOf(gems));
        map.put("origAmount", String.valueOf(amount));
        map.put("type", "1");
        PENDING_LOG = String.valueOf(amount + bonusInt);
        Runnable runnable = new Runnable() {
            public void run() {
                callCocosFunction("currencyPurchased", map);
            }
        };
        this.runOnGLThread(runnable);
    }

    /**
     * Tells the game about the back press, then lets the default handling run, which finishes the
     * activity.
     */
    @Override
    public void onBackPressed() {
        callCocosFunction("pressedBack", new HashMap<String, String>());
        super.onBackPressed();
    }

    /**
     * Reports back-key downs to the game, then returns whatever the default key handling returns.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            callCocosFunction("pressedBack", new HashMap<String, String>());
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Reports only the first down event of a back press and ignores auto-repeat; the event still
     * goes on to the default dispatch.
     */
    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        if (event.getKeyCode() == KeyEvent.KEYCODE_BACK
                && event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
            callCocosFunction("pressedBack", new HashMap<String, String>());
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    /**
     * Name of the single SharedPreferences file that holds all game state. Every value is stored
     * as a string, and saveValue lets the game write any key.
     */
    public static final String PREFS_NAME = "DEFAULT";
    /**
     * These three keys are not stored; requestValues sends them with fixed values.
     */
    private static final String USE_SMALL_BUTTONS = "USE_SMALL_BUTTONS";
    private static final String RUNTIME = "RUNTIME";
    private static final String LOAD_ANDROID = "LOAD_ANDROID";


    /**
     * Each default is what requestValues reports for a key that was never written. The value
     * formats are read by the game, not parsed here.
     */
    private static final String CURRENCY_VALUE = "CURRENCY";
    private static final String CURRENCY_VALUE_DEFAULT = "0";
    private static final String ITEMS_VALUE = "ITEMS";
    private static final String ITEMS_VALUE_DEFAULT ="0,0:0_0,1:0";
    private static final String ENERGY_VALUE = "ENERGY";
    private static final String ENERGY_VALUE_DEFAULT = "50";

    private static final String HIGH_SCORES_VALUE = "HIGH_SCORES";
    private static final String HIGH_SCORES_VALUE_DEFAULT = "0,0";
    private static final String QUESTS_VALUE = "QUESTS";
    private static final String QUESTS_VALUE_DEFAULT = "0,0,0";
    private static final String COMPLETED_QUESTS_VALUE = "COMPLETED_QUESTS";
    private static final String COMPLETED_QUESTS_VALUE_DEFAULT = "-1";
    private static final String LEVEL_MODE_VALUE = "LEVEL";
    private static final String LEVEL_MODE_VALUE_DEFAULT = "0,0";
    private static final String BONUSES_VALUE = "BONUSES";
    private static final String BONUSES_VALUE_DEFAULT = "energyregen:0,0_gold:0,0";
    private static final String MASTERY_VALUE = "MASTERY";
    private static final String MASTERY_VALUE_DEFAULT = "0,0:1,0";
    private static final String EXPERIENCE_VALUE = "EXPERIENCE";
    private static final String EXPERIENCE_VALUE_DEFAULT = "0";
    private static final String GEMS_VALUE = "GEMS";
    private static final String GEMS_VALUE_DEFAULT = "0";

    private static final String ENERGY_TIMESTAMP_VALUE = "ENERGY_TIMESTAMP";
    private static final String ENERGY_TIMESTAMP_VALUE_DEFAULT = "-1";
    private static final String USER_NAME_VALUE = "USER_NAME";
    private static final String USER_NAME_VALUE_DEFAULT = "NONE";
    private static final String USER_ICON_VALUE = "USER_ICON";
    private static final String USER_ICON_VALUE_DEFAULT = "-1";

    private static final String SOUND_ON_VALUE = "SOUND_ON";
    private static final String SOUND_ON_VALUE_DEFAULT = "1";
    private static final String MUSIC_ON_VALUE = "MUSIC_ON";
    private static final String MUSIC_ON_VALUE_DEFAULT = "1";

    private static final String IS_FACEBOOK_POSTED = "IS_FACEBOOK_POSTED";

    private static final String IS_FACEBOOK_INVITED = "IS_FACEBOOK_INVITED";
    private static final String USER_FIRST_NAME = "USER_FIRST_NAME";

    /**
     * Forwards a game analytics event to logAction. A "purchase" action sent this way is dropped,
     * since only the validated-purchase path passes noSubmit as true.
     */
    public void logData(final Map<String, Object> params) {
        String action = (String) params.get("action");
        String trackingCode = (String) params.get("trackingCode");
        logAction(action, trackingCode, null);
    }

    /**
     * Sent as appId in every log post.
     */
    private static final String TRACKING_APP = "hog3-and";

    /**
     * Returns the device id, so the user id and device id in log posts are identical and
     * getAbTestGroup stays stable per install.
     */
    private String getTrackingUserId() {
        return getTrackingDeviceId();
    }

    /**
     * Reads DEVICE_ID, using a fresh random UUID as the default, and writes back whatever was
     * read. The id is therefore created on first use and reused afterwards. A new UUID is still
     * generated on each call and thrown away when the key exists. logAction also calls this from
     * worker threads.
     */
    private String getTrackingDeviceId() {
        SharedPreferences preferences = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        String deviceId = preferences.getString(DEVICE_ID_KEY, generatedUUID());
        preferences.edit().putString(DEVICE_ID_KEY, deviceId).commit();

        return deviceId;
    }

    private String generatedUUID() {
        UUID uuid = UUID.randomUUID();
        return uuid.toString();
    }

    /**
     * Short form that passes noSubmit as false, so "purchase" actions given through it are
     * dropped.
     */
    private void logAction(final String action, final String trackingCode,
                           final Map<String,String> extraparams) {
        logAction(action, trackingCode, extraparams, false);
    }

    /**
     * Posts one analytics event as a JSON body on a new thread per call, so callers never block on
     * the network. Errors are printed and there is no retry.
     */
    private void logAction(final String action, final String trackingCode,
                          final Map<String,String> extraparams, boolean noSubmit) {
        // A "purchase" action is sent only when noSubmit is true, which the AppsFlyer success
        // callback passes; this keeps each purchase to one logged event after validation.
        if (action.equals("purchase") && !noSubmit) {
            return;
        }
        new Thread() {
            public void run() {
                String logName = "logpost";
                HttpPost post = new HttpPost("http://api.game-backend.example/log/" + logName);
                post.addHeader("Content-Type", "application/json");
                post.addHeader("Accept", "application/json");


                try {
                    Map<String, Object> map = new HashMap<String, Object>();
                    map.put("action", action);
                    map.put("trackingCode", trackingCode);
                    map.put("appId", TRACKING_APP);
                    // The device id is read on the worker thread, so its first-use write can
                    // happen off the main thread.
                    map.put("deviceId", getTrackingDeviceId());
                    map.put("userId", getTrackingUserId());

                    ObjectMapper mapper = new ObjectMapper();
                    String contentString = mapper.writeValueAsString(map);

                    post.setEntity(new StringEntity(contentString));

                    // Runs on the shared pooled client from getThreadSafeClient.
                    HttpResponse response = getThreadSafeClient().execute(post);

                    HttpEntity ent = response.getEntity();

                    // Consuming the entity frees the pooled connection; without it the connection
                    // would stay leased and could exhaust the pool of 20.
                    ent.consumeContent();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }.start();
    }

    private static final String FRIENDS_VALUE = "FRIENDS_VALUE";
    private static final String FRIENDS_VALUE_DEFAULT = "-1";
    private static final String PENDING_FRIEND_REQUESTS_VALUE = "PENDING_FRIEND_REQUESTS_VALUE";
    private static final String PENDING_FRIEND_REQUESTS_VALUE_DEFAULT = "-1";
    private static final String PENDING_GIFT_REQUESTS_VALUE = "PENDING_GIFT_REQUESTS_VALUE";
    private static final String PENDING_GIFT_REQUESTS_VALUE_DEFAULT = "-1";
    private static final String PENDING_GIFT_RECEIVES_VALUE = "PENDING_GIFT_RECEIVES_VALUE";
    private static final String PENDING_GIFT_RECEIVES_VALUE_DEFAULT = "-1";
    private static final String FOUR_FRIENDS_VALUE = "FOUR_FRIENDS_VALUE";
    private static final String FOUR_FRIENDS_VALUE_DEFAULT = "-1";
    private static final String BAPI_GET_VALUE = "BAPI_GET";
    private static final String BAPI_GET_VALUE_DEFAULT = "-1";

    private static final String NEW_USER_FLOW = "NEW_USER_FLOW";
    private static final String NEW_USER_FLOW_DEFAULT = "0";
    private static final String IS_FIRST = "IS_FIRST";
    private static final String IS_FIRST_DEFAULT = "1";
    private static final String IS_FIRST_KEY = "IS_FIRST";
    private static final String EMAIL_LOGGED_VALUE = "EMAIL_LOGGED_VALUE";
    private static final String DEVICE_QUALITY = "DEVICE_QUALITY";

    private static final String LAST_DAILY_BONUS_TIMESTAMP = "LAST_DAILY_BONUS_TIMESTAMP";
    private static final String DEFAULT_LAST_DAILY_BONUS_TIMESTAMP = "0";
    private static final String CURRENT_DAILY_BONUS_NUMBER = "CURRENT_DAILY_BONUS_NUMBER";
    private static final String DEFAULT_CURRENT_DAILY_BONUS_NUMBER = "0";

    /**
     * Reads every persisted value, using a default for each absent key, and sends them all in one
     * setStartUpValues call keyed by the preference names, so the game receives its whole saved
     * state at once.
     */
    public void requestValues() {
        SharedPreferences sharedPrefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);

        String currency = sharedPrefs.getString(CURRENCY_VALUE, CURRENCY_VALUE_DEFAULT);
        String sound = sharedPrefs.getString(SOUND_ON_VALUE, SOUND_ON_VALUE_DEFAULT);
        String music = sharedPrefs.getString(MUSIC_ON_VALUE, MUSIC_ON_VALUE_DEFAULT);
        String energy = sharedPrefs.getString(ENERGY_VALUE, ENERGY_VALUE_DEFAULT);
        String userName = sharedPrefs.getString(USER_NAME_VALUE, USER_NAME_VALUE_DEFAULT);
        String userIcon = sharedPrefs.getString(USER_ICON_VALUE, USER_ICON_VALUE_DEFAULT);
        String energyTimestamp = sharedPrefs.getString(ENERGY_TIMESTAMP_VALUE, ENERGY_TIMESTAMP_VALUE_DEFAULT);
        String items = sharedPrefs.getString(ITEMS_VALUE, ITEMS_VALUE_DEFAULT);
        String quests = sharedPrefs.getString(QUESTS_VALUE, QUESTS_VALUE_DEFAULT);
        String completedQuests = sharedPrefs.getString(COMPLETED_QUESTS_VALUE, COMPLETED_QUESTS_VALUE_DEFAULT);
        String highScores = sharedPrefs.getString(HIGH_SCORES_VALUE, HIGH_SCORES_VALUE_DEFAULT);
        String level = sharedPrefs.getString(LEVEL_MODE_VALUE, LEVEL_MODE_VALUE_DEFAULT);
        String bonuses = sharedPrefs.getString(BONUSES_VALUE, BONUSES_VALUE_DEFAULT);
        String newUserFlow = sharedPrefs.getString(NEW_USER_FLOW, NEW_USER_FLOW_DEFAULT);
        String mastery = sharedPrefs.getString(MASTERY_VALUE, MASTERY_VALUE_DEFAULT);
        String experience = sharedPrefs.getString(EXPERIENCE_VALUE, EXPERIENCE_VALUE_DEFAULT);
        String gems = sharedPrefs.getString(GEMS_VALUE, GEMS_VALUE_DEFAULT);

        String isReviewed = sharedPrefs.getString(IS_REVIEWED, IS_REVIEWED_DEFAULT);
        String lastReviewTimestamp = sharedPrefs.getString(LAST_REVIEW_TIMESTAMP, LAST_REVIEW_TIMESTAMP_DEFAULT);

        String buyBonus = sharedPrefs.getString(BUY_BONUS_KEY, BUY_BONUS_DEFAULT);
        String currentSaleEndTimestamp = sharedPrefs.getString(CURRENT_SALE_END_TIMESTAMP_KEY, CURRENT_SALE_END_TIMESTAMP_DEFAULT);
        String lastPurchaseTimestamp = sharedPrefs.getString(LASTPURCHASETIMESTAMP_KEY, "0");

        String isFacebookPosted = sharedPrefs.getString(IS_FACEBOOK_POSTED, "0");
        String isFacebookInvited = sharedPrefs.getString(IS_FACEBOOK_INVITED, "0");
        String pendingFriendRequests = sharedPrefs.getString(PENDING_FRIEND_REQUESTS_VALUE, PENDING_FRIEND_REQUESTS_VALUE_DEFAULT);
        String pendingGiftRequests = sharedPrefs.getString(PENDING_GIFT_REQUESTS_VALUE, PENDING_GIFT_REQUESTS_VALUE_DEFAULT);
        String pendingGiftReceives = sharedPrefs.getString(PENDING_GIFT_RECEIVES_VALUE, PENDING_GIFT_RECEIVES_VALUE_DEFAULT);
        String friendsValue = sharedPrefs.getString(FRIENDS_VALUE, FRIENDS_VALUE_DEFAULT);
        String fourFriendsValue = sharedPrefs.getString(FOUR_FRIENDS_VALUE, FOUR_FRIENDS_VALUE_DEFAULT);
        String bapiGetValue = sharedPrefs.getString(BAPI_GET_VALUE, BAPI_GET_VALUE_DEFAULT);

        String giftRequestCount = sharedPrefs.getString(GIFT_REQUEST_COUNT, GIFT_REQUEST_COUNT_DEFAULT);
        String giftCount = sharedPrefs.getString(GIFT_COUNT, GIFT_COUNT_DEFAULT);

        String lastDailyBonusTimestamp = sharedPrefs.getString(LAST_DAILY_BONUS_TIMESTAMP, DEFAULT_LAST_DAILY_BONUS_TIMESTAMP);
        String currentDailyBonusNumber = sharedPrefs.getString(CURRENT_DAILY_BONUS_NUMBER, DEFAULT_CURRENT_DAILY_BONUS_NUMBER);
        String minigameHighScores = sharedPrefs.getString(MINIGAME_HIGH_SCORES_VALUE, HIGH_SCORES_VALUE_DEFAULT);
        String masteryMinigame = sharedPrefs.getString(MASTERY_MINIGAME_VALUE, MASTERY_VALUE_DEFAULT);
        String tokens = sharedPrefs.getString(TOKENS_VALUE, "0");

        String buyTimestamps = sharedPrefs.getString(BUY_TIMESTAMPS_LOCAL_VALUE, "_");
        String buyIsCoins = sharedPrefs.getString(BUY_IS_COINS_LOCAL_VALUE, "_");
        String buyOrigAmounts = sharedPrefs.getString(BUY_ORIG_AMOUNTS_LOCAL_VALUE, "_");
        String buyBoughtBonuses = sharedPrefs.getString(BUY_BOUGHT_BONUSES_LOCAL_VALUE, "_");
        String buyPackTimestamps = sharedPrefs.getString(BUY_PACK_TIMESTAMPS_LOCAL_VALUE, "_");
        String buyPackNames = sharedPrefs.getString(BUY_PACK_NAMES_LOCAL_VALUE, "_");
        String activeSaleSet = sharedPrefs.getString(ACTIVE_SALE_SET_LOCAL_VALUE, "-1");
        String activeSaleSetEndTimestamp = sharedPrefs.getString(ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE, "-1");
        String activeSalePack = sharedPrefs.getString(ACTIVE_SALE_PACK_LOCAL_VALUE, "-1");
        String activeSalePackEndTimestamp = sharedPrefs.getString(ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE, "-1");
        String abTestGroup = getAbTestGroup();
        String boughtEnergyPack = sharedPrefs.getString(BOUGHT_ENERGY_PACK_VALUE, "0");
        String boughtLevelPack = sharedPrefs.getString(BOUGHT_LEVEL_PACK_VALUE, "0");
        String boughtAvatarPack = sharedPrefs.getString(BOUGHT_AVATAR_PACK_VALUE, "0");
        String boughtRegenPack = sharedPrefs.getString(BOUGHT_REGEN_PACK_VALUE, "0");
        String hasPlayedTimeLimit = sharedPrefs.getString(HAS_PLAYED_TIME_LIMIT, "0");

        String soloContestStartTimestamp = sharedPrefs.getString(SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE, "-1");
        String soloContestFindCount= sharedPrefs.getString(SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE, "0");
        String soloContestGrandPrize = sharedPrefs.getString(SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE, "0");

        String exploreCount = sharedPrefs.getString(EXPLORE_COUNT_VALUE, "0");
        String tradesCount = sharedPrefs.getString(TRADES_COUNT_VALUE, "0");
        String hintsUsed = sharedPrefs.getString(HINTS_USED_VALUE, "0");
        String potionsUsed = sharedPrefs.getString(POTIONS_USED_VALUE, "0");
        String giftedCount = sharedPrefs.getString(GIFTED_COUNT_VALUE, "0");
        String acceptedGiftedCount = sharedPrefs.getString(ACCEPTED_GIFTED_COUNT_VALUE, "0");
        String claimedAchievementRewards = sharedPrefs.getString(CLAIMED_ACHIEVEMENT_REWARDS_VALUE, "0,0");
        String xpromoPairList = sharedPrefs.getString(XPROMO_PAIR_LIST_VALUE, "_");
        String masteryTrader = sharedPrefs.getString(MASTERY_TRADER_VALUE, "0,0:1,0");
        String vipList = sharedPrefs.getString(VIP_LIST_VALUE, "_");
        String coinsBought = sharedPrefs.getString(COINS_BOUGHT_VALUE, "0");
        String gemsBought = sharedPrefs.getString(GEMS_BOUGHT_VALUE, "0");
        String currentLocale = sharedPrefs.getString(CURRENT_LOCALE, "0");

        String friendsHighScores = sharedPrefs.getString(FRIENDS_HIGH_SCORES_VALUE, "-1");
        String facebookFriends = sharedPrefs.getString(FACEBOOK_FRIENDS_VALUE, "-1");
        String facebookFriendsHighScores = sharedPrefs.getString(FACEBOOK_FRIENDS_HIGH_SCORES_VALUE, "-1");

        String locationStaffingHelps = sharedPrefs.getString(LOCATION_STAFFING_HELPS, "-1");

        String userRealName = sharedPrefs.getString(USER_REAL_NAME, "_");
        String userPicture = sharedPrefs.getString(USER_PICTURE, "_");
        String isFirst = sharedPrefs.getString(IS_FIRST, IS_FIRST_DEFAULT);
        // IS_FIRST is read before it is overwritten, so only the first call on a fresh install
        // reports "1"; later calls report "0".
        isFirstBool = isFirst.equals("1");
        String acceptedTerms = sharedPrefs.getString(ACCEPTED_TERMS, "0");
        // When reShowOptin is set, the game is told terms are not accepted, but the stored
        // ACCEPTED_TERMS is left unchanged.
        if (reShowOptin) {
            acceptedTerms = "0"; // makes the game show the terms opt-in again
        }
        sharedPrefs.edit().putString(IS_FIRST, "0").commit();


        final Map<String, String> map = new HashMap<String, String>();
        map.put(CURRENCY_VALUE, currency);
        map.put(SOUND_ON_VALUE, sound);
        map.put(MUSIC_ON_VALUE, music);
        map.put(USER_NAME_VALUE, userName);
        map.put(USER_ICON_VALUE, userIcon);
        map.put(PENDING_FRIEND_REQUESTS_VALUE, pendingFriendRequests);
        map.put(PENDING_GIFT_REQUESTS_VALUE, pendingGiftRequests);
        map.put(PENDING_GIFT_RECEIVES_VALUE, pendingGiftReceives);
        map.put(FRIENDS_VALUE, friendsValue);
        map.put(FOUR_FRIENDS_VALUE, fourFriendsValue);
        map.put(BAPI_GET_VALUE, bapiGetValue);
        map.put(ENERGY_VALUE, energy);
        map.put(ENERGY_TIMESTAMP_VALUE, energyTimestamp);
        map.put(MASTERY_VALUE, mastery);
        map.put(ITEMS_VALUE, items);
        map.put(QUESTS_VALUE, quests);
        map.put(COMPLETED_QUESTS_VALUE, completedQuests);
        map.put(HIGH_SCORES_VALUE, highScores);
        map.put(LEVEL_MODE_VALUE, level);
        map.put(EXPERIENCE_VALUE, experience);
        map.put(GEMS_VALUE, gems);
        map.put(IS_FIRST, isFirst);
        map.put(BONUSES_VALUE, bonuses);
        map.put(NEW_USER_FLOW, newUserFlow);
        map.put(LAST_REVIEW_TIMESTAMP, lastReviewTimestamp);
        map.put(IS_REVIEWED, isReviewed);
        map.put(IS_FACEBOOK_INVITED, isFacebookInvited);
        map.put(IS_FACEBOOK_POSTED, isFacebookPosted);

        map.put(GIFT_REQUEST_COUNT, giftRequestCount);
        map.put(GIFT_COUNT, giftCount);


        // Fixed values that describe this build to the game, with RUNTIME "goog".
        map.put(USE_SMALL_BUTTONS, "0");
        map.put(RUNTIME, "goog");
        map.put(LOAD_ANDROID, "0");

        map.put(BUY_BONUS_KEY, buyBonus);
        map.put(CURRENT_SALE_END_TIMESTAMP_KEY, currentSaleEndTimestamp);
        map.put(LASTPURCHASETIMESTAMP_KEY, lastPurchaseTimestamp);
        map.put(LAST_DAILY_BONUS_TIMESTAMP, lastDailyBonusTimestamp);
        map.put(CURRENT_DAILY_BONUS_NUMBER, currentDailyBonusNumber);
        map.put(MASTERY_MINIGAME_VALUE, masteryMinigame);
        map.put(MINIGAME_HIGH_SCORES_VALUE, minigameHighScores);
        map.put(TOKENS_VALUE, tokens);
        map.put(BUY_TIMESTAMPS_LOCAL_VALUE, buyTimestamps);
        map.put(BUY_IS_COINS_LOCAL_VALUE, buyIsCoins);
        map.put(BUY_ORIG_AMOUNTS_LOCAL_VALUE, buyOrigAmounts);
        map.put(BUY_BOUGHT_BONUSES_LOCAL_VALUE, buyBoughtBonuses);
        map.put(BUY_PACK_TIMESTAMPS_LOCAL_VALUE, buyPackTimestamps);
        map.put(BUY_PACK_NAMES_LOCAL_VALUE, buyPackNames);
        map.put(ACTIVE_SALE_SET_LOCAL_VALUE, activeSaleSet);
        map.put(ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE, activeSaleSetEndTimestamp);
        map.put(ACTIVE_SALE_PACK_LOCAL_VALUE, activeSalePack);
        map.put(ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE, activeSalePackEndTimestamp);
        map.put(AB_TEST_GROUP, abTestGroup);
        map.put(BOUGHT_ENERGY_PACK_VALUE, boughtEnergyPack);
        map.put(BOUGHT_LEVEL_PACK_VALUE, boughtLevelPack);
        map.put(BOUGHT_AVATAR_PACK_VALUE, boughtAvatarPack);
        map.put(BOUGHT_REGEN_PACK_VALUE, boughtRegenPack);
        map.put(HAS_PLAYED_TIME_LIMIT, hasPlayedTimeLimit);
        map.put(SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE, soloContestStartTimestamp);
        map.put(SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE, soloContestFindCount);
        map.put(SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE, soloContestGrandPrize);
        map.put(EXPLORE_COUNT_VALUE, exploreCount);
        map.put(TRADES_COUNT_VALUE, tradesCount);
        map.put(HINTS_USED_VALUE, hintsUsed);
        map.put(POTIONS_USED_VALUE, potionsUsed);
        map.put(GIFTED_COUNT_VALUE, giftedCount);
        map.put(ACCEPTED_GIFTED_COUNT_VALUE, acceptedGiftedCount);
        map.put(CLAIMED_ACHIEVEMENT_REWARDS_VALUE, claimedAchievementRewards);
        map.put(XPROMO_PAIR_LIST_VALUE, xpromoPairList);
        map.put(MASTERY_TRADER_VALUE, masteryTrader);
        map.put(VIP_LIST_VALUE, vipList);
        map.put(COINS_BOUGHT_VALUE, coinsBought);
        map.put(GEMS_BOUGHT_VALUE, gemsBought);
        map.put(CURRENT_LOCALE, currentLocale);
        map.put(FRIENDS_HIGH_SCORES_VALUE, friendsHighScores);
        map.put(FACEBOOK_FRIENDS_VALUE, facebookFriends);
        map.put(FACEBOOK_FRIENDS_HIGH_SCORES_VALUE, facebookFriendsHighScores);

        map.put(LOCATION_STAFFING_HELPS, locationStaffingHelps);

        map.put(USER_REAL_NAME, userRealName);
        map.put(USER_PICTURE, userPicture);

        map.put(IS_HI_RES, "0");
        map.put(ACCEPTED_TERMS, acceptedTerms);

        // Sent on the calling thread; callCocosFunction does not switch threads itself.
        callCocosFunction("setStartUpValues", map);
    }

    /**
     * Derives a group from 0 to 47 from the hash of the install's tracking id. The remainder of
     * hashCode by 48 lies between -47 and 47, and abs folds it to 0 to 47. For example, a hash of
     * -100 gives a remainder of -4, so the group is "4". The group stays stable while DEVICE_ID is
     * kept.
     */
    public String getAbTestGroup() {

        return Integer.toString(Math.abs(getTrackingUserId().hashCode() % 48));
    }

    private static final String DEVICE_ID_KEY = "DEVICE_ID";
    private static final String AB_TEST_GROUP = "AB_TEST_GROUP";

    /**
     * Flattens the map into "key=value" pairs joined by '|' in the map's iteration order and hands
     * them with the function name to native code, so {rewardType=time} becomes "rewardType=time".
     * A null or empty map gives an empty string, and a null value becomes the text "null".
     */
    public void callCocosFunction(final String function, final Map<String, String> params) {
        String objectsString = "";
        if (params != null) {
            // Keys and values are not escaped, so an '=' or '|' inside one reaches the game as a
            // separator.
            for (String key : params.keySet()) {
                objectsString += key + "=" + params.get(key) + "|";
            }
        }
        if (objectsString.length() > 0) {
            // Drops the '|' that follows the last pair.
            objectsString = objectsString.substring(0, objectsString.length() - 1);
        }
        receiveMessageFromJava(function, objectsString);
    }

    /**
     * Implemented in the native library loaded by the static initializer.
     */
    private native void receiveMessageFromJava(final String function, final String params);

    /**
     * Parses the JSON object text from native code into a map with Jackson. Any parse failure,
     * including text that is not a JSON object, yields an empty map, so handlers see missing keys
     * as null.
     */
    public static Map<String, Object> parseParams(String params) {
        ObjectMapper mapper = new ObjectMapper();
        Map<String, Object> map = null;
        try {
            map = mapper.readValue(params, Map.class);
        } catch (Exception e) {
            return new HashMap<String, Object>();
        }
        return map;
    }

    private static final String ALLOWS_GOOGLE_LOGIN = "ALLOWS_GOOGLE_LOGIN";

    public void logEmail() {

    }

    /**
     * Shows a one-button dialog with the game's message. The dialog is built on the UI thread
     * because Android dialogs must be created there.
     */
    public void showPopup(final Map<String, Object> params) {
        final String message = (String) params.get("message");
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle("Time Crimes!")
                .setMessage(message)
                        .setNeutralButton("OK", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                            }
                        }).show();
            }
        });
    }

    /**
     * Two-button dialog. OK sends the game-supplied action string back to native code as the
     * function name, with no params, posted to the GL thread; NO only dismisses the dialog.
     */
    public void showPopupChoice(final Map<String, Object> params) {
        final String title = (String) params.get("title");
        final String message = (String) params.get("message");
        final String action = (String) params.get("action");
        this.runOnUiThread(new Runnable() {
            public void run() {
                new AlertDialog.Builder(MainActivity.this).setTitle(title)
                        .setMessage(message)
                        .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                    }
                }).setPositiveButton("OK", new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        runOnGLThread(new Runnable() {
                            public void run() {
                                callCocosFunction(action, null);
                            }
                        });
                    }
                }).show();
            }
        });
    }

    /**
     * Callback pair for getBapiIdOnSuccess and claimBapiIdOnSuccess. Both methods are invoked on
     * the worker thread that made the request, not on the UI thread. As a non-static inner class,
     * each instance holds a reference to the activity.
     */
    public abstract class SuccessFailureHandler {
        public abstract void success(final Object result);
        public abstract void failure(final Object result);
    }

    /**
     * Persists NO_MORE_ADS as "1" through saveValue, after which hasAds returns false.
     */
    public void doNoMoreAds() {
        Map<String, Object> map = new HashMap<String, Object>();
        map.put("key", NO_MORE_ADS_KEY);
        map.put("value", "1");
        saveValue(map);
    }

    /**
     * True while NO_MORE_ADS is absent or "0"; any other stored value stops interstitials in
     * showAd.
     */
    public boolean hasAds() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(NO_MORE_ADS_KEY, "0").equals("0");
    }

    public void postScore(final Map<String, Object> params) {
    }

    private static final int REQUEST_RESOLVE_ERROR = 9015;
    private static final String DIALOG_ERROR = "dialog_error";

    private static final String STATE_RESOLVING_ERROR = "resolving_error";

    private static final int REQUEST_LEADERBOARD = 9031;

    public void showLeaderboard(final Map<String, Object> params) {
    }

    public void unlockAchievement(final Map<String, Object> params) {
    }

    private HashMap<String, Purchase> tokenSkuMap = new HashMap<String, Purchase>();

    /**
     * Generic write from the game: stores the string under any key and commits synchronously, so a
     * later requestValues sees it. A missing "value" stores null, which SharedPreferences treats
     * as removing the key.
     */
    public void saveValue(final Map<String, Object> params) {
        String key = (String) params.get("key");
        String value = (String) params.get("value");
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(key, value).commit();
    }

    private static final String CURRENT_SALE_END_TIMESTAMP_KEY = "CURRENT_SALE_END_TIMESTAMP";
    private static final String CURRENT_SALE_END_TIMESTAMP_DEFAULT = "0";
    private static final String BUY_BONUS_KEY = "BUY_BONUS";
    private static final String BUY_BONUS_DEFAULT = "0";
    private static final String MINIGAME_HIGH_SCORES_VALUE = "MINIGAME_HIGH_SCORES";


    private static final String MASTERY_MINIGAME_VALUE = "MASTERY_MINIGAME";
    private static final String LASTPURCHASETIMESTAMP_KEY = "LAST_PURCHASE_TIMESTAMP";


    private static final String TOKENS_VALUE = "TOKENS";

    /**
     * Purchase and sale history keys are written only by the game through saveValue; requestValues
     * reports them with "_" or "-1" when absent.
     */
    private static final String BUY_TIMESTAMPS_LOCAL_VALUE = "BUY_TIMESTAMPS_LOCAL_VALUE";
    private static final String BUY_IS_COINS_LOCAL_VALUE = "BUY_IS_COINS_LOCAL_VALUE";
    private static final String BUY_PACK_TIMESTAMPS_LOCAL_VALUE = "BUY_PACK_TIMESTAMPS_LOCAL_VALUE";
    private static final String BUY_PACK_NAMES_LOCAL_VALUE = "BUY_PACK_NAMES_LOCAL_VALUE";
    private static final String BUY_ORIG_AMOUNTS_LOCAL_VALUE = "BUY_ORIG_AMOUNTS_LOCAL_VALUE";
    private static final String BUY_BOUGHT_BONUSES_LOCAL_VALUE = "BUY_BOUGHT_BONUSES_LOCAL_VALUE";

    private static final String ACTIVE_SALE_SET_LOCAL_VALUE = "ACTIVE_SALE_SET_LOCAL_VALUE";
    private static final String ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE = "ACTIVE_SALE_SET_END_TIMESTAMP_LOCAL_VALUE";
    private static final String ACTIVE_SALE_PACK_LOCAL_VALUE = "ACTIVE_SALE_PACK_LOCAL_VALUE";
    private static final String ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE = "ACTIVE_SALE_PACK_END_TIMESTAMP_LOCAL_VALUE";

    private static final String BOUGHT_ENERGY_PACK_VALUE = "BOUGHT_ENERGY_PACK_VALUE";
    private static final String BOUGHT_LEVEL_PACK_VALUE = "BOUGHT_LEVEL_PACK_VALUE";
    private static final String BOUGHT_AVATAR_PACK_VALUE = "BOUGHT_AVATAR_PACK_VALUE";
    private static final String BOUGHT_REGEN_PACK_VALUE = "BOUGHT_REGEN_PACK_VALUE";
    private static final String HAS_PLAYED_TIME_LIMIT = "HAS_PLAYED_TIME_LIMIT";

    private static final String SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE = "SOLO_CONTEST_START_TIMESTAMP_LOCAL_VALUE";
    private static final String SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE = "SOLO_CONTEST_FIND_COUNT_LOCAL_VALUE";
    private static final String SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE = "SOLO_CONTEST_GRAND_PRIZE_LOCAL_VALUE";

    private static final String EXPLORE_COUNT_VALUE = "EXPLORE_COUNT_VALUE";
    private static final String TRADES_COUNT_VALUE = "TRADES_COUNT_VALUE";
    private static final String HINTS_USED_VALUE = "HINTS_USED_VALUE";
    private static final String POTIONS_USED_VALUE = "POTIONS_USED_VALUE";
    private static final String GIFTED_COUNT_VALUE = "GIFTED_COUNT_VALUE";
    private static final String ACCEPTED_GIFTED_COUNT_VALUE = "ACCEPTED_GIFTED_COUNT_VALUE";
    private static final String CLAIMED_ACHIEVEMENT_REWARDS_VALUE = "CLAIMED_ACHIEVEMENT_REWARDS_VALUE";
    private static final String XPROMO_PAIR_LIST_VALUE = "XPROMO_PAIR_LIST";
    private static final String MASTERY_TRADER_VALUE = "MASTERY_TRADER";
    private static final String VIP_LIST_VALUE = "VIP_LIST";
    private static final String COINS_BOUGHT_VALUE = "COINS_BOUGHT";
    private static final String GEMS_BOUGHT_VALUE = "GEMS_BOUGHT";
    private static final String CURRENT_LOCALE = "CURRENT_LOCALE";

    private static final String FRIENDS_HIGH_SCORES_VALUE = "FRIENDS_HIGH_SCORES_VALUE";
    private static final String FACEBOOK_FRIENDS_VALUE = "FACEBOOK_FRIENDS_VALUE";
    private static final String FACEBOOK_FRIENDS_HIGH_SCORES_VALUE = "FACEBOOK_FRIENDS_HIGH_SCORES_VALUE_";
    private static final String LOCATION_STAFFING_HELPS = "LOCATION_STAFFING_HELPS";

    private static final String USER_REAL_NAME = "USER_REAL_NAME";
    private static final String USER_PICTURE = "USER_PICTURE";

    private static final String IS_HI_RES = "IS_HI_RES";
    private static final String ACCEPTED_TERMS = "ACCEPTED_TERMS";

    private static final String IS_REVIEWED = "IS_REVIEWED";
    private static final String IS_REVIEWED_DEFAULT = "0";
    private static final String LAST_REVIEW_TIMESTAMP = "LAST_REVIEW_TIMESTAMP";
    private static final String LAST_REVIEW_TIMESTAMP_DEFAULT = "0";

    private boolean isFirstBool = false;

    /**
     * Turns a numeric request type from the game into a backend endpoint and a query map, then
     * sends it with doWebRequest. An unknown or missing type stops at the null endpoint and sends
     * nothing.
     */
    public void makeWebRequest(final Map<String, Object> params) {
        String requestType = (String) params.get("type");
        String endpoint = getEndpointForType(requestType);

        if (endpoint == null) {
            return;
        }
        String requestIndex = (String) params.get("index");
        String param1 = (String) params.get("param1");
        String param2 = (String) params.get("param2");
        String param3 = (String) params.get("param3");

        Map<String, Object> m = new HashMap<String, Object>();
        m.put("appId", "roll-hog3");
        // Most types add the stored userName and key from saveUserDetails. param1 to param3 get
        // type-specific field names; for example, type "7" sends friendNames from param1 and
        // giftId from param2.
        if (requestType.equals(REQUEST_TYPE_GET_NEW_FRIENDS_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
        } else if (requestType.equals(REQUEST_TYPE_GET_PENDING_GIFTS_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
        } else if (requestType.equals(REQUEST_TYPE_GET_PENDING_INVITES_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
        } else if (requestType.equals(REQUEST_TYPE_GET_FOUR_FRIENDS_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
        } else if (requestType.equals(REQUEST_TYPE_CONFIRM_INVITE_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("bapiId", param1);
        } else if (requestType.equals(REQUEST_TYPE_CONFIRM_GIFT_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("bapiId", param1);
        } else if (requestType.equals(REQUEST_TYPE_SEND_FRIEND_REQUEST_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("friendNames", param1);
        } else if (requestType.equals(REQUEST_TYPE_SEND_GIFT_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("friendNames", param1);
            m.put("giftId", param2);
        } else if (requestType.equals(REQUEST_TYPE_GET_USERNAME_STR_IOS)) {

        } else if (requestType.equals(REQUEST_TYPE_UPDATE_USER_SIMPLE_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("iconId", param1);
            m.put("level", param2);
            m.put("vip", param3);
            // "h" and "id" are copied straight from the game's params, without the String cast
            // used for the other fields.
            m.put("h", params.get("h"));
            m.put("id", params.get("id"));
        } else if (requestType.equals(REQUEST_TYPE_REFRESH_FRIENDS_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("friendNames", param1);
        } else if (requestType.equals(REQUEST_TYPE_ASK_GIFT_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("friendName", param1);
            m.put("subIndex", param2);
        } else if (requestType.equals(REQUEST_TYPE_CONFIRM_GIFT_REQUEST_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("bapiId", param1);
        } else if (requestType.equals(REQUEST_TYPE_GET_SUPPORT_TICKETS_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
        } else if (requestType.equals(REQUEST_TYPE_CONNECT_XPROMO_USER_ID_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("foreignAppId", param1);
            m.put("foreignUserName", param2);
        } else if (requestType.equals(REQUEST_TYPE_XPROMO_UPDATE_DAILY_FULFILLMENT_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
        } else if (requestType.equals(REQUEST_TYPE_XPROMO_CHECK_DAILY_FULFILLMENT_STR_IOS)) {
            m.put("userName", getUserName());
            m.put("key", getUserKey());
            m.put("foreignAppId", param1);
            m.put("foreignUserName", param2);
        } else if (requestType.equals(REQUEST_TYPE_GET_TIMESTAMP_STR_IOS)) {

        }
        // Every request carries appId and protocol version "5". The game's "index" travels
        // separately and comes back as requestId, so the game can match each response to its
        // request.
        m.put("v", "5");
        doWebRequest(endpoint, m, requestIndex);
    }

    /**
     * Stores the credentials the game got from the backend. getUserName and getUserKey read them
     * for every authenticated request built in makeWebRequest.
     */
    public void saveUserDetails(final Map<String, Object> params) {
        String userName = (String) params.get("username");
        String key = (String) params.get("secretkey");

        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(USER_NAME_VALUE, userName)
                .putString(USER_KEY, key).commit();
    }

    /**
     * POST variant of doWebRequest that sends the params as a JSON body; response handling is the
     * same, including the "_" substitute and the "<html>" check.
     */
    public void  doPostWebRequest (final String endpoint, final Map<String, Object> params,
                                   final String requestIndex) {
        final String finalUrl = "http://api.game-backend.example/bapi/" + endpoint;
        new Thread() {
            public void run() {
                HttpPost post = new HttpPost(finalUrl);
                post.addHeader("Content-Type", "application/json");
                try {
                    Map<String, Object> m = new HashMap<String, Object>();
                    for (String key : params.keySet()) {
                        m.put(key, params.get(key));
                    }

                    ObjectMapper mapper = new ObjectMapper();
                    String contentString = mapper.writeValueAsString(m);
                    post.setEntity(new StringEntity(contentString));

                    HttpResponse response = getThreadSafeClient().execute(post);
                    HttpEntity ent = response.getEntity();

                    String resultString = EntityUtils.toString(ent, "UTF-8");
                    ent.consumeContent();

                    if (resultString.equals("")) {
                        resultString = "_";
                    }

                    if (resultString.contains("<html>")) {
                        throw new IOException("Bad response from server");
                    }

                    final Map<String, String> finalParams = new HashMap<String, String>();
                    finalParams.put("requestId", requestIndex);
                    finalParams.put("response", resultString);
                    new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callCocosFunction("processWebResponse", finalParams);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Builds a GET URL with each param URL-encoded as a query pair: "?" before the first, "&"
     * before the rest, in HashMap iteration order, for example "?v=5&appId=roll-hog3". The request
     * runs on a new thread.
     */
    public void doWebRequest (final String endpoint, final Map<String, Object> params, final String requestIndex) {
        String url = "https://api.game-backend.example/bapi/" + endpoint;

        int index = 0;
        for (String key : params.keySet()) {
            if (index == 0) {
                url += "?" + key;
            } else {
                url += "&" + key;
            }
            url += "=";
            // String.valueOf turns a null value into the text "null", so a user who has not saved
            // details sends userName=null.
            url += Uri.encode(String.valueOf(params.get(key)));
            index++;
        }
        final String finalUrl = url;
        new Thread() {
            public void run() {
                HttpGet get = new HttpGet(finalUrl);
                try {
                    HttpResponse response = getThreadSafeClient().execute(get);
                    HttpEntity ent = response.getEntity();

                    String resultString = EntityUtils.toString(ent, "UTF-8");
                    ent.consumeContent();

                    // An empty body becomes "_", so the game never receives an empty response
                    // string.
                    if (resultString.equals("")) {
                        resultString = "_";
                    }

                    // A body containing "<html>" is treated as an error page. Like any other
                    // failure, it is caught silently and no response is sent for that index.
                    if (resultString.contains("<html>")) {
                        throw new IOException("Bad response from server");
                    }

                    final Map<String, String> finalParams = new HashMap<String, String>();
                    finalParams.put("requestId", requestIndex);
                    finalParams.put("response", resultString);
                    // The result is posted to the main looper using the static context, so
                    // mContext must already be set.
                    new Handler(MainActivity.getContext().getMainLooper()).post(new Runnable() {
                        @Override
                        public void run() {
                            callCocosFunction("processWebResponse", finalParams);
                        }
                    });
                } catch (Exception e) {
                }
            }
        }.start();
    }

    /**
     * Numeric type codes that the game sends as "type". A new code needs entries in both
     * getEndpointForType and makeWebRequest. The codes 9 and 18 have no entry and are ignored.
     */
    public static final String REQUEST_TYPE_GET_NEW_FRIENDS_STR_IOS = "0";
    public static final String REQUEST_TYPE_GET_PENDING_GIFTS_STR_IOS = "1";
    public static final String REQUEST_TYPE_GET_PENDING_INVITES_STR_IOS = "2";
    public static final String REQUEST_TYPE_GET_FOUR_FRIENDS_STR_IOS = "3";

    public static final String REQUEST_TYPE_CONFIRM_INVITE_STR_IOS = "4";
    public static final String REQUEST_TYPE_CONFIRM_GIFT_STR_IOS = "5";
    public static final String REQUEST_TYPE_SEND_FRIEND_REQUEST_STR_IOS = "6";
    public static final String REQUEST_TYPE_SEND_GIFT_STR_IOS = "7";
    public static final String REQUEST_TYPE_GET_USERNAME_STR_IOS = "8";

    public static final String REQUEST_TYPE_REFRESH_FRIENDS_STR_IOS = "10";
    public static final String REQUEST_TYPE_ASK_GIFT_STR_IOS = "11";
    public static final String REQUEST_TYPE_CONFIRM_GIFT_REQUEST_STR_IOS = "12";
    public static final String REQUEST_TYPE_GET_SUPPORT_TICKETS_STR_IOS = "13";
    public static final String REQUEST_TYPE_CONNECT_XPROMO_USER_ID_STR_IOS = "14";
    public static final String REQUEST_TYPE_XPROMO_UPDATE_DAILY_FULFILLMENT_STR_IOS = "15";
    public static final String REQUEST_TYPE_XPROMO_CHECK_DAILY_FULFILLMENT_STR_IOS = "16";
    public static final String REQUEST_TYPE_GET_TIMESTAMP_STR_IOS = "17";
    public static final String REQUEST_TYPE_UPDATE_USER_SIMPLE_IOS = "19";

    /**
     * Returns the backend path segment for a type code, or null for a null or unknown code; a null
     * makes makeWebRequest return without sending.
     */
    public String getEndpointForType(final String requestType) {
        if (requestType == null) {
            return null;
        }
        if (requestType.equals(REQUEST_TYPE_GET_NEW_FRIENDS_STR_IOS)) {
            return "get_new_friends";
        } else if (requestType.equals(REQUEST_TYPE_GET_PENDING_GIFTS_STR_IOS)) {
            return "get_pending_gifts";
        } else if (requestType.equals(REQUEST_TYPE_GET_PENDING_INVITES_STR_IOS)) {
            return "get_pending_invites";
        } else if (requestType.equals(REQUEST_TYPE_GET_FOUR_FRIENDS_STR_IOS)) {
            return "get_four_friends";
        } else if (requestType.equals(REQUEST_TYPE_CONFIRM_INVITE_STR_IOS)) {
            return "confirm_invite";
        } else if (requestType.equals(REQUEST_TYPE_CONFIRM_GIFT_STR_IOS)) {
            return "confirm_gift";
        } else if (requestType.equals(REQUEST_TYPE_SEND_FRIEND_REQUEST_STR_IOS)) {
            return "send_friend_request";
        } else if (requestType.equals(REQUEST_TYPE_SEND_GIFT_STR_IOS)) {
            return "send_gift";
        } else if (requestType.equals(REQUEST_TYPE_GET_USERNAME_STR_IOS)) {
            return "get_username";
        } else if (requestType.equals(REQUEST_TYPE_REFRESH_FRIENDS_STR_IOS)) {
            return "refresh_friends";
        } else if (requestType.equals(REQUEST_TYPE_ASK_GIFT_STR_IOS)) {
            return "send_gift_request";
        } else if (requestType.equals(REQUEST_TYPE_CONFIRM_GIFT_REQUEST_STR_IOS)) {
            return "confirm_gift_request";
        } else if (requestType.equals(REQUEST_TYPE_GET_SUPPORT_TICKETS_STR_IOS)) {
            return "get_support_tickets";
        } else if (requestType.equals(REQUEST_TYPE_CONNECT_XPROMO_USER_ID_STR_IOS)) {
            return "connect_user_id";
        } else if (requestType.equals(REQUEST_TYPE_XPROMO_UPDATE_DAILY_FULFILLMENT_STR_IOS)) {
            return "update_daily_fulfillment";
        } else if (requestType.equals(REQUEST_TYPE_XPROMO_CHECK_DAILY_FULFILLMENT_STR_IOS)) {
            return "check_foreign_daily_fulfillment";
        } else if (requestType.equals(REQUEST_TYPE_GET_TIMESTAMP_STR_IOS)) {
            return "get_time";
        } else if (requestType.equals(REQUEST_TYPE_UPDATE_USER_SIMPLE_IOS)) {
            return "update_user_simple";
        }
        return null;
    }

    /**
     * Null until saveUserDetails has run.
     */
    public String getUserName() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(USER_NAME_VALUE, null);
    }

    public String getUserKey() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(USER_KEY, null);
    }

    private static final String USER_KEY = "USER_KEY";

    PoolingHttpClientConnectionManager cm;
    HttpClient threadSafeClient;

    /**
     * Lazily builds one pooled HttpClient shared by all request threads. It is synchronized so
     * concurrent first calls create a single pool, capped at 20 connections in total.
     */
    private synchronized HttpClient getThreadSafeClient() {
        if (threadSafeClient == null) {
            if (cm == null) {
                cm = new PoolingHttpClientConnectionManager();
                cm.setMaxTotal(20);
            }

            threadSafeClient = HttpClients.custom()
                    .setConnectionManager(cm)
                    .build();
        }
        // Each call closes expired connections and those idle for more than 10 seconds, so stale
        // keep-alive sockets are dropped before reuse.
        cm.closeExpiredConnections();
        cm.closeIdleConnections(10, TimeUnit.SECONDS);
        return threadSafeClient;
    }
    private static final String APP_NAME = "Time Crimes!";
    private static final int TYPE_HELPER = 0;
    private static final int TYPE_SUCCESS = 1;

    boolean needsToShowMediaBrix = false;
    public static final int COME_BACK = 1;
    public static final int COME_BACK_2 = 2;

    /**
     * Callback for the rewarded ad being shown. showRewardedAd sets it just before showAd, and
     * onUserRewarded or onAdDisplayFailed clears it after one use, so one rewarded ad is tracked
     * at a time. It is static, so it outlives any single activity instance.
     */
    private static RewardCallback currentRewardedCallback = null;

    public static final int ENERGY_FULL_CODE = 0;

    private static final String GIFT_COUNT = "GIFT_COUNT";
    private static final String GIFT_COUNT_DEFAULT = "0";
    private static final String GIFT_REQUEST_COUNT = "GIFT_REQUEST_COUNT";
    private static final String GIFT_REQUEST_COUNT_DEFAULT = "0";

    /**
     * Opens the publisher's terms page in the default browser with a view intent.
     */
    public void showTerms(final Map<String, Object> params) {
        Uri uri = Uri.parse("https://www.game-publisher.example/tos.php");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * Opens the publisher's privacy page in the default browser with a view intent.
     */
    public void showPrivacy(final Map<String, Object> params) {
        Uri uri = Uri.parse("https://www.game-publisher.example/pp.php");
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(intent);
    }

    /**
     * At startup, repeats the AppLovin consent and starts AppsFlyer only when ACCEPTED_TERMS is
     * stored as something other than "0".
     */
    private void applyAcceptedTerms() {
        if (!getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(ACCEPTED_TERMS, "0").equals("0")) {
            AppLovinPrivacySettings.setHasUserConsent(true, mainActivity);
            initAFLate();
        }
    }

    /**
     * Records consent with AppLovin and persists ACCEPTED_TERMS as "1", so later launches apply it
     * through applyAcceptedTerms. It then starts AppsFlyer.
     */
    public void acceptTerms(final Map<String, Object> params) {
        AppLovinPrivacySettings.setHasUserConsent(true, mainActivity);

        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(ACCEPTED_TERMS, "1").commit();

        initAFLate();

    }

    /**
     * Starts AppsFlyer and registers the listener for purchase validation. On success it logs
     * suc_pur with the list price, then the "purchase" event carrying PENDING_LOG with noSubmit
     * set to true. On failure it sends currencyNotPurchased to the game and logs fail_pur. Both
     * callbacks run on the UI thread and clear PENDING_SKU afterwards. A setup exception is
     * reported as an AFinitfail log event.
     */
    private void initAFLate() {
        try {
            AppsFlyerLib.getInstance().setDebugLog(true);
            AppsFlyerLib.getInstance().startTracking(this.getApplication());

            AppsFlyerLib.getInstance().registerValidatorListener(this, new AppsFlyerInAppPurchaseValidatorListener() {
                public void onValidateInApp() {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            logAction("suc_pur", getPrice(PENDING_SKU).toString(), new HashMap<String, String>());
                            logAction("purchase", PENDING_LOG, new HashMap<String, String>(), true);
                            PENDING_SKU = "";
                        }
                    });

                }

                public void onValidateInAppFailure(String error) {
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            callCocosFunction("currencyNotPurchased", new HashMap<String, String>());
                            logAction("fail_pur", getPrice(PENDING_SKU).toString(), new HashMap<String, String>());
                            PENDING_SKU = "";
                        }
                    });

                }
            });
        } catch (Exception e) {
            logAction("AFinitfail", "", new HashMap<String, String>());
        }


    }

    /**
     * Product id of the purchase being processed. handlePurchase sets it, and the validator
     * callbacks read it to price their log entries.
     */
    private String PENDING_SKU = "";
    /**
     * Text logged with the validated "purchase" event: the credited total for coins or gems, or
     * the pack type.
     */
    private String PENDING_LOG = "";

    /**
     * True between a successful billing setup and a disconnect; doPurchaseQuery checks it before
     * querying.
     */
    private boolean billingOK = false;

    /**
     * Credits one purchase at most once per activity instance, consumes it and reports it to
     * AppsFlyer. PENDING_SKU is set before any check, so even a rejected purchase updates it.
     */
    public void handlePurchase(final Purchase purchase) {
        PENDING_SKU = purchase.getSku();
        // A token already in purchasedTokens is ignored, so the purchases listener and
        // doPurchaseQuery cannot both credit the same purchase.
        if (purchasedTokens.containsKey(purchase.getPurchaseToken())) {
            return;
        }

        // Ensure entitlement was not already granted for this purchaseToken.
        // Grant entitlement to the user.
        if (purchase.getPurchaseState() != Purchase.PurchaseState.PURCHASED) {
            return;
        }
        // A purchase whose signature does not verify against the embedded key is neither credited
        // nor consumed.
        if (!isSignatureValid(purchase.getOriginalJson(), purchase.getSignature())) {
            return;
        }
        // The token is recorded before crediting, so any later sighting of the same token returns
        // at the first check.
        purchasedTokens.put(purchase.getPurchaseToken(), purchase);

        // Routing is by id prefix: packs first, then coins, then gems. An id that matches none is
        // still consumed and logged.
        if (isPack(PENDING_SKU)) {
            packPurchased(PENDING_SKU);
        } else if (isCoins(PENDING_SKU)) {
            addCurrency(getSkuCoins(PENDING_SKU));
        } else if (isGems(PENDING_SKU)) {
            addGems(getSkuGems(PENDING_SKU));
        }

        // Logs pre_pur with the list price, for example "4.99" for hog3coins15000.
        logAction("pre_pur", getPrice(PENDING_SKU).toString(), new HashMap<String, String>());
        try {
            // Consuming lets the same in-app product be bought again; a consume failure is not
            // passed on to the game.
            ConsumeParams consumeParams =
                    ConsumeParams.newBuilder()
                            .setPurchaseToken(purchase.getPurchaseToken())
                            .build();

            ConsumeResponseListener listener = new ConsumeResponseListener() {
                @Override
                public void onConsumeResponse(BillingResult billingResult, String purchaseToken) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {

                    }
                }
            };

            billingClient.consumeAsync(consumeParams, listener);

        } catch (Exception e)
        {

        }


        String signedData = purchase.getOriginalJson();
        String signature = purchase.getSignature();
        // AppsFlyer validates the same signed JSON and signature, with the list price as revenue
        // in USD; its result arrives in the listener registered by initAFLate.
        AppsFlyerLib.getInstance().validateAndTrackInAppPurchase(getContext(), getPublicKey(), signature, signedData, getPrice(PENDING_SKU).toString(), "USD", null);
    }

    /**
     * Verifies the purchase JSON against its Base64 signature with SHA1withRSA and the key from
     * getPublicKey. Null data, a null or empty signature, a malformed key or signature, or any
     * other exception all return false.
     */
    private boolean isSignatureValid(final String signedData, final String signature) {
        if (signedData == null || signature == null || signature.length() == 0) {
            return false;
        }
        try {
            // The key text decodes to X.509 SubjectPublicKeyInfo bytes, which KeyFactory turns
            // into an RSA public key.
            byte[] keyBytes = Base64.decode(getPublicKey(), Base64.DEFAULT);
            PublicKey key = KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(keyBytes));
            // The UTF-8 bytes of the JSON are exactly what gets verified, so the text must not be
            // reformatted before this call.
            Signature verifier = Signature.getInstance("SHA1withRSA");
            verifier.initVerify(key);
            verifier.update(signedData.getBytes("UTF-8"));
            return verifier.verify(Base64.decode(signature, Base64.DEFAULT));
        } catch (Exception e) {
            return false;
        }
    }



    private BillingClient billingClient;
    /**
     * Product id to SkuDetails, filled asynchronously after billing connects. The purchase methods
     * look up their ids here.
     */
    private Map<String, SkuDetails> skuDetailsMap = new HashMap<String, SkuDetails>();
    /**
     * Receives the results of launched flows. Cancellation and any other error code both send
     * currencyNotPurchased to the game.
     */
    private PurchasesUpdatedListener purchasesUpdatedListener = new PurchasesUpdatedListener() {
        @Override
        public void onPurchasesUpdated(final BillingResult billingResult, List<Purchase> purchases) {
            // Only PURCHASED items are handled here; pending items are skipped, and
            // doPurchaseQuery picks them up on a later resume once they reach PURCHASED.
            if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK && purchases != null) {
                for (Purchase purchase : purchases) {
                    if (purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                        handlePurchase(purchase);
                    }
                }
            } else if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.USER_CANCELED) {
                callCocosFunction("currencyNotPurchased", new HashMap<String, String>());
                // Handle an error caused by a user cancelling the purchase flow.
            } else {
                callCocosFunction("currencyNotPurchased", new HashMap<String, String>());
                // Handle any other error codes.
            }
        }
    };

    /**
     * Builds the billing client with the listener above and pending purchases enabled, then
     * connects; setup calls it from onCreate.
     */
    private void initIAP() {
        billingClient = BillingClient.newBuilder(this)
                .setListener(purchasesUpdatedListener)
                .enablePendingPurchases()
                .build();

        restartBillingConnection();
    }

    /**
     * On a successful setup it marks billing usable and fetches product details; any other result,
     * or a disconnect, clears billingOK.
     */
    private void restartBillingConnection() {
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() ==  BillingClient.BillingResponseCode.OK) {
                    billingOK = true;
                    querySkuDetails();
                } else {
                    billingOK = false;

                }
            }
            @Override
            public void onBillingServiceDisconnected() {
                billingOK = false;
            }
        });
    }


    /**
     * Requests details for all seventeen in-app product ids in one call. Ids the store does not
     * return stay absent from skuDetailsMap.
     */
    private void querySkuDetails() {
        List<String> skuList = new ArrayList<>();
        skuList.add(coins_15000);
        skuList.add(coins_31750);
        skuList.add(coins_64500);
        skuList.add(coins_131250);
        skuList.add(coins_350000);

        skuList.add(gems_44);
        skuList.add(gems_93);
        skuList.add(gems_190);
        skuList.add(gems_395);
        skuList.add(gems_999);

        skuList.add(packenergy);
        skuList.add(packenergyitems);
        skuList.add(packlevels);
        skuList.add(packchests);
        skuList.add(packhints);
        skuList.add(packcurrency);
        skuList.add(packregen);

        SkuDetailsParams.Builder params = SkuDetailsParams.newBuilder();
        params.setSkusList(skuList).setType(BillingClient.SkuType.INAPP);
        billingClient.querySkuDetailsAsync(params.build(),
            new SkuDetailsResponseListener() {
                @Override
                public void onSkuDetailsResponse(BillingResult billingResult,
                                                 List<SkuDetails> skuDetailsList) {
                    if (billingResult.getResponseCode() == BillingClient.BillingResponseCode.OK) {
                        for (SkuDetails details : skuDetailsList) {
                            // Entries are keyed by product id, which is the key the purchase
                            // methods build.
                            skuDetailsMap.put(details.getSku(),details);
                        }
                    }
                }
            });

    }

    /**
     * Purchase tokens already credited by this activity instance. It lives only in memory and
     * starts empty for each new instance.
     */
    Map<String, Purchase> purchasedTokens = new HashMap<String, Purchase>();

    /**
     * Called on every resume to pick up purchases that completed while the app was away or were
     * not consumed. It does nothing while billingOK is false, for example before the connection
     * completes. Exceptions are caught and ignored.
     */
    private void doPurchaseQuery() {
            try {
                if (billingClient != null && billingOK) {
                    Purchase.PurchasesResult result = billingClient.queryPurchases(BillingClient.SkuType.INAPP);

                    if (result != null && result.getPurchasesList() != null) {
                        for (Purchase purchase : result.getPurchasesList()) {
                            if (purchase != null && purchase.getPurchaseState() == Purchase.PurchaseState.PURCHASED) {
                                handlePurchase(purchase);
                            }
                        }
                    }
                }
            } catch (Exception e) {

            }
    }

    /**
     * Creates the interstitial with this activity as its listener and starts the first load;
     * onCreate calls it once the AppLovin SDK reports initialization.
     */
    void createInterstitialAd() {
        interstitialAd = new MaxInterstitialAd(APPLOVIN_INTERSTITIAL_AD_ID, this);
        interstitialAd.setListener(this);
        interstitialAd.loadAd();
    }

    /**
     * getInstance returns the rewarded ad object for this unit id; it gets this activity as its
     * listener and starts loading.
     */
    void createRewardedAd() {
        rewardedAd = MaxRewardedAd.getInstance(APPLOVIN_REWARDED_AD_ID, this);
        rewardedAd.setListener(this);
        rewardedAd.loadAd();
    }

    /**
     * Any successful load resets the backoff for both units.
     */
    @Override
    public void onAdLoaded(final MaxAd ad) {
        retryAttempt = 0;
    }

    /**
     * Because the failure count is shared, repeated failures of one unit lengthen the next retry
     * delay of the other. new Handler() binds to the calling thread's looper, so this callback
     * must arrive on a thread that has one.
     */
    @Override
    public void onAdLoadFailed(final String adUnitId, final MaxError error) {
        // retry with exponential backoff, capped at 64 seconds
        retryAttempt++;
        // The first failure waits 2 s, then 4, 8, 16 and 32 s, and from the sixth failure on it
        // waits 64 s; Math.min keeps the exponent at 6.
        long delayMillis = TimeUnit.SECONDS.toMillis((long) Math.pow(2, Math.min(6, retryAttempt)));
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                // The unit to reload is chosen by id, because one listener serves both ad objects.
                if (adUnitId.equals(APPLOVIN_INTERSTITIAL_AD_ID)) {
                    interstitialAd.loadAd();
                } else if (adUnitId.equals(APPLOVIN_REWARDED_AD_ID)) {
                    rewardedAd.loadAd();
                }
            }
        }, delayMillis);
    }

    /**
     * Reloads the unit that failed to display. For the rewarded unit it first calls onRewardFailed
     * on the pending callback and clears it, so the caller's cleanup runs.
     */
    @Override
    public void onAdDisplayFailed(final MaxAd ad, final MaxError error) {
        String adUnitId = ad.getAdUnitId();
        // A null unit id becomes "", so neither branch matches and nothing is reloaded.
        if (adUnitId == null) {
            adUnitId = "";
        }
        if (adUnitId.equals(APPLOVIN_INTERSTITIAL_AD_ID)) {
            interstitialAd.loadAd();
        } else if (adUnitId.equals(APPLOVIN_REWARDED_AD_ID)) {
            currentRewardedCallback.onRewardFailed();
            currentRewardedCallback = null;
            rewardedAd.loadAd();
        }
    }

    @Override
    public void onAdDisplayed(final MaxAd ad) {
    }

    @Override
    public void onAdClicked(final MaxAd ad) {
    }

    /**
     * After either ad closes, starts loading the next ad for the same unit and sends
     * cleanUpAfterAdShow, which pairs with prepareForAdShow. Interstitial closes are logged here
     * as shown.
     */
    @Override
    public void onAdHidden(final MaxAd ad) {
        if (ad.getAdUnitId().equals(APPLOVIN_INTERSTITIAL_AD_ID)) {
            logAction("ad_int_sh", "interstitial", null);
            interstitialAd.loadAd();
        } else if (ad.getAdUnitId().equals(APPLOVIN_REWARDED_AD_ID)) {
            rewardedAd.loadAd();
        }
        callCocosFunction("cleanUpAfterAdShow", new HashMap<String, String>());
    }

    @Override
    public void onRewardedVideoStarted(MaxAd ad) {
    }

    @Override
    public void onRewardedVideoCompleted(MaxAd ad) {
    }

    /**
     * Hands the reward to the callback saved by showRewardedAd, clears it so the reward is granted
     * once, and starts loading the next rewarded ad.
     */
    @Override
    public void onUserRewarded(MaxAd ad, MaxReward reward) {
        currentRewardedCallback.onRewardGranted();
        currentRewardedCallback = null;
        rewardedAd.loadAd();
    }

    /**
     * Shows the rewarded ad when it is ready and saves the callback for onUserRewarded or
     * onAdDisplayFailed. Otherwise it starts a load for the next attempt and calls
     * onRewardUnavailable at once. Before the SDK is initialized rewardedAd is null, so only the
     * unavailable path runs.
     */
    public void showRewardedAd(RewardCallback callback) {
        if (rewardedAd != null && rewardedAd.isReady()) {
            currentRewardedCallback = callback;
            rewardedAd.showAd();
        } else {
            if (rewardedAd != null) {
                rewardedAd.loadAd();
            }
            callback.onRewardUnavailable();
        }
    }


    private final String NON_ORGANIC_USER = "NON_ORGANIC_USER";
    private final String ORGANIC_USER = "ORGANIC_USER";

    /**
     * Checks for purchases each time the activity returns to the foreground; this is how flows
     * completed outside the app get credited.
     */
    @Override
    protected void onResume() {
        super.onResume();
        doPurchaseQuery();
    }

    /**
     * Posts a create request with this user as sender, "EVERYONE" as recipient and bapiType as
     * value, then reads the "bapiId" field from the JSON reply. The handler runs on the worker
     * thread: success with the id, or failure with "0" for any network, parse or missing-field
     * error.
     */
    public void getBapiIdOnSuccess(final SuccessFailureHandler handler, final String bapiType) {
        new Thread() {
            public void run() {
                HttpPost post = new HttpPost("http://api.game-backend.example/bapi/create");
                post.addHeader("Content-Type", "application/json");
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("appId", "roll-hog3");
                m.put("fromId", getUserName());
                m.put("toId", "EVERYONE");
                m.put("value", bapiType);
                try {
                    post.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(m)));
                    HttpResponse response = getThreadSafeClient().execute(post);
                    HttpEntity ent = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String resultString = EntityUtils.toString(ent, "UTF-8");
                    ent.consumeContent();
                    String bapiId = mapper.readTree(resultString).get("bapiId").asText();
                    handler.success(bapiId);
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (Exception e) {
                    handler.failure("0");
                }
            }
        }.start();
    }

    /**
     * Posts a claim for bapiId by this user. A resultType of 2 passes the "value" field to
     * success. Any other resultType passes that number as a string to failure. A missing
     * resultType or any exception ends in failure with "0".
     */
    public void claimBapiIdOnSuccess(final SuccessFailureHandler handler, final String bapiId) {
        new Thread() {
            public void run() {
                HttpPost post = new HttpPost("http://api.game-backend.example/bapi/claim");
                post.addHeader("Content-Type", "application/json");
                post.addHeader("Accept", "application/json");
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("appId", "roll-hog3");
                m.put("userId", getUserName());
                m.put("bapiId", bapiId);
                try {
                    post.setEntity(new StringEntity(new ObjectMapper().writeValueAsString(m)));
                    HttpResponse response = getThreadSafeClient().execute(post);
                    HttpEntity ent = response.getEntity();
                    ObjectMapper mapper = new ObjectMapper();
                    String resultString = EntityUtils.toString(ent, "UTF-8");
                    ent.consumeContent();
                    JsonNode node = mapper.readTree(resultString);
                    if (node.get("resultType").intValue() == 2) {
                        String value = node.get("value").asText();
                        handler.success(value);
                    } else {
                        handler.failure(String.valueOf(node.get("resultType").asInt()));
                    }
                } catch (ClientProtocolException e) {
                    handler.failure("0");
                } catch (Exception e) {
                    handler.failure("0");
                }
            }
        }.start();
    }

    /**
     * Preference key written by doNoMoreAds and read by hasAds.
     */
    private final String NO_MORE_ADS_KEY = "NO_MORE_ADS";


    private void markNonOrganic() {
        Log.d("organic", "4");
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(NON_ORGANIC_USER, "1").commit();
    }

    private void markOrganic() {
        Log.d("organic", "5");
        getSharedPreferences(PREFS_NAME, MODE_PRIVATE).edit().putString(ORGANIC_USER, "1").commit();
    }

    private boolean isOrganic() {
        return getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(ORGANIC_USER, "0")
                .equals("1");
    }

    /**
     * Order matters here. mainActivity is set first because the bridge and the AppLovin calls use
     * it. Consent is applied from the stored ACCEPTED_TERMS before the AppLovin SDK initializes,
     * and ads are created only in the initialization callback.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mainActivity = this;

        // Need to obtain consent from users in the EU before SDK initialization to opt in or out of consent
        AppLovinPrivacySettings.setHasUserConsent( !getSharedPreferences(PREFS_NAME, MODE_PRIVATE).getString(ACCEPTED_TERMS, "0").equals("0"), this );

        // Set the mediation provider value to "max"
        AppLovinSdk.getInstance( mainActivity ).setMediationProvider( "max" );
        // Initialize the SDK
        AppLovinSdk.initializeSdk( mainActivity, new AppLovinSdk.SdkInitializationListener() {
            @Override
            public void onSdkInitialized(final AppLovinSdkConfiguration configuration)
            {
                // AppLovin SDK is initialized, start loading ads
                createRewardedAd();
                createInterstitialAd();
            }
        } );

        // The previous default handler is captured first, so the wrapper can log the error and
        // then hand it on.
        final Thread.UncaughtExceptionHandler defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread t, Throwable e) {
                Log.e("Error" + Thread.currentThread().getStackTrace()[2], String.valueOf(e.getLocalizedMessage()));
                // Passing the error on keeps the platform's normal crash handling after the log
                // line.
                if (defaultHandler != null) {
                    defaultHandler.uncaughtException(t, e);
                }
            }
        });

        // Starts AppsFlyer here only for users who accepted the terms on an earlier run.
        applyAcceptedTerms();

        // Keeps the soft keyboard hidden whenever the game window gets focus.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // The worker threads in doWebRequest read the static context to reach the main looper, so
        // it must be set before any request result arrives.
        mContext = MainActivity.this;
        this.setup();

        // Sends a bare launch event, with an empty action and tracking code, plus the app and
        // device ids.
        logAction("", "", null);
    }

    private void setup() {
        // Keeps the screen on while the game is in the foreground, then starts billing.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        initIAP();
    }

    /**
     * Shows no ad. When a rewarded ad is ready, type "0" marks SCORE_AD pending and type "1" marks
     * LEVEL_AD, and doFallbackBTM sends fallbackBTM with "token" or "gem". Any other type, or no
     * ready ad, sends nothing. The pending name is what tryPlayFakeBTMVideo credits later.
     */
    void tryShowBTMAd(Map<String, Object> params) {
        final String type = (String) params.get("type");

        if (rewardedAd != null && rewardedAd.isReady()) {
            if (type.equals("0")) {
                pendingLongAdName = SCORE_AD;
                doFallbackBTM(SCORE_AD, true);
            } else if (type.equals("1")) {
                pendingLongAdName = LEVEL_AD;
                doFallbackBTM(LEVEL_AD, true);
            }
        } else {
            // no video is ready
        }
    }

    public void globalOnRewardFailed(String adName) {

        // An empty pending name matches no reward in onAdRewardConfirmation, so a later
        // tryPlayFakeBTMVideo only triggers cleanup.
        pendingLongAdName = "";

        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("cleanUpAfterAdShow", new HashMap<String, String>());
            }
        });
    }

    /**
     * Logs the shown ad under its short label, then sends cleanUpAfterAdShow followed by
     * giveBTMReward, both on the GL thread and in that order. The reward types are "energy" for
     * ENERGY_AD, "gem" for LEVEL_AD, "token" for SCORE_AD, "time" for TIME_AD and "hint" for
     * HINT_AD.
     */
    public void onAdRewardConfirmation(String adName) {
        logFirebaseLocal("rewarded_ad_complete", new HashMap<String, Object>());
        if (SCORE_AD.equals(adName)) {
            logAction("ad_rew_sh", "score", null);
        } else if (LEVEL_AD.equals(adName)) {
            logAction("ad_rew_sh", "level", null);
        } else if (ENERGY_AD.equals(adName)) {
            logAction("ad_rew_sh", "energy", null);
        } else if (TIME_AD.equals(adName)) {
            logAction("ad_rew_sh", "time", null);
        } else if (HINT_AD.equals(adName)) {
            logAction("ad_rew_sh", "hint", null);
        }

        // Cleanup is posted for every name, including unknown or empty ones, which get no reward.
        runOnGLThread(new Runnable() {
            public void run() {
                callCocosFunction("cleanUpAfterAdShow", new HashMap<String, String>());
            }
        });

        // A null name throws at this equals call, after the cleanup has already been posted.
        if (adName.equals(ENERGY_AD)) {
            runOnGLThread(new Runnable() {
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("rewardType", "energy");
                    callCocosFunction("giveBTMReward", map);
                }
            });
        } else if (adName.equals(LEVEL_AD)) {
            runOnGLThread(new Runnable() {
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("rewardType", "gem");
                    callCocosFunction("giveBTMReward", map);
                }
            });
        } else if (adName.equals(SCORE_AD)) {
            runOnGLThread(new Runnable() {
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("rewardType", "token");
                    callCocosFunction("giveBTMReward", map);
                }
            });
        } else if (adName.equals(TIME_AD)) {
            runOnGLThread(new Runnable() {
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("rewardType", "time");
                    callCocosFunction("giveBTMReward", map);
                }
            });
        } else if (adName.equals(HINT_AD)) {
            runOnGLThread(new Runnable() {
                public void run() {
                    Map<String, String> map = new HashMap<String, String>();
                    map.put("rewardType", "hint");
                    callCocosFunction("giveBTMReward", map);
                }
            });
        }
    }

    private String pendingSuccessAd = "";

    /**
     * Maps an ad name to a reward type and sends fallbackBTM on the GL thread. LEVEL_AD gives
     * "gem" and SCORE_AD gives "token" whatever the success flag, while ENERGY_AD gives "energy"
     * only when success is true. Any other name sends nothing.
     */
    private void doFallbackBTM(String adName, boolean success) {
        // The map is final so the posted runnables can read it after this method returns.
        final Map<String, String> params = new HashMap<String, String>();
        Log.e("vidsad", "doiing fallback btm");
        if (success && adName.equals(ENERGY_AD)) {
            params.put("rewardType", "energy");
            runOnGLThread(new Runnable() {
                public void run() {
                    callCocosFunction("fallbackBTM", params);
                }
            });
        } else if (adName.equals(LEVEL_AD)) {
            params.put("rewardType", "gem");
            runOnGLThread(new Runnable() {
                public void run() {
                    callCocosFunction("fallbackBTM", params);
                }
            });
        } else if (adName.equals(SCORE_AD)) {
            params.put("rewardType", "token");
            runOnGLThread(new Runnable() {
                public void run() {
                    callCocosFunction("fallbackBTM", params);
                }
            });
        }
    }

    /**
     * Name of the rewarded ad the game most recently set up. The preload, show and tryShowBTMAd
     * methods write it, and globalOnRewardFailed clears it; it is null until one of them runs.
     */
    String pendingLongAdName;

    /**
     * Internal ad names that select the log label and the reward type. They are compared by value
     * and are not passed to the ad SDK.
     */
    private static final String SCORE_AD = "Android_Reward_Zone_Score";
    private static final String LEVEL_AD = "Android_Rewards";
    private static final String ENERGY_AD = "Android_Rescue_Energy";
    private static final String TIME_AD = "Android_Rescue_Time";
    private static final String HINT_AD = "Android_Rescue_Hints";

}
