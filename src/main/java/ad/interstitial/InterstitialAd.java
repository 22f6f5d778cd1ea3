/*
 * Loads and shows one full-screen HTML ad for a single placement, moving it through CLOSED,
 * LOADING, LOADED and SHOWING. loadAd2 asks the AdLoader for items, and the load callback takes
 * the first item's URL. loadPage feeds that URL into a shared web view, whose listener moves the
 * state on success or walks down the item list on failure. Results reach the outside as AppEvents
 * on the default EventBus, tagged with this placement's id so that AdCallbacks can filter them.
 * Repeated failures block new requests for a doubling delay, and show() launches the ad activity
 * only from LOADED.
 */
package ad.interstitial;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.view.ViewGroup;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewFactory;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewListener;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity;

import tracking.OmSession;
import tracking.OmSessionFactory;
import tracking.TimerGuard;

import core.AdConfig;
import core.AdConfig.AdType;
import core.SdkState;

import events.AdLoader;
import core.AppEvent;
import core.AppEvent.EventType;
import core.PlayerEvent;

import placement.UniquePlacement;
import placement.UniquePlacementListener;

import config.ConfigManager;

import common.StringUtils;

import utils.Logger;
import utils.ReportSource;
import utils.SdkConfig;
import utils.WidgetReporter;

import models.AdResponse;
import model.ContentItem;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONObject;

public class InterstitialAd {

    /**
     * Items of the latest response, in waterfall order. The list is replaced wholesale on each
     * response, and waterfallIndex points at the item now in the web view.
     */
    private ArrayList<ContentItem> ads = new ArrayList<ContentItem>();
    // Set to true once the ad data has been passed to the web view.
    protected boolean displayed = false;
    /**
     * Mirrors the outcome of the last load. The readiness checks and request guards read state
     * instead.
     */
    protected boolean loaded = false;
    /**
     * Set by show() and cleared when the ad closes or its launch fails, so repeated show() calls
     * launch the ad activity once.
     */
    protected boolean showRequested = false;
    protected boolean loading = false;
    protected long loadTimestamp = 0;
    protected AdType adType = AdType.INTERSTITIAL; // by default, Interstitial
    protected Lock lock = new ReentrantLock();
    /**
     * Held only for the span of one activity launch.
     */
    protected Lock adLock;
    protected AdLoader loader;

    /**
     * Upper bound in seconds for the failure block. It is refreshed from the SDK config on every
     * isBlockingWaterfall call.
     */
    private int maxBlockSeconds = 30; // 30 second default for failure delay
    private long blockStartSeconds = 0; // time of the last recorded failure
    /**
     * Failures since the last successful load. The block delay is two to this power, capped at
     * maxBlockSeconds.
     */
    private long failureCount = 0;
    /**
     * Replayed by reportDelayedFailure when a blocked request is refused, so the caller hears the
     * same kind of failure again.
     */
    private LoadError lastError; // save the last error that happened for block
    // failures

    protected AdStateListener listener;
    /**
     * Used to start the ad activity and as the host whose content gets the web view back after a
     * close.
     */
    protected Activity activity;

    protected AdResponse adResponse;
    /**
     * Null when the config lookup failed, in which case styleId keeps its previous value.
     */
    protected JSONObject adConfig; // Config JSON loaded from the config manager
    /**
     * Result JSON of the last web view load. launchAdActivity reads its interstitial_lock flag to
     * decide whether back is disabled.
     */
    protected JSONObject webViewResult;
    protected String styleId;
    protected HtmlViewWrapper webView;
    private UniquePlacement placementManager;

    /**
     * The only value isReady and the loadAd2 guards look at. It changes only through the set
     * helpers.
     */
    private AdState state;

    /**
     * finishOmSession places a hold on this guard, and loadPage posts its page load through it, so
     * a new page waits until the hold releases.
     */
    private TimerGuard sessionTimerGuard;
    private OmSession omSession;

    /**
     * Position in ads of the item being tried. It is advanced only by loadNextWaterfallAd and
     * reset to 0 by a new request or response.
     */
    private int waterfallIndex;

    public AdType getAdType() {
        return adType;
    }

    public UniquePlacement getPlacementManager() {
        return placementManager;
    }

    public enum AdState {
        CLOSED, // Default, closed, not ready to play
        LOADING,
        LOADED, // Loaded and ready to play
        SHOWING,
    }

    public interface AdStateListener extends AdCallbacks.ShowListener {
        public void onOpened();

        public void onClosed();
    }

    /**
     * Kind of the last failure, kept so that a blocked request can report the same event type.
     */
    private enum LoadError {
        LOAD_FAILED,
        NO_OFFERS
    }

    /**
     * @param activity activity used to load and show ads
     */
    public InterstitialAd(Activity activity) {

        this.sessionTimerGuard = new TimerGuard();
        this.setClosed();
        this.activity = activity;

        placementManager = new UniquePlacement();
        // On a placement close, the OM session is finished and the state is reset before the
        // listener hears of it. The web view is then detached from any parent and re-added to the
        // host activity, so it stays in a view hierarchy while unseen.
        placementManager.setListener(new UniquePlacementListener() {
            @Override
            public void onPlacementClosed() {

                finishOmSession();
                setClosed();
                if (listener != null) {
                    listener.onClosed();
                }
                ViewGroup parent = (ViewGroup) webView.getParent();
                if (parent != null ) {
                    parent.removeView(webView);
                }
                // A 0 by 0 layout keeps the re-added view from taking up space in the host
                // activity's content.
                ViewGroup.LayoutParams lp = new ViewGroup.LayoutParams(0, 0);
                InterstitialAd.this.activity.addContentView(webView, lp);


            }
        });

        // EventBus throws if the same object registers twice, hence the check.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this);
        }

        adLock = new ReentrantLock();

        // Before the SDK is initialized, the config is loaded later by the INIT_SDK handler at the
        // end of this class.
        if (SdkState.isInitialized()) {
            loadConfig();
        }

        // Turns open and close from the launch path into OPENED and CLOSED events. While suspended
        // those events are withheld, but a close still clears the load flags and sends the widget
        // report.
        listener = new AdStateListener() {

            // Callback from the webView interstitial activity
            @Override
            public void onClosed() {

                if (!suspended) {
                    postEvent(EventType.CLOSED);
                }

                loaded = false;
                showRequested = false;

                // Only REWARDED_VIDEO reports as the rewarded widget. Any other type, including
                // null, reports as a plain interstitial.
                if (adType != null && adType == AdType.REWARDED_VIDEO) {
                    WidgetReporter.report(InterstitialAd.this.activity,
                             StringUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED.getValue(),
                                    ReportSource.WIDGET);
                } else {
                    WidgetReporter.report(InterstitialAd.this.activity,
                             StringUtils.WIDGET_TYPE_INTERSTITIAL.getValue(),
                                    ReportSource.WIDGET);
                }
            }

            @Override
            public void onOpened() {

                if (!suspended) {
                    postEvent(EventType.OPENED);
                }
            }
        };

        // A response starts the waterfall at its first item. A request failure or an empty
        // response records a failure, posts the matching event and returns to CLOSED.
        loader = new AdLoader(new AdLoader.LoadCallback() {

            @Override
            public void onAdsReceived(AdResponse response) {

                adResponse = response;
                // A fresh list, so the previous response's items are dropped rather than added to.
                ads = new ArrayList<ContentItem>();
                ads.addAll(response.getItems());

                // An empty item list is answered as no offers.
                if (ads.size() > 0) {
                    waterfallIndex = 0;
                    ContentItem ad = ads.get(waterfallIndex);
                    String url = getAdUrl(ad);
                    SdkConfig config = ConfigManager
                            .getInstance().getSdkConfig();
                    // Fallback order: the item URL, then the URL configured for its type, then the
                    // config default. If all are null, the load fails.
                    if (url == null && config != null) {
                        url = config.getDefaultUrl();
                    }
                    if (url != null) {
                        loadPage(url);
                    } else {
                        onLoadFailed();
                    }
                } else {
                    onNoOffers();
                }
            }

            @Override
            public void onLoadFailed() {

                // Each failure raises failureCount and restarts the block clock before the event
                // goes out.
                recordFailure(LoadError.LOAD_FAILED);
                postEvent(EventType.LOAD_FAILED);
                setClosed();
            }

            @Override
            public void onNoOffers() {

                recordFailure(LoadError.NO_OFFERS);
                postEvent(EventType.NO_OFFERS);
                setClosed();
            }
        });
    }

    /**
     * Return true if ready to play, false otherwise
     *
     * @return true if an ad is loaded
     */
    public boolean isReady() {
        // Depends only on state being LOADED, so it turns false as soon as a launch moves the ad
        // to SHOWING.
        return isLoaded();
    }

    private boolean isLoaded() {

        if (state == AdState.LOADED) {
            Logger.verbose("KidozInterstitial", "isStateLoaded = true");
            return true;
        }
        Logger.verbose("KidozInterstitial", "isStateLoaded = false");
        return false;
    }

    private boolean isLoading() {

        if (state == AdState.LOADING) {
            Logger.verbose("KidozInterstitial", "isStateLoading = true");
            return true;
        }
        Logger.verbose("KidozInterstitial", "isStateLoading = false");
        return false;
    }

    private boolean isShowing() {

        if (state == AdState.SHOWING) {
            Logger.verbose("KidozInterstitial", "isStateShowing = true");
            return true;
        }
        Logger.verbose("KidozInterstitial", "isStateShowing = false");
        return false;
    }

    private boolean hasNextAd() {
        // True while an item remains after the current one. With 3 items and index 1, 1 < 2, so
        // index 2 is still to try. With an empty list, 0 < -1 is false.
        return waterfallIndex < ads.size() - 1;
    }

    private void loadNextWaterfallAd() {

        // The pre-increment moves to the next item before reading it. Callers check hasNextAd
        // first, which keeps the index in range.
        ContentItem ad = ads.get(++waterfallIndex);
        String url = getAdUrl(ad);
        SdkConfig config = ConfigManager.getInstance().getSdkConfig();
        if (url == null && config != null) {
            url = config.getDefaultUrl();
        }
        if (url != null) {
            loadPage(url);
        } else {
            // An item with no usable URL ends the waterfall here instead of skipping to later
            // items.
            recordFailure(LoadError.LOAD_FAILED);
            postEvent(EventType.LOAD_FAILED);
            setClosed();
        }
    }

    /**
     * Requests an ad of the given type unless one is already loading, loaded,
     * showing, or requests are blocked after recent failures.
     *
     * @param adType
     */
    public synchronized void loadAd2(AdType adType) {

        // Each active state ends the call quietly, so a repeated request while an ad is in flight
        // or ready posts no event.
        if (isShowing()) {
            return;
        } else if (isLoading()) {
            return;
        } else if (isLoaded()) {
            return;
        }

        // A blocked request still gets an answer, because isBlockingWaterfall schedules the last
        // failure's event for shortly after.
        if (isBlockingWaterfall()) {
            return;
        }

        loaded = false;
        this.adType = adType;

        // Any type other than INTERSTITIAL, including null, is requested as the rewarded widget
        // with flag "1".
        if (adType == AdType.INTERSTITIAL) {
            loader.requestAds(activity,
                     StringUtils.WIDGET_TYPE_INTERSTITIAL.getValue(),
                    styleId, "0"); // is_rewarded = false
        } else {
            loader.requestAds(activity,
                     StringUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED
                            .getValue(), styleId, "1"); // is_rewarded = true
        }

        waterfallIndex = 0;
        setLoading();
    }

    /**
     * Loads url into the shared web view, creating the view and its listener on first use. The
     * listener is attached once, so later loads reuse the same callbacks, which read the ad's
     * current fields each time.
     */
    private synchronized void loadPage(final String url) {

        if (webView == null) {
            createWebView();
            webView.setHtmlWebViewListener(new HtmlViewListener() {

                /**
                 * Called with the result of loading the ad.
                 */
                @Override
                public void onLoadResult(boolean success, JSONObject result) {

                    super.onLoadResult(success, result);

                    // Either outcome ends the in-flight load, so loading is cleared before
                    // branching.
                    webViewResult = result;
                    loading = false;
                    if (success) {
                        loaded = true;
                        setLoaded();

                        // While suspended, success skips the failure reset and the READY event and
                        // calls show() at once. show() launches because state was just set to
                        // LOADED.
                        if (!suspended) {
                            resetFailures();
                            postEvent(EventType.READY);
                        } else {
                            show();
                        }
                    } else {
                        loaded = false;

                        // While suspended, a failure is neither recorded nor posted, but the ad
                        // still closes so that it can be loaded again.
                        if (!suspended) {
                            recordFailure(LoadError.LOAD_FAILED);
                            postEvent(EventType.LOAD_FAILED);
                        }
                        setClosed();
                    }
                    if (adType != null && adType == AdType.REWARDED_VIDEO) {
                        webView.setWidgetType(StringUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED
                                .getValue());
                    } else {
                        webView.setWidgetType(StringUtils.WIDGET_TYPE_INTERSTITIAL
                                .getValue());
                    }

                }

                // Unlike onLoadResult, a failure here finishes the OM session and tries the next
                // item. Only the last item's failure records a failure and returns to CLOSED. With
                // three items, failures at index 0 and 1 load items 1 and 2, and a failure at
                // index 2 posts LOAD_FAILED.
                @Override
                public void onWaterfallResult(boolean success, JSONObject result) {

                    super.onWaterfallResult(success, result);

                    webViewResult = result;
                    loading = false;
                    if (success) {
                        setLoaded();

                        if (!suspended) {
                            resetFailures();
                            postEvent(EventType.READY);
                        } else {
                            show();
                        }
                    } else {
                        // Finished before the next item loads, so loadPage finds no session still
                        // open.
                        finishOmSession();
                        if (hasNextAd()) {
                            loadNextWaterfallAd();
                        } else {
                            loaded = false;

                            if (!suspended) {
                                recordFailure(LoadError.LOAD_FAILED);
                                postEvent(EventType.LOAD_FAILED);
                            }
                            setClosed();
                        }
                    }

                    if (adType != null && adType == AdType.REWARDED_VIDEO) {
                        webView.setWidgetType(StringUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED
                                .getValue());
                    } else {
                        webView.setWidgetType(StringUtils.WIDGET_TYPE_INTERSTITIAL
                                .getValue());
                    }

                }

                @Override
                public void onPageLoaded() {

                    // The measurement session opens over the web view's content view each time a
                    // page finishes loading.
                    startOmSession();
                    super.onPageLoaded();
                }

                @Override
                public void onRewarded() {

                    super.onRewarded();
                    postEvent(EventType.REWARDED);
                }

                @Override
                public void onDisplayed() {

                    super.onDisplayed();

                    // Sends the current item and the response's waterfall map to the page as JSON.
                    // The size check skips the send when the index is past the list.
                    if (ads.size() > waterfallIndex) {
                        ContentItem ad = ads.get(waterfallIndex);
                        HashMap<String, Integer> waterfall = adResponse.getWaterfall();
                        String adJson = ad.toJson().toString();
                        String waterfallJson = new JSONObject(waterfall)
                                .toString();
                        webView.sendWaterfall(waterfallJson, adJson);
                    }

                    displayed = true;
                }

                @Override
                public void onRewardedVideoStarted() {

                    super.onRewardedVideoStarted();
                    postEvent(EventType.REWARDED_VIDEO_STARTED);
                }

                @Override
                public void onClose() {

                    // The session is finished and the state is closed before the close event is
                    // posted.
                    finishOmSession();
                    super.onClose();

                    PlayerEvent event;
                    if (adType != null && adType == AdType.REWARDED_VIDEO) {
                        event = new PlayerEvent(
                                EventType.INTERSTITIAL_AD_CLOSE,
                                StringUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED);
                    } else {
                        event = new PlayerEvent(
                                EventType.INTERSTITIAL_AD_CLOSE,
                                StringUtils.WIDGET_TYPE_INTERSTITIAL);
                    }
                    setClosed();
                    EventBus.getDefault().post(event);
                }
            });
        }

        // set the widget type of the interstitial or reward :
        if (adType != null && adType == AdType.REWARDED_VIDEO) {
            webView.setWidgetType(StringUtils.WIDGET_TYPE_INTERSTITIAL_REWARDED
                    .getValue());
        } else {
            webView.setWidgetType(StringUtils.WIDGET_TYPE_INTERSTITIAL.getValue());
        }

        // A session still open from a previous page is finished here, so the new load also waits
        // on its hold.
        if (omSession != null) {
            Logger.error(
                    "KidozInterstitial",
                    "OMSDK implementation: safeFinishOMSession is not called before a call to prepareWebViewWithLink, ");
            finishOmSession();
        }

        Logger.debug("omSessionTimerGuard.postWhenReleased");
        // The load runs only after any hold set by finishOmSession has released. The null check
        // covers the view being gone by the time it runs.
        sessionTimerGuard.postWhenReleased(new Runnable() {
            @Override
            public void run() {

                if (webView != null) {
                    Logger.debug("omSessionTimerGuard.complete: webView.loadHtml(url)");
                    webView.loadHtml(url);
                } else {
                    Logger.warning("omSessionTimerGuard.complete: webView == null, skipping");
                }
            }
        });
    }

    /**
     * Finishing also calls holdFor(1000) on the guard, which delays the next deferred page load.
     * Clearing omSession lets startOmSession open a new one.
     */
    private void finishOmSession() {

        if (omSession != null) {
            omSession.finish();
            sessionTimerGuard.holdFor(1000);
            omSession = null;
        }
    }

    /**
     * At most one session is open at a time, and a second start is logged and ignored. If the
     * factory returns null, nothing starts and the next page load tries again.
     */
    private void startOmSession() {

        if (omSession != null) {
            Logger.error("KidozInterstitial",
                    "OMSDK implementation: safeStartOMSession() called twice without safeFinishOMSession(), ignoring the call");
            return;
        }

        omSession = OmSessionFactory.instance.createSession(webView.contentView);

        if (omSession != null) {
            omSession.start();
        }
    }

    /**
     * loadAd2 overwrites this with its own argument, so a value set here lasts only until the next
     * request.
     */
    public void setAdType(AdType adType) {

        this.adType = adType;
    }

    /*
     * While set, load results show the ad right away instead of posting
     * events.
     */
    private boolean suspended = false;

    /**
     * Read when results, opens and closes arrive, not at request time, so it affects results of
     * loads already in flight.
     */
    public void setSuspended(boolean suspended) {
        this.suspended = suspended;
    }

    /**
     * Posts the failure event 500 ms later through a Handler instead of inside loadAd2, so a
     * refused caller hears it asynchronously. new Handler() binds to the calling thread's Looper,
     * so a blocked loadAd2 needs a thread that has one. A null error posts LOAD_FAILED.
     */
    private void reportDelayedFailure(final LoadError error) {

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {

                if (error == null) {
                    postEvent(EventType.LOAD_FAILED);
                    Logger.info("blocking waterfall LOAD_FAILED try = "
                            + failureCount);
                    return;
                }

                switch (error) {
                    case NO_OFFERS:
                        postEvent(EventType.NO_OFFERS);
                        Logger.info("blocking waterfall NO_OFFERS try = "
                                + failureCount);
                        break;
                    // default sits with LOAD_FAILED, so any kind other than NO_OFFERS reports as a
                    // load failure.
                    default:
                    case LOAD_FAILED:
                        postEvent(EventType.LOAD_FAILED);
                        Logger.info("blocking waterfall LOAD_FAILED try = "
                                + failureCount);
                        break;
                }

            }
        }, 500);
    }

    /**
     * Every event carries this placement's id, and AdCallbacks drops events whose id differs.
     */
    private void postEvent(EventType eventType) {

        AppEvent e = new AppEvent(eventType);
        e.setPlacementId(this.getPlacementManager().getId());
        EventBus.getDefault().post(e);
    }

    private synchronized void recordFailure(LoadError error) {

        failureCount++;
        blockStartSeconds = getCurrentTimeSeconds();
        lastError = error;
    }

    /**
     * Called on a READY result. lastError is kept, but it is replayed only while failureCount is
     * non-zero.
     */
    private synchronized void resetFailures() {

        this.failureCount = 0;
        this.blockStartSeconds = 0;
    }

    /**
     * A request is blocked while fewer than min(2^failureCount, maxBlockSeconds) seconds have
     * passed since the last failure. With 3 failures and a cap of 30 the delay is 8, so a request
     * 5 seconds after the last failure is blocked and one 9 seconds after goes through. From 5
     * failures on, the delay of 32 is capped to 30.
     */
    private synchronized boolean isBlockingWaterfall() {

        this.maxBlockSeconds = getMaxBlockSeconds();

        // A cap of zero or less turns blocking off entirely.
        if (maxBlockSeconds > 0) { //  block feature enabled
            try {

                // blockStartSeconds of 0 also means no failure has been recorded since the last
                // reset.
                if (failureCount == 0 || blockStartSeconds == 0) {
                    Logger.info("not blocking waterfall");
                    return false;
                }

                long now = getCurrentTimeSeconds();
                long delta = now - blockStartSeconds;
                long delay = (long) Math.pow(2, failureCount);
                delay = delay > maxBlockSeconds ? maxBlockSeconds : delay;
                if (delta < delay) {
                    reportDelayedFailure(lastError);
                    return true;
                }

            } catch (Exception e) {
                // reset state
                failureCount = 0;
                // An exception while computing the window lets the request through with a cleared
                // count.
                blockStartSeconds = 0;
                Logger.info(e.toString());
            }
        }

        return false;
    }

    /**
     * Uses 30 when there is no activity or no SDK config, and otherwise the config value as it
     * stands.
     */
    private int getMaxBlockSeconds() {

        if (activity == null)
            return 30;

        int maxBlockSeconds = 30; // default settings
        SdkConfig config = ConfigManager.getInstance().getSdkConfig();
        if (config != null) {
            maxBlockSeconds = config.getMaxBlockSeconds();
        }

        return maxBlockSeconds;
    }

    private long getCurrentTimeSeconds() {

        // Whole seconds, truncated, so a failure and a retry within the same second give a delta
        // of 0.
        return TimeUnit.MILLISECONDS.toSeconds(System.currentTimeMillis());
    }

    /**
     * Prefers the item's own URL. When that is null, it maps the item type to a config key and
     * asks the config for that type's URL. A missing config or a type outside the five listed
     * gives null, which callers then replace with the default URL.
     */
    private String getAdUrl(ContentItem ad) {

        String url = null;

        try {
            SdkConfig config = ConfigManager.getInstance().getSdkConfig();
            url = ad.getUrl();
            if (url == null && config != null) {
                String type = null;
                switch (ad.getType()) {
                    case MRAID:
                        type = "mraid";
                        break;
                    case DOUBLE_CLICK:
                        type = "double_click";
                        break;
                    case SUPER_AWESOME:
                        type = "super_awesome";
                        break;
                    case JAVASCRIPT:
                        type = "javascript";
                        break;
                    case VAST:
                        type = "vast";
                        break;
                    default:
                        // Unknown types return the still-null url without asking the config.
                        return url;
                }
                url = config.getUrlForType(type);
            }
        } catch (Exception e) {
        }
        return url;
    }

    private void setClosed() {

        Logger.verbose("KidozInterstitial", "setStateClosed");
        state = AdState.CLOSED;
    }

    private void setLoaded() {

        Logger.verbose("KidozInterstitial", "setStateLoaded");
        state = AdState.LOADED;
    }

    private void setLoading() {

        Logger.verbose("KidozInterstitial", "setStateLoading");
        state = AdState.LOADING;
    }

    private void setShowing() {

        Logger.verbose("KidozInterstitial", "setStateShowing");
        state = AdState.SHOWING;
    }

    /**
     * Present the interstitial ad to the user. It will overlap your current
     * Activity.
     */
    public synchronized void show() {

        // A call while not LOADED only logs. It neither starts a load nor queues the show.
        if (isLoaded()) {
            if (!showRequested) {
                showRequested = true;
                launchAdActivity();
            }
        } else {
            Logger.verbose("KidozInterstitial",
                    "Interstitial Ad is not loaded! Please call loadAd() first.");
        }
    }

    /**
     * Launches KidozAdActivity to show the loaded ad.
     */
    protected synchronized void launchAdActivity() {

        // tryLock instead of lock, so a concurrent caller skips the launch rather than waiting.
        if (adLock.tryLock()) {
            try {

                Intent intent = new Intent(activity, KidozAdActivity.class);
                intent.putExtra("styleId", styleId);
                intent.putExtra("unique_placement_id_key", placementManager.getId());
                // disableBack follows the ad result's interstitial_lock flag and is left out when
                // no result exists.
                intent.putExtra("ad_type_key", adType);

                if (webViewResult != null) {
                    intent.putExtra("disableBack", webViewResult.optBoolean(
                            "interstitial_lock", false));
                }
                // NEW_TASK allows the start from the given context. SINGLE_TOP with
                // REORDER_TO_FRONT brings an existing ad activity forward instead of stacking
                // another.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_SINGLE_TOP
                        | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);

                activity.startActivity(intent);

                // OPENED and SHOWING come only after startActivity returns. A throwing launch ends
                // in CLOSED through the catch, and the next show may launch again.
                if (listener != null)
                    listener.onOpened();

                setShowing();
            } catch (Exception e) {
                showRequested = false;
                setClosed();
            } finally {
                adLock.unlock();
            }
        }
    }

    private void loadConfig() {

        // The style id from this config is sent with later ad requests.
        adConfig = ConfigManager.getInstance().getConfig(
                AdConfig.CONFIG_KEY);
        // A missing config counts as a load failure, so the next loadAd2 may be blocked for a
        // while.
        if (adConfig != null) {
            styleId = adConfig.optString("style_id");
        } else {
            recordFailure(LoadError.LOAD_FAILED);
            postEvent(EventType.LOAD_FAILED);
        }
    }

    @Subscribe
    public void onHandleEvent(AppEvent e) {

        // The config is reloaded on every INIT_SDK event, even when the constructor already loaded
        // it.
        if (e.getEventType() == EventType.INIT_SDK) {
            loadConfig();
        }
    }

    protected void createWebView() {
        // The view is kept under this ad's placement id, where the ad activity finds it. Later type
        // changes reuse it and only update its widget type.
        webView = HtmlViewFactory.create(activity, placementManager.getId());
    }
}
