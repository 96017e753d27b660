/*
 * Sets up the Mobile Ads SDK and builds a banner view that requests an ad and attaches itself to
 * an activity's layout. initializeAdmob starts the SDK with a completion listener that does
 * nothing. makeAdmobBanner sizes a standard banner, takes its unit id from a string resource,
 * starts loading and adds the view to an existing container found by id.
 */
package com.fenletec.smarttuner;

import android.app.Activity;
import android.content.Context;
import android.view.ViewGroup;
import android.widget.Toast;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class AdManager {
    public static void initializeAdmob(Context context){
        MobileAds.initialize(context, new OnInitializationCompleteListener(){
            @Override
            public void onInitializationComplete(InitializationStatus status){
            }
        });
    }

    // Creates a banner, starts loading it and adds it to the view group with the given id.
    public static AdView makeAdmobBanner(final Activity context, int viewId, ViewGroup.LayoutParams layoutParams){
        AdView adView = new AdView(context);
        adView.setLayoutParams(layoutParams);
        adView.setAdSize(AdSize.BANNER);
        adView.setAdUnitId(context.getString(R.string.banner_ad_unit_id));
        adView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int error) {
                // A failed load only shows a short toast with the error code; nothing retries the
                // request.
                Toast.makeText(context, "AdFailed: "+error, Toast.LENGTH_SHORT).show();
            }
        });
        AdRequest adRequest = new AdRequest.Builder().build();
        adView.loadAd(adRequest);
        // The cast and addView need viewId to name a ViewGroup that is already in the activity's
        // content view.
        ViewGroup frame = (ViewGroup) context.findViewById(viewId);
        frame.addView(adView);

        return adView;
    }
}
