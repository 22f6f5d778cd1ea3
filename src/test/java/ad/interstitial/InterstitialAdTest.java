/*
 * Drives an InterstitialAd under Robolectric against an AdServerStub serving test ads, and checks
 * its lifecycle through posted AppEvents, launched intents and what its web view is asked to load
 * or evaluate. Each test registers this instance on the default EventBus, so onEvent records event
 * types in arrival order. await and awaitLoad spin the main looper until an event count or a
 * loaded URL is reached or ten seconds pass. pageReports stands in for the ad page by calling the
 * web view's JS bridge through reflection, so tests decide when a waterfall item succeeds or
 * fails. When callbacks are attached, they append words to heard.
 */
package ad.interstitial;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewFactory;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import adserver.AdServerStub;
import config.ConfigManager;
import core.AdConfig.AdType;
import core.AppEvent;
import core.AppEvent.EventType;
import core.SdkState;

@RunWith(RobolectricTestRunner.class)
public class InterstitialAdTest {

    /**
     * Event types in arrival order, appended by onEvent; JUnit makes a new instance for each test,
     * so each test starts with an empty list.
     */
    private final List<EventType> events = new ArrayList<EventType>();
    /**
     * Words appended by the listener attached in loadFailingTheFirst, compared as one list string
     * such as "[loaded, shown, closed]".
     */
    private final List<String> heard = new ArrayList<String>();
    /**
     * Built in setUp; one test replaces it with FailingLaunch before loading, so the ad launches
     * through that activity.
     */
    private Activity activity;
    /**
     * Null until serve runs; tearDown stops it only when it was started, so a test that never
     * serves skips the stop.
     */
    private AdServerStub server;

    @Before
    public void setUp() throws Exception {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        SdkState.init(activity);
        // Registering makes onEvent receive every AppEvent posted on the default bus during the
        // test.
        EventBus.getDefault().register(this);
    }

    @After
    public void tearDown() {
        // Unregistering keeps this instance from collecting events posted by later tests.
        EventBus.getDefault().unregister(this);
        if (server != null) {
            server.stop();
        }
    }

    @Subscribe
    public void onEvent(AppEvent e) {
        events.add(e.getEventType());
    }

    /**
     * Starts a stub that serves the items file at the URL the SDK config names as ad server, so
     * the ad's requests reach it.
     */
    private void serve(Path items) throws Exception {
        server = new AdServerStub(URI.create(ConfigManager.getInstance().getSdkConfig().getAdServerUrl()), items);
    }

    private void serveAds() throws Exception {
        // The classpath resource ads.json holds the test items; the tests below expect
        // interstitial items a1 and a2 and a rewarded item with no URL or type.
        serve(Paths.get(getClass().getResource("/ads.json").toURI()));
    }

    /**
     * Idles the main looper in 10 ms steps until count events of the type have arrived or ten
     * seconds pass, then asserts the exact count, so an extra event also fails.
     */
    private void await(EventType type, int count) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (count(type) < count && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(type + " count", count, count(type));
    }

    /**
     * Counts occurrences of the type; for [READY, OPENED, READY] and READY it returns 2.
     */
    private int count(EventType type) {
        int n = 0;
        for (EventType e : events) {
            n += e == type ? 1 : 0;
        }
        return n;
    }

    /**
     * HtmlViewFactory keys wrappers by placement id; before loading starts this can be null, which
     * awaitLoad guards against.
     */
    private static HtmlViewWrapper wrapper(InterstitialAd ad) {
        return HtmlViewFactory.get(ad.getPlacementManager().getId());
    }

    private static WebView page(InterstitialAd ad) {
        return wrapper(ad).webView;
    }

    /** Waits until the ad's page has been asked to load the URL. */
    private void awaitLoad(InterstitialAd ad, String url) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        // The null check comes first because page(ad) dereferences the wrapper; the loop ends when
        // the URL is requested or ten seconds pass.
        while ((wrapper(ad) == null || !url.equals(shadowOf(page(ad)).getLastLoadedUrl())) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(url, shadowOf(page(ad)).getLastLoadedUrl());
    }

    /** Calls the page's JS interface as the ad page would. */
    private void pageReports(InterstitialAd ad, String name, Object... args) throws Exception {
        // Every public method with that name is invoked with args, so an overload taking other
        // parameters would make invoke throw.
        Object bridge = shadowOf(page(ad)).getJavascriptInterface(HtmlViewWrapper.BRIDGE_NAME);
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(name)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
            }
        }
        // Idling lets work that the bridge posted to the main thread run before the caller
        // asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Loads an interstitial, finishes the first page, reports item a1 failed and checks that a2's
     * page loads only a second later; returns the ad waiting on a2.
     */
    private InterstitialAd loadFailingTheFirst() throws Exception {
        serveAds();
        InterstitialAd ad = new InterstitialAd(activity);
        // Each callback records one word in heard; the last constructor argument is passed as
        // null.
        new AdCallbacks(ad, new AdCallbacks.AdEventListener() {
            public void onAdLoaded() { heard.add("loaded"); }
            public void onAdFailed() { heard.add("failed"); }
            public void onAdShown() { heard.add("shown"); }
            public void onAdClosed() { heard.add("closed"); }
            public void onAdClicked() { heard.add("clicked"); }
        }, null);
        ad.loadAd2(AdType.INTERSTITIAL);
        awaitLoad(ad, "https://ad-host.example/html/mraid.html");
        // The shadow web view never finishes pages on its own, so the test calls the client's
        // onPageFinished.
        shadowOf(page(ad)).getWebViewClient().onPageFinished(page(ad), "https://ad-host.example/html/mraid.html");
        // false marks the current item failed, with an empty JSON payload.
        pageReports(ad, "onWaterfallResult", false, "{}");
        // the failed item's measurement session holds the next page for a second
        assertEquals("https://ad-host.example/html/mraid.html", shadowOf(page(ad)).getLastLoadedUrl());
        // Advancing the looper clock by one second releases the held load of a2's page.
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        assertEquals("https://ad-host.example/ads/a2.html", shadowOf(page(ad)).getLastLoadedUrl());
        return ad;
    }

    @Test
    public void interstitialLoadsThroughTheWaterfallShowsAndCloses() throws Exception {
        InterstitialAd ad = loadFailingTheFirst();
        // a1 failing alone leaves the ad not ready.
        assertFalse(ad.isReady());
        pageReports(ad, "onWaterfallResult", true, "{\"interstitial_lock\": true}");
        await(EventType.READY, 1);
        assertTrue(ad.isReady());

        // show starts KidozAdActivity with the placement id, the ad type and disableBack set, and
        // posts OPENED once.
        ad.show();
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(KidozAdActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(ad.getPlacementManager().getId(), intent.getStringExtra("unique_placement_id_key"));
        assertEquals(AdType.INTERSTITIAL, intent.getSerializableExtra("ad_type_key"));
        assertTrue(intent.getBooleanExtra("disableBack", false));
        assertEquals(1, count(EventType.OPENED));

        // Robolectric records the intent but starts nothing, so the test builds the ad activity
        // from it; the wrapper is kept to check where it is reattached later.
        Activity adActivity = Robolectric.buildActivity(KidozAdActivity.class, intent).setup().get();
        HtmlViewWrapper wrapper = wrapper(ad);
        // With disableBack set, back leaves the activity running.
        adActivity.onBackPressed();
        assertFalse(adActivity.isFinishing());
        // onDisplayed makes the page evaluate sendWaterfall with each item id mapped to its index,
        // a1 to 0 and a2 to 1, plus the shown item's JSON, here a2 at index 1.
        pageReports(ad, "onDisplayed");
        assertEquals("sendWaterfall({\"a1\":0,\"a2\":1}, " + ad.adResponse.getItems().get(1).toJson() + ")",
                shadowOf(page(ad)).getLastEvaluatedJavascript());

        // Closing from the page posts INTERSTITIAL_AD_CLOSE and CLOSED, finishes the activity,
        // clears readiness and moves the wrapper back to the host's content view.
        pageReports(ad, "onClose");
        assertEquals(1, count(EventType.INTERSTITIAL_AD_CLOSE));
        assertTrue(adActivity.isFinishing());
        assertEquals(1, count(EventType.CLOSED));
        assertFalse(ad.isReady());
        assertSame(activity.findViewById(android.R.id.content), wrapper.getParent());
        // failed never fires here because a2 succeeded after a1 failed.
        assertEquals("[loaded, shown, closed]", heard.toString());

        // the same ad turns rewarded: its one web view, built for the interstitial, shows it
        ShadowLooper.idleMainLooper(1000, TimeUnit.MILLISECONDS);
        // Reloading as rewarded reuses the same wrapper and loads the settings' default page, not
        // the waterfall page.
        ad.loadAd2(AdType.REWARDED_VIDEO);
        awaitLoad(ad, "https://ad-host.example/html/ad.html");
        // A single-page load reports through onLoadResult rather than onWaterfallResult.
        pageReports(ad, "onLoadResult", true, "{\"interstitial_lock\": true}");
        ad.show();
        intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(AdType.REWARDED_VIDEO, intent.getSerializableExtra("ad_type_key"));
        adActivity = Robolectric.buildActivity(KidozAdActivity.class, intent).setup().get();
        // The same wrapper now sits in the new ad activity's content view, and returns to the
        // host's after close.
        assertSame(adActivity.findViewById(android.R.id.content), wrapper.getParent());
        adActivity.onBackPressed();
        assertFalse(adActivity.isFinishing());
        pageReports(ad, "onClose");
        assertTrue(adActivity.isFinishing());
        assertEquals(2, count(EventType.INTERSTITIAL_AD_CLOSE));
        assertEquals(2, count(EventType.CLOSED));
        assertSame(activity.findViewById(android.R.id.content), wrapper.getParent());
    }

    @Test
    public void rewardedAsksForRewardedItemsAndPostsTheReward() throws Exception {
        serveAds();
        InterstitialAd ad = new InterstitialAd(activity);
        ad.loadAd2(AdType.REWARDED_VIDEO);
        // the only rewarded item has no URL and no type: the settings' default page
        awaitLoad(ad, "https://ad-host.example/html/ad.html");
        // Success with an empty payload posts READY exactly once.
        pageReports(ad, "onLoadResult", true, "{}");
        assertEquals(1, count(EventType.READY));
        assertTrue(ad.isReady());
        // Each page report maps to one event: onRewardedVideoStarted to REWARDED_VIDEO_STARTED,
        // onRewarded to REWARDED.
        pageReports(ad, "onRewardedVideoStarted");
        pageReports(ad, "onRewarded");
        assertEquals(1, count(EventType.REWARDED_VIDEO_STARTED));
        assertEquals(1, count(EventType.REWARDED));
    }

    @Test
    public void lastFailedItemFailsTheLoad() throws Exception {
        // The returned ad is waiting on a2, the last interstitial item.
        InterstitialAd ad = loadFailingTheFirst();
        assertEquals(0, count(EventType.LOAD_FAILED));
        // a2 fails too; with no items left, LOAD_FAILED is posted once and the listener hears only
        // failed.
        pageReports(ad, "onWaterfallResult", false, "{}");
        assertEquals(1, count(EventType.LOAD_FAILED));
        assertFalse(ad.isReady());
        assertEquals("[failed]", heard.toString());
    }

    @Test
    public void failureBlocksTheNextLoadAndIsPostedAgain() throws Exception {
        // An empty JSON array as the item list makes the stub answer with no ads.
        Path none = Files.createTempFile("no-ads", ".json");
        Files.write(none, "[]".getBytes());
        serve(none);
        InterstitialAd ad = new InterstitialAd(activity);
        ad.loadAd2(AdType.INTERSTITIAL);
        await(EventType.NO_OFFERS, 1);

        // A load right after the no-offers answer is not sent: NO_OFFERS is posted again only when
        // 500 ms have passed, checked at 499 and at 500.
        ad.loadAd2(AdType.INTERSTITIAL);
        ShadowLooper.idleMainLooper(499, TimeUnit.MILLISECONDS);
        assertEquals(1, count(EventType.NO_OFFERS));
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertEquals(2, count(EventType.NO_OFFERS));
        // no request was sent: no third answer comes
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, count(EventType.NO_OFFERS));
    }

    @Test
    public void unreachableServerOrNoAdPageFailsTheLoad() throws Exception {
        // No serve call: nothing answers at the configured server URL, so the load fails.
        InterstitialAd ad = new InterstitialAd(activity);
        ad.loadAd2(AdType.INTERSTITIAL);
        await(EventType.LOAD_FAILED, 1);
        assertFalse(ad.isReady());

        // the rewarded item has no URL and no type, and these settings have no default page
        serveAds();
        // Removing default_url from the sdk config leaves the rewarded item with no page to load.
        ConfigManager.getInstance().getConfig("sdk").remove("default_url");
        new InterstitialAd(activity).loadAd2(AdType.REWARDED_VIDEO);
        await(EventType.LOAD_FAILED, 2);
    }

    /** Its first launch fails, as where no app can show it. */
    public static class FailingLaunch extends Activity {
        /**
         * Set on the first startActivity, so only that call throws and every later call goes
         * through.
         */
        private boolean failed;

        @Override
        public void startActivity(Intent intent) {
            if (!failed) {
                failed = true;
                // This is the exception startActivity throws when no activity matches the intent.
                throw new ActivityNotFoundException();
            }
            super.startActivity(intent);
        }
    }

    @Test
    public void suspendedAdIsShownAtOnceAndFailuresLetItLoadAgain() throws Exception {
        // Replacing the activity before loading makes the ad launch through FailingLaunch.
        activity = Robolectric.buildActivity(FailingLaunch.class).setup().get();
        InterstitialAd ad = loadFailingTheFirst();
        // Success here makes the ad ready, so show attempts a launch.
        pageReports(ad, "onWaterfallResult", true, "{}");
        // the launch fails: the ad did not open, and a later show launches again
        ad.show();
        // The failed launch is not recorded as started and posts no OPENED.
        assertEquals(0, count(EventType.OPENED));

        // failing while suspended posts nothing, and the ad can be loaded again
        ad.setSuspended(true);
        // While suspended, failing both a1 and a2 posts no LOAD_FAILED.
        ad.loadAd2(AdType.INTERSTITIAL);
        awaitLoad(ad, "https://ad-host.example/html/mraid.html");
        pageReports(ad, "onWaterfallResult", false, "{}");
        awaitLoad(ad, "https://ad-host.example/ads/a2.html");
        pageReports(ad, "onWaterfallResult", false, "{}");
        assertEquals(0, count(EventType.LOAD_FAILED));
        // The ad accepts a new load right after that silent failure, and a1 succeeds.
        ad.loadAd2(AdType.INTERSTITIAL);
        awaitLoad(ad, "https://ad-host.example/html/mraid.html");
        pageReports(ad, "onWaterfallResult", true, "{}");
        // READY is posted and the suspended ad is shown at once: exactly one KidozAdActivity start
        // follows, since the earlier launch threw before being recorded.
        assertEquals(1, count(EventType.READY));
        assertEquals(KidozAdActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }
}
