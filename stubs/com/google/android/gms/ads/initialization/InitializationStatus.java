// Stand-in for the Mobile Ads SDK (AdMob): what MobileAds.initialize reports; it carries nothing.
package com.google.android.gms.ads.initialization;

public interface InitializationStatus {
}
