/*
 * Tests the launch path and MainActivity's pages; other apps count as installed only after
 * install() registers them. start() checks that SplashScreen finishes, starts the ClipboardMonitor
 * service and forwards to MainActivity, and most tests build the screen through it. The ad tests
 * reach into the ad SDK by reflection: listeners() reads the SDK's map from each ad's internal
 * object to its listener, so a test can call the callbacks itself. started() takes the next
 * activity the application started off the queue, so a second call sees only later starts.
 */
package com.weldelix.tumbdown;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.ads.InterstitialAdListener;
import com.facebook.ads.NativeAd;
import com.facebook.ads.NativeAdListener;
import com.weldelix.tumbdown.Activity.MainActivity;
import com.weldelix.tumbdown.Activity.SplashScreen;
import com.weldelix.tumbdown.Service.ClipboardMonitor;
import com.weldelix.tumbdown.View.SuperAwesomeCardFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * Robolectric's application, whose shadow records started activities and services.
     */
    Application app = RuntimeEnvironment.getApplication();

    ActivityController<MainActivity> start() {
        SplashScreen splash = Robolectric.buildActivity(SplashScreen.class).setup().get();
        assertTrue(splash.isFinishing());
        // The splash screen starts the clipboard service before handing over.
        assertEquals(new ComponentName(app, ClipboardMonitor.class), shadowOf(app).getNextStartedService().getComponent());
        Intent next = shadowOf(splash).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(MainActivity.class, next).setup();
    }

    /**
     * Registers a package with an activity "<pkg>.Main" that has a MAIN/LAUNCHER filter, so
     * launch-intent lookups for the package find it.
     */
    void install(String pkg) throws Exception {
        PackageInfo p = new PackageInfo();
        p.packageName = pkg;
        shadowOf(app.getPackageManager()).installPackage(p);
        ComponentName c = new ComponentName(pkg, pkg + ".Main");
        IntentFilter f = new IntentFilter(Intent.ACTION_MAIN);
        f.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(c);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(c, f);
    }

    String started() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Gives the intent's package, or the component's package for explicit intents; null when
        // nothing was started.
        return i == null ? null : i.getPackage() != null ? i.getPackage() : i.getComponent().getPackageName();
    }

    @Test
    public void startShowsPagesAndRunsOnWhenAdsFail() {
        // Clearing the log makes the counts below come from this test only.
        ShadowLog.clear();
        assertEquals(SplashScreen.class.getName(), app.getPackageManager().getLaunchIntentForPackage(app.getPackageName()).getComponent().getClassName());
        ActivityController<MainActivity> c = start();
        MainActivity main = c.get();
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("More", pager.getAdapter().getPageTitle(2));
        assertNotNull(main.findViewById(R.id.open_insta));
        assertNotNull(main.mRecyclerView);
        assertNotNull(main.listview_more);
        // One second of looper time lets the ad requests report failure.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        int failed = 0;
        for (ShadowLog.LogItem l : ShadowLog.getLogsForTag("Constraints"))
            if (l.msg.startsWith("Native ad failed")) failed++;
        // Six failure messages are logged under the "Constraints" tag.
        assertEquals(6, failed);
        // The interstitial also fails and stays unloaded, yet the screen still started.
        assertTrue(ShadowLog.getLogsForTag("SplashScreen").get(0).msg.startsWith("Interstitial failed"));
        assertFalse(SplashScreen.interstitialAd.isAdLoaded());
        // A full pause, stop, restart and destroy with failed ads must not throw.
        c.pause().stop().restart().start().resume().pause().stop().destroy();
    }

    @Test
    public void downloadPageOpensAppsOrSaysInstall() throws Exception {
        // Only this package is installed, so the vine and tumblr buttons toast instead of starting
        // anything.
        install("com.instagram.android");
        MainActivity main = start().get();
        main.findViewById(R.id.open_insta).performClick();
        assertEquals("com.instagram.android", started());
        main.findViewById(R.id.open_vine).performClick();
        assertEquals("Please install Vine", ShadowToast.getTextOfLatestToast());
        main.findViewById(R.id.open_tumblr).performClick();
        assertEquals("Please install Tumblr", ShadowToast.getTextOfLatestToast());
        // The two toasts came without any activity start.
        assertNull(started());
        install("com.tumblr");
        main.findViewById(R.id.open_tumblr).performClick();
        assertEquals("com.tumblr", started());
        SuperAwesomeCardFragment page = (SuperAwesomeCardFragment) main.getSupportFragmentManager().getFragments().get(0);
        // The notification is posted under id 42, and its tap intent leads back to MainActivity.
        page.showNotification();
        Notification n = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(42);
        assertEquals("Back to TumbDown", shadowOf(n).getContentTitle());
        assertEquals(MainActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void closedInterstitialOpensTumblrOnlyWhenAsked() throws Exception {
        start();
        // The interstitial keeps its SDK object in this private field, which is the key into the
        // listener map.
        Field api = com.facebook.ads.InterstitialAd.class.getDeclaredField("mInterstitialAdApi");
        api.setAccessible(true);
        InterstitialAdListener l = (InterstitialAdListener) listeners().get(api.get(SplashScreen.interstitialAd));
        // Setting the flag before the dismissal asks for tumblr to be opened once the ad closes.
        SuperAwesomeCardFragment.openTumblrAfterAd = true;
        l.onInterstitialDismissed(SplashScreen.interstitialAd);
        assertEquals("Please install Tumblr", ShadowToast.getTextOfLatestToast());
        // A dismissal clears the flag even when tumblr is not installed and only a toast is shown.
        assertFalse(SuperAwesomeCardFragment.openTumblrAfterAd);
        install("com.tumblr");
        l.onInterstitialDismissed(SplashScreen.interstitialAd);
        // With the flag cleared, a dismissal starts nothing, even though tumblr is now installed.
        assertNull(started());
        SuperAwesomeCardFragment.openTumblrAfterAd = true;
        l.onInterstitialDismissed(SplashScreen.interstitialAd);
        assertEquals("com.tumblr", started());
    }

    /** The ad SDK's listener of each ad, keyed by the ad's internal object. */
    static Map<?, ?> listeners() throws Exception {
        // The field is static, so it is read with a null receiver.
        Field map = Class.forName("com.facebook.ads.internal.dynamicloading.DynamicLoaderFallback").getDeclaredField("sApiProxyToAdListenersMap");
        map.setAccessible(true);
        return (Map<?, ?>) map.get(null);
    }

    @Test
    public void loadedAdsShowOnceAndNotAfterScreenCloses() throws Exception {
        ActivityController<MainActivity> c = start();
        // Each page's native ad sits in this private field, read by reflection.
        Field ad = SuperAwesomeCardFragment.class.getDeclaredField("nativeAd");
        ad.setAccessible(true);
        List<Runnable> loads = new ArrayList<>();
        for (Fragment f : c.get().getSupportFragmentManager().getFragments()) {
            SuperAwesomeCardFragment page = (SuperAwesomeCardFragment) f;
            NativeAd a = (NativeAd) ad.get(page);
            NativeAdListener l = (NativeAdListener) listeners().get(a.getInternalNativeAd());
            // Each runnable calls the SDK listener's onAdLoaded and then the page's inflateAd1.
            loads.add(() -> { l.onAdLoaded(a); page.inflateAd1(a); });
        }
        for (Runnable load : loads)
            load.run();
        // After one load per page, each of the two containers holds a single ad view.
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.native_ad_container)).getChildCount());
        assertEquals(1, ((ViewGroup) c.get().findViewById(R.id.native_ad_container1)).getChildCount());
        c.pause().stop().destroy();
        // Replaying the loads after destroy must not throw.
        for (Runnable load : loads)
            load.run();
    }

    @Test
    public void morePageOpensAppOrStorePage() throws Exception {
        install("com.instagram.android");
        MainActivity main = start().get();
        ListView list = main.listview_more;
        // In these rows, an app shows Open when its package is installed and Free otherwise.
        assertEquals(3, list.getChildCount());
        String[] want = {"Instagram:Open", "Vine:Free", "Tumblr:Free"};
        for (int i = 0; i < 3; i++) {
            View row = list.getChildAt(i);
            assertEquals(want[i], ((TextView) row.findViewById(R.id.app_title)).getText() + ":" + ((Button) row.findViewById(R.id.bt_app_install)).getText());
        }
        list.getChildAt(0).findViewById(R.id.bt_app_install).performClick();
        Intent i = shadowOf(app).getNextStartedActivity();
        // Open starts the installed app's main tab activity by explicit component.
        assertEquals("com.instagram.android.activity.MainTabActivity", i.getComponent().getClassName());
        list.getChildAt(2).findViewById(R.id.bt_app_install).performClick();
        i = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        // Free opens the store page for the package.
        assertEquals("market://details?id=com.tumblr", i.getDataString());
    }

    @Test
    public void drawerSwitchesToPickedPage() {
        MainActivity main = start().get();
        ListView list = main.findViewById(R.id.left_drawer);
        assertEquals(3, list.getChildCount());
        assertEquals("Repost", ((TextView) list.getChildAt(1).findViewById(R.id.rowText)).getText());
        ViewPager pager = main.findViewById(R.id.pager);
        assertEquals(0, pager.getCurrentItem());
        // Clicking drawer row 1 switches the pager to page 1.
        shadowOf(list).performItemClick(1);
        assertEquals(1, pager.getCurrentItem());
    }
}
