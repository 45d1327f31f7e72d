// Stand-in for AppLovin's AppLovinSdkConfiguration (nothing of it is read).
package com.applovin.sdk;

public class AppLovinSdkConfiguration {
}
