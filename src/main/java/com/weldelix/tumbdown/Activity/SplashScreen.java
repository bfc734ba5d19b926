package com.weldelix.tumbdown.Activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.InterstitialAd;
import com.facebook.ads.InterstitialAdListener;
import com.flurry.android.FlurryAgent;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Service.ClipboardMonitor;
import com.weldelix.tumbdown.Util.Debug;
import com.weldelix.tumbdown.Util.Util;
import com.weldelix.tumbdown.View.SuperAwesomeCardFragment;

/**
 * Launcher: sets up analytics and the interstitial ad, starts the clipboard monitor, then opens
 * MainActivity. The ad and analytics ids are placeholders.
 */
public class SplashScreen extends Activity {

    /** Ads on; only set once interstitialAd exists, so it is never null while this is true. */
    public static boolean ads = false;
    public static InterstitialAd interstitialAd;
    /** Native ad placement id read by the pages. */
    public static String nativePlacementId = "YOUR_NATIVE_PLACEMENT_ID";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        new FlurryAgent.Builder().build(this, "YOUR_FLURRY_API_KEY");

        final Context app = getApplicationContext();
        interstitialAd = new InterstitialAd(app, "YOUR_INTERSTITIAL_PLACEMENT_ID");
        interstitialAd.setAdListener(new InterstitialAdListener() {
            @Override
            public void onInterstitialDismissed(Ad ad) {
                // the Tumblr button showed this ad in place of opening Tumblr: open it now
                if (SuperAwesomeCardFragment.openTumblrAfterAd) {
                    SuperAwesomeCardFragment.openTumblrAfterAd = false;
                    if (Util.checkTumblrInstalled(app)) {
                        Intent intent = app.getPackageManager().getLaunchIntentForPackage("com.tumblr");
                        intent.addCategory(Intent.CATEGORY_LAUNCHER);
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        app.startActivity(intent);
                    } else
                        Util.showToast(app, app.getString(R.string.error_install_tumblr));
                }
                interstitialAd.loadAd();
            }

            @Override
            public void onInterstitialDisplayed(Ad ad) {
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                Debug.e("SplashScreen", "Interstitial failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
            }

            @Override
            public void onAdClicked(Ad ad) {
            }

            @Override
            public void onLoggingImpression(Ad ad) {
            }
        });
        interstitialAd.loadAd();
        ads = true;

        startService(new Intent(this, ClipboardMonitor.class));
        startActivity(new Intent(this, MainActivity.class));
        finish();
    }
}
