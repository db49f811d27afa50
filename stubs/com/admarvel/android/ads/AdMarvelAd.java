/*
 * Stand-in for the AdMarvel ad SDK's ad: a plain ad of this app's own stand-in service, no real ad.
 * It holds the word the ad shows.
 */
package com.admarvel.android.ads;

public class AdMarvelAd {
    final String text;

    AdMarvelAd(String text) {
        this.text = text;
    }
}
