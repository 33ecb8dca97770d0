// Stand-in for Google Mobile Ads' AdRequest: a load of a stand-in ad finishes on the main looper,
// later than the call, as the service's does.
package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

public class AdRequest {
    void load(Runnable onLoaded) {
        new Handler(Looper.getMainLooper()).post(onLoaded);
    }

    public static class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
