/*
 * Abstract callback whose subclasses must implement three no-argument reward outcome hooks.
 */
package com.torbero.hogtimecrimes;

public abstract class RewardCallback {
    public abstract void onRewardGranted();
    public abstract void onRewardFailed();
    public abstract void onRewardUnavailable();
}
