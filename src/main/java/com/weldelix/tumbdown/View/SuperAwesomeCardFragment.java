/*
 * Builds one of three tabs of the main screen from the page index stored in its arguments, and
 * also requests two native ads each time a view is created. Page 0 wires buttons that launch other
 * installed apps or paste a clipboard URL and start a download; page 1 and the default page write
 * their list views and adapters into public fields of the host MainActivity. The fragment must be
 * made by newInstance, attached (which stores mActivity) and created (which reads position) before
 * onCreateView runs. Ad callbacks look up their containers in the host activity's layout, not in
 * this fragment's view.
 */
package com.weldelix.tumbdown.View;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.NotificationCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.Ad;
import com.facebook.ads.AdError;
import com.facebook.ads.AdIconView;
import com.facebook.ads.AdOptionsView;
import com.facebook.ads.AdSettings;
import com.facebook.ads.MediaView;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdLayout;
import com.facebook.ads.NativeAdListener;
import com.weldelix.tumbdown.Activity.ExpandableHeightGridView;
import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.SplashScreen;
import com.weldelix.tumbdown.Adapter.InstagramAdapter;
import com.weldelix.tumbdown.Adapter.MoreListAdapter;
import com.weldelix.tumbdown.Async.DownloadStory;
import com.weldelix.tumbdown.R;
import com.weldelix.tumbdown.Util.Debug;
import com.weldelix.tumbdown.Util.Util;

import java.util.ArrayList;
import java.util.List;

/**
 * Page fragment: position 0 shows the download page, position 1 the repost list,
 * any other position the "more" list.
 */
public class SuperAwesomeCardFragment extends Fragment
{

    /**
     * Key under which newInstance stores the page index and onCreate reads it back.
     */
    private static final String ARG_POSITION = "position";
    /**
     * The main screen this page is attached to; all three branches of onCreateView write their
     * views into its fields.
     */
    private Activity mActivity;
    /**
     * Read from the arguments in onCreate; picks the layout in onCreateView and is passed on to
     * SetListener.
     */
    private int position;
    /**
     * Replaced with a freshly inflated view on each inflateAd call.
     */
    private LinearLayout adView1;
    /**
     * Second-ad counterpart of adView1, replaced on each inflateAd1 call.
     */
    private LinearLayout adView2;
    /**
     * Looked up in the host activity, not in this fragment's view, each time inflateAd runs.
     */
    private NativeAdLayout nativeAdLayout;
    private NativeAdLayout nativeAdLayout1;
    /**
     * Kept in a field so the load listener and the delayed reshow both see the newest request;
     * each loadNativeAd call overwrites it.
     */
    private NativeAd nativeAd;
    /**
     * Public and static, so it can be read without a reference to this fragment; the Tumblr button
     * sets it just before the interstitial is shown.
     */
    public static boolean openTumblrAfterAd = false;
    /**
     * UI variable
     */
    private Button mOpenInstagram;
    /**
     * These buttons and the URL field are assigned only on page 0, so they stay null on the other
     * pages.
     */
    private Button mOpenVine;
    private Button mOpenTumblr;
    private Button mPasteInstagram;
    private EditText mEdUrlInstagram;

    /**
     * The position goes into the arguments Bundle, which the framework keeps when it re-creates
     * the fragment; for example newInstance(1) gives the repost page.
     */
    public static SuperAwesomeCardFragment newInstance(final int position)
    {
        final SuperAwesomeCardFragment f = new SuperAwesomeCardFragment();
        final Bundle b = new Bundle();
        b.putInt(ARG_POSITION, position);
        f.setArguments(b);
        return f;
    }

    /**
     * Relies on mRecyclerView having been set by the position-1 branch of onCreateView; the new
     * adapter reads getStoriesFromStorage instead of getStories.
     */
    public void updateData(int position)
    {
        ((MainActivity) mActivity).mRVAdapter = new InstagramAdapter(mActivity, ((MainActivity) mActivity).getStoriesFromStorage());
        ((MainActivity) mActivity).mRecyclerView.setAdapter(((MainActivity) mActivity).mRVAdapter);
    }

    /**
     * Every later use casts the stored activity to MainActivity, so hosting this fragment in any
     * other activity fails with a ClassCastException.
     */
    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);
        this.mActivity = activity;
    }

    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // Requires arguments to have been set, as newInstance does; without them getArguments
        // returns null and this call throws.
        position = getArguments().getInt(ARG_POSITION);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // Both ads are requested on every view creation, whatever the page, so three pages mean
        // six ad requests.
        loadNativeAd();
        loadNativeAd1();

        LayoutInflater infl;
        switch (position)
        {
            case 0:
                // Inflates with the container's context, so a non-null container is needed here.
                infl = LayoutInflater.from(container.getContext());
                View v0 = infl.inflate(R.layout.download, container, false);
                /**
                 * Get UI variable
                 *
                 */
                mOpenInstagram = (Button) v0.findViewById(R.id.open_insta);
                mOpenVine = (Button) v0.findViewById(R.id.open_vine);
                mOpenTumblr = (Button) v0.findViewById(R.id.open_tumblr);
                mPasteInstagram = (Button) v0.findViewById(R.id.paste_insta);
                mEdUrlInstagram = (EditText) v0.findViewById(R.id.url_insta);
                /**
                 * Set Listener
                 */
                SetListener(position);
                return v0;

            case 1:
                infl = LayoutInflater.from(container.getContext());
                View v1 = infl.inflate(R.layout.repost, container, false);
                // The check only logs; execution continues to the casts below.
                if (mActivity == null)
                    Debug.e("SACF", "mActivity null");
                ((MainActivity) mActivity).mRecyclerView = (ExpandableHeightGridView) v1.findViewById(R.id.cardList);
                ((MainActivity) mActivity).mRecyclerView.setHasFixedSize(true);
                ((MainActivity) mActivity).mRecyclerView.setNestedScrollingEnabled(false);

                ((MainActivity) mActivity).mLlm = new LinearLayoutManager(mActivity);
                ((MainActivity) mActivity).mLlm.setOrientation(LinearLayoutManager.VERTICAL);
                ((MainActivity) mActivity).mRecyclerView.setLayoutManager(((MainActivity) mActivity).mLlm);
                ((MainActivity) mActivity).mRVAdapter = new InstagramAdapter(mActivity, ((MainActivity) mActivity).getStories());
                ((MainActivity) mActivity).mRecyclerView.setAdapter(((MainActivity) mActivity).mRVAdapter);

                ((MainActivity) mActivity).mRecyclerView.setRecyclerListener(new RecyclerView.RecyclerListener()
                {
                    // Called as a row scrolls off and its holder is reused; only
                    // InstagramViewHolder rows get recycleView, other holder types are ignored.
                    @Override
                    public void onViewRecycled(final RecyclerView.ViewHolder holder)
                    {
                        if (holder instanceof InstagramAdapter.InstagramViewHolder)
                        {
                            ((InstagramAdapter.InstagramViewHolder) holder).recycleView(mActivity);
                        }
                    }
                });
                return v1;

            // Any index other than 0 and 1, for example 2, gets the "more" list.
            default:
                infl = LayoutInflater.from(container.getContext());
                View v = infl.inflate(R.layout.more, container, false);
                ((MainActivity) mActivity).listview_more = (ListView) v.findViewById(R.id.listview_more);
                ((MainActivity) mActivity).mMoreAdapter = new MoreListAdapter(mActivity, R.layout.item_more_row, ((MainActivity) mActivity).getMoreApps());

                ((MainActivity) mActivity).listview_more.setAdapter(((MainActivity) mActivity).mMoreAdapter);
                return v;

        }
    }

    /**
     * Only case 0 has listeners; any other value leaves the views untouched.
     */
    private void SetListener(int position)
    {
        switch (position)
        {
            case 0:
                // If Instagram is installed, it is started through its launcher intent; otherwise
                // a toast explains that it must be installed.
                mOpenInstagram.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (Util.checkInstagramInstalled(getActivity().getApplicationContext()))
                        {
                            Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.instagram.android");
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                            // When the clipboard-change listener is unavailable, a notification is
                            // posted as the prompt for the user to come back and paste the copied
                            // URL.
                            if (!Util.primaryClipChangedListenerIsAvaliable())
                                showNotification();
                        } else

                            Util.showToast(mActivity, getString(R.string.error_install_instagram));

                    }
                });

                // Same launch-or-toast steps as the Instagram button, for Vine.
                mOpenVine.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        if (Util.checkVineInstalled(getActivity().getApplicationContext()))
                        {
                            Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("co.vine.android");
                            intent.addCategory(Intent.CATEGORY_LAUNCHER);
                            startActivity(intent);
                            if (!Util.primaryClipChangedListenerIsAvaliable())
                                showNotification();
                        } else

                            Util.showToast(mActivity, getString(R.string.error_install_vine));
                    }
                });

                // Three paths: with SplashScreen.ads false, Tumblr is launched directly; with it
                // true and an interstitial ready, the flag is set and the ad shown instead of
                // launching; with no ad ready, it falls back to the direct launch.
                mOpenTumblr.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {


                        if (!SplashScreen.ads) {

                            if (Util.checkTumblrInstalled(getActivity().getApplicationContext())) {
                                Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.tumblr");
                                intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                startActivity(intent);
                                if (!Util.primaryClipChangedListenerIsAvaliable())
                                    showNotification();
                            } else

                                Util.showToast(mActivity, getString(R.string.error_install_tumblr));

                        } else {



                            if (SplashScreen.interstitialAd.isAdLoaded()) {
                                // Set before show() so the flag is already true when the
                                // interstitial's callbacks run.
                                openTumblrAfterAd=true;
                                SplashScreen.interstitialAd.show();


                            } else {

                                if (Util.checkTumblrInstalled(getActivity().getApplicationContext()))

                                {
                                    Intent intent = mActivity.getPackageManager().getLaunchIntentForPackage("com.tumblr");
                                    intent.addCategory(Intent.CATEGORY_LAUNCHER);
                                    startActivity(intent);
                                    if (!Util.primaryClipChangedListenerIsAvaliable())
                                        showNotification();
                                } else

                                    Util.showToast(mActivity, getString(R.string.error_install_tumblr));


                            }
                        }


                    }
                });

                // The clipboard text is put into the field even when it is not a valid URL, so the
                // user sees what was read.
                mPasteInstagram.setOnClickListener(new View.OnClickListener()
                {
                    @Override
                    public void onClick(View v)
                    {
                        String textFromClipBoard = Util.getTextFromClipBoard(mActivity);
                        mEdUrlInstagram.setText(textFromClipBoard);
                        if (Util.IsValidUrl(textFromClipBoard))
                        {
                            // Starts the download only for text that passed IsValidUrl, passing 1
                            // as the third argument.
                            new DownloadStory(mActivity, textFromClipBoard, 1).execute();
                        } else
                            Util.showToast(mActivity, getString(R.string.url_no_valid));
                    }
                });
        }
    }


    /**
     * Builds a notification whose tap opens MainActivity and posts it under a fixed id.
     */
    public void showNotification()
    {
        NotificationCompat.Builder mNotifyBuilder = new NotificationCompat.Builder(mActivity)
                .setSmallIcon(R.drawable.ic_icon)
                .setContentTitle(getString(R.string.resume_insave))
                .setContentText(getString(R.string.paste_instagram_share_url));

        // Make something interesting happen when the user clicks on the notification.
        // In this case, opening the app is sufficient.
        Intent resultIntent = new Intent(mActivity, MainActivity.class);
        // Request code 0 and flags 0, so repeated calls share one PendingIntent for the same
        // MainActivity intent.
        PendingIntent resultPendingIntent =
                PendingIntent.getActivity(mActivity.getApplicationContext(), 0, resultIntent, 0);

        // Pattern is wait 500 ms, then vibrate 1000 ms.
        mNotifyBuilder.setVibrate(new long[]{500, 1000});
        mNotifyBuilder.setAutoCancel(true);
        mNotifyBuilder.setContentIntent(resultPendingIntent);

        NotificationManager mNotificationManager =
                (NotificationManager) mActivity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Builds the notification and issues it.
        Notification mNotification = mNotifyBuilder.build();
        // Clears default sound, vibration and lights, leaving only the explicit vibrate pattern
        // above.
        mNotification.defaults = 0;
        mNotification.flags |= Notification.FLAG_AUTO_CANCEL;
        // The fixed id 42 makes each call replace the previous notification instead of adding
        // another.
        mNotificationManager.notify(42, mNotification);
    }


    /**
     * Creates a new NativeAd, registers a listener that inflates it once loaded, starts the load
     * and schedules a later reshow.
     */
    private void loadNativeAd() {
        // Instantiate a NativeAd object with a listener for the ad life cycle events.
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
        nativeAd = new NativeAd(getActivity(), SplashScreen.nativePlacementId);

        nativeAd.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("Constraints", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("Constraints", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Race condition, load() called again before last ad was displayed
                if (nativeAd != null && nativeAd == ad)
                    // Inflate Native Ad into Container
                    inflateAd(nativeAd);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("Constraints", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("Constraints", "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeAd.loadAd();
        // Scheduled right after the request; by the time it fires, the ad has either loaded or
        // been discarded.
        showNativeAdWithDelay();
    }

    /**
     * new Handler() binds to the calling thread's looper, here the one running onCreateView; the
     * delay is 1000 * 60 * 15 = 900,000 ms.
     */
    private void showNativeAdWithDelay() {
        (new Handler()).postDelayed(new Runnable() {
            @Override
            public void run() {
                // Skips the reshow when no ad exists, it never loaded, or the SDK has marked it
                // invalidated.
                if (nativeAd == null || !nativeAd.isAdLoaded() || nativeAd.isAdInvalidated()) {
                    return;
                }
                // Inflate Native Ad into Container
                inflateAd(nativeAd);
            }
        }, 1000 * 60 * 15); // Show the ad after 15 minutes
    }

    /**
     * Fills the activity's native_ad_container with a fresh ad view and registers it for clicks
     * and impressions.
     */
    private void inflateAd(NativeAd nativeAd) {
        // A load or reshow that comes after the page has left its screen has nowhere to show.
        if (getActivity() == null)
            return;

        // The same ad can be inflated twice (first on load, then by the delayed reshow), so its
        // earlier view registration is dropped first.
        nativeAd.unregisterView();

        // Add the Ad view into the ad container.
        nativeAdLayout = (NativeAdLayout) getActivity().findViewById(R.id.native_ad_container);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflate the Ad view.
        adView1 = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdLayout, false);
        // Earlier ad views are removed, so the container holds only the latest one.
        nativeAdLayout.removeAllViews();
        nativeAdLayout.addView(adView1);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = (LinearLayout) getActivity().findViewById(R.id.ad_choices_container);
        // The options view is tied to this ad and its container.
        AdOptionsView adOptionsView = new AdOptionsView(getActivity(), nativeAd, nativeAdLayout);
        // ad_choices_container is shared with inflateAd1, so whichever of the two runs last leaves
        // its options view there.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) adView1.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView1.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adView1.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView1.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) adView1.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) adView1.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adView1.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd.getAdvertiserName());
        nativeAdBody.setText(nativeAd.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd.getAdSocialContext());
        // INVISIBLE keeps the button's space, so the layout does not shift when an ad has no call
        // to action.
        nativeAdCallToAction.setVisibility(nativeAd.hasCallToAction() ? View.VISIBLE : View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd.getAdCallToAction());
        sponsoredLabel.setText(nativeAd.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Only the title and the call-to-action button react to clicks; media and icon are passed
        // to registration separately.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd.registerViewForInteraction(adView1, nativeAdMedia, nativeAdIcon, clickableViews);
    }

    /**
     * Unlike loadNativeAd, the ad is a local final and gets no delayed reshow, so only its own
     * load callback ever inflates it.
     */
    private void loadNativeAd1() {
        // Instantiate a NativeAd object with a listener for the ad life cycle events.
        AdSettings.addTestDevice("YOUR_TEST_DEVICE_ID");
        // Uses the same placement id as the first ad.
        final NativeAd nativeAd1 = new NativeAd(getActivity(), SplashScreen.nativePlacementId);

        nativeAd1.setAdListener(new NativeAdListener() {
            @Override
            public void onMediaDownloaded(Ad ad) {
                // Native ad finished downloading all assets
                Log.e("Constraints", "Native ad finished downloading all assets.");
            }

            @Override
            public void onError(Ad ad, AdError adError) {
                // Native ad failed to load
                Log.e("Constraints", "Native ad failed to load: " + adError.getErrorMessage());
            }

            @Override
            public void onAdLoaded(Ad ad) {
                // Race condition, load() called again before last ad was displayed
                if (nativeAd1 != null && nativeAd1 == ad)
                    // Inflate Native Ad into Container
                    inflateAd1(nativeAd1);
            }

            @Override
            public void onAdClicked(Ad ad) {
                // Native ad clicked
                Log.d("Constraints", "Native ad clicked!");
            }

            @Override
            public void onLoggingImpression(Ad ad) {
                // Native ad impression
                Log.d("Constraints", "Native ad impression logged!");
            }
        });

        // Request an ad
        nativeAd1.loadAd();
    }

    /**
     * Same steps as inflateAd, but into native_ad_container1 and the second-ad views.
     */
    public void inflateAd1(NativeAd nativeAd1) {
        // An ad that loads after the fragment has left its activity has no container to fill.
        if (getActivity() == null)
            return;

        // Drops any earlier registration before the ad is bound to the new view.
        nativeAd1.unregisterView();

        // Add the Ad view into the ad container.
        nativeAdLayout1 = (NativeAdLayout) getActivity().findViewById(R.id.native_ad_container1);
        LayoutInflater inflater = LayoutInflater.from(getActivity());
        // Inflate the Ad view.
        adView2 = (LinearLayout) inflater.inflate(R.layout.native_ad_layout, nativeAdLayout1, false);
        // Clearing first keeps only the newest second ad in its container.
        nativeAdLayout1.removeAllViews();
        nativeAdLayout1.addView(adView2);

        // Add the AdOptionsView
        LinearLayout adChoicesContainer = (LinearLayout) getActivity().findViewById(R.id.ad_choices_container);
        // The options view is built for the second ad and its own container.
        AdOptionsView adOptionsView = new AdOptionsView(getActivity(), nativeAd1, nativeAdLayout1);
        // Clears the same ad_choices_container that inflateAd fills, so an options view placed
        // there by the first ad is removed.
        adChoicesContainer.removeAllViews();
        adChoicesContainer.addView(adOptionsView, 0);

        // Create native UI using the ad metadata.
        AdIconView nativeAdIcon = (AdIconView) adView2.findViewById(R.id.native_ad_icon);
        TextView nativeAdTitle = (TextView) adView2.findViewById(R.id.native_ad_title);
        MediaView nativeAdMedia = (MediaView) adView2.findViewById(R.id.native_ad_media);
        TextView nativeAdSocialContext = (TextView) adView2.findViewById(R.id.native_ad_social_context);
        TextView nativeAdBody = (TextView) adView2.findViewById(R.id.native_ad_body);
        TextView sponsoredLabel = (TextView) adView2.findViewById(R.id.native_ad_sponsored_label);
        Button nativeAdCallToAction = (Button) adView2.findViewById(R.id.native_ad_call_to_action);

        // Set the Text.
        nativeAdTitle.setText(nativeAd1.getAdvertiserName());
        nativeAdBody.setText(nativeAd1.getAdBodyText());
        nativeAdSocialContext.setText(nativeAd1.getAdSocialContext());
        // INVISIBLE keeps the button's space, as in inflateAd.
        nativeAdCallToAction.setVisibility(nativeAd1.hasCallToAction() ? View.VISIBLE:View.INVISIBLE);
        nativeAdCallToAction.setText(nativeAd1.getAdCallToAction());
        sponsoredLabel.setText(nativeAd1.getSponsoredTranslation());

        // Create a list of clickable views
        List<View> clickableViews = new ArrayList<>();
        // Title and call-to-action are the clickable parts, as in inflateAd.
        clickableViews.add(nativeAdTitle);
        clickableViews.add(nativeAdCallToAction);

        // Register the Title and CTA button to listen for clicks.
        nativeAd1.registerViewForInteraction(adView2, nativeAdMedia, nativeAdIcon, clickableViews);
    }


}
