// Stand-in for the Mobile Ads SDK (AdMob): the banner's listener, told of a failed load.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdFailedToLoad(int errorCode) {
    }
}
