// Stand-in for Google Mobile Ads' InterstitialAd: a load ends on the main looper, failing offline;
// with no ad service, show() only logs that it was shown.
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

public class InterstitialAd {
    private final Context context;
    private AdListener adListener;
    private boolean loaded;

    public InterstitialAd(Context context) {
        this.context = context;
    }

    public void setAdUnitId(String adUnitId) {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest adRequest) {
        adRequest.load(context, new AdRequest.Result() {
            @Override
            public void ended(boolean loaded) {
                InterstitialAd.this.loaded = loaded;
                if (adListener != null) {
                    adListener.ended(loaded);
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i("InterstitialAd", "interstitial shown");
    }
}
