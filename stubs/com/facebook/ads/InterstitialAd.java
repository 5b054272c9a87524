// Stand-in for the Facebook Audience Network ad SDK, an ad service that is not rebuilt here:
// no ad ever loads, so isAdLoaded() answers false and show() shows nothing.
package com.facebook.ads;

import android.content.Context;

public class InterstitialAd implements Ad {

    public InterstitialAd(Context context, String placementId) {
    }

    public void setAdListener(InterstitialAdListener listener) {
    }

    public void loadAd() {
    }

    public boolean isAdLoaded() {
        return false;
    }

    public boolean show() {
        return false;
    }
}
