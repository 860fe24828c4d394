/*
 * Stand-in for the Yandex Mobile Ads SDK's settings, an ad service that can't be had here: it only
 * keeps the consent the app gives.
 */
package com.yandex.mobile.ads.common;

public class MobileAds {

    /** The last consent given, or null before any. */
    public static Boolean userConsent;

    public static void setUserConsent(boolean consent) {
        userConsent = consent;
    }
}
