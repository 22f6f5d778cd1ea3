/*
 * Wraps an SdkWebView that loads an ad or item page. Callers drive the page by evaluating its
 * functions through callPage, and the page answers by calling the Bridge methods. Each Bridge
 * method passes a report name to report, which posts to the main looper and there dispatches to
 * the matching HtmlViewListener method. loadHtml() needs setData first, and stopAndReleaseWebView
 * ends the web view's use for good.
 */
package com.kidoz.sdk.api.ui_views.html_view;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;

import org.json.JSONObject;

import model.ContentItem;
import webplayer.SdkWebView;

/**
 * Holds the web view of an HTML ad or item. The page is driven through its functions
 * setWidgetType, sendWaterfall, startPlayback and resumePlayback, and reports back through the
 * JavaScript interface "HtmlViewBridge", whose reports reach the listener on the main thread.
 */
public class HtmlViewWrapper extends FrameLayout {

    /**
     * addJavascriptInterface exposes the bridge to the page as a global object with this name.
     */
    public static final String BRIDGE_NAME = "HtmlViewBridge";

    public final WebView webView;
    /** The view that shows the ad, the one that a measurement session watches. */
    public final View contentView;

    /**
     * JavascriptInterface methods are called on a web view background thread, so reports are
     * posted to the main looper through this handler.
     */
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * While this is null, reports are dropped when they run.
     */
    private HtmlViewListener listener;
    private ContentItem data;
    private Context inFocusActivityContext;

    /** A transparent wrapper lets the page draw its own background, as an ad's does. */
    public HtmlViewWrapper(Context context, boolean transparent) {
        super(context);
        webView = new SdkWebView(context);
        contentView = webView;
        if (transparent) {
            webView.setBackgroundColor(Color.TRANSPARENT);
        }
        // Added before any URL is loaded, so the interface is present on the first page.
        webView.addJavascriptInterface(new Bridge(), BRIDGE_NAME);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView view, String url) {
                report("pageLoaded", false, null);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // A link that the user taps opens outside, in the activity now in focus.
                if (!request.hasGesture() || inFocusActivityContext == null) {
                    // Returning false lets the web view load the URL itself: this covers redirects
                    // and script navigation without a gesture, and any link before a focus
                    // activity is set.
                    return false;
                }
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(request.getUrl().toString()));
                // NEW_TASK lets the view intent start even when the context is not an activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                inFocusActivityContext.startActivity(intent);
                return true;
            }
        });
        addView(webView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setHtmlWebViewListener(HtmlViewListener listener) {
        this.listener = listener;
    }

    public void setInFocusActivityContext(Context context) {
        this.inFocusActivityContext = context;
    }

    public void setData(ContentItem data) {
        this.data = data;
    }

    public void loadHtml(String url) {
        webView.loadUrl(url);
    }

    /** Loads the content URL of the item given to setData. */
    public void loadHtml() {
        // Throws a NullPointerException unless setData was called first.
        loadHtml(data.getContentUrl());
    }

    public void setWidgetType(String widgetType) {
        // quote turns the type into a JavaScript string literal with escapes, e.g. interstitial
        // gives setWidgetType("interstitial").
        callPage("setWidgetType(" + JSONObject.quote(widgetType) + ")");
    }

    public void sendWaterfall(String waterfallJson, String adJson) {
        // Both arguments are inserted as they are, so they must be valid JavaScript (JSON text),
        // e.g. "{}" and "{}" give sendWaterfall({}, {}).
        callPage("sendWaterfall(" + waterfallJson + ", " + adJson + ")");
    }

    public void startPlayback() {
        callPage("startPlayback()");
    }

    public void resumePlayback() {
        callPage("resumePlayback()");
    }

    /**
     * The web view is removed from the layout before it is destroyed; afterwards neither it nor
     * the other methods here can be used.
     */
    public void stopAndReleaseWebView() {
        webView.stopLoading();
        removeView(webView);
        webView.destroy();
    }

    private void callPage(String script) {
        // evaluateJavascript is called on the main thread; the null callback discards the script's
        // result.
        webView.evaluateJavascript(script, null);
    }

    /**
     * success and json only matter for loadResult and waterfallResult; the others pass false and
     * null. Names not in the switch are ignored.
     */
    private void report(final String name, final boolean success, final String json) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                // The listener is read when the task runs, not when it is posted, so one set in
                // between still gets the report.
                if (listener == null) {
                    return;
                }
                switch (name) {
                    case "pageLoaded":
                        listener.onPageLoaded();
                        break;
                    case "loadResult":
                        listener.onLoadResult(success, parse(json));
                        break;
                    case "waterfallResult":
                        listener.onWaterfallResult(success, parse(json));
                        break;
                    case "displayed":
                        listener.onDisplayed();
                        break;
                    case "rewarded":
                        listener.onRewarded();
                        break;
                    case "rewardedVideoStarted":
                        listener.onRewardedVideoStarted();
                        break;
                    case "close":
                        listener.onClose();
                        break;
                    case "closeRequested":
                        listener.onCloseRequested();
                        break;
                    case "resumed":
                        listener.onResumed();
                        break;
                }
            }
        });
    }

    /**
     * Null or malformed JSON gives null, so onLoadResult and onWaterfallResult may get a null
     * result.
     */
    private static JSONObject parse(String json) {
        try {
            return json != null ? new JSONObject(json) : null;
        } catch (Exception e) {
            return null;
        }
    }

    /** The page's reports; results come with their JSON as text. */
    class Bridge {
        @JavascriptInterface
        public void onLoadResult(boolean success, String json) {
            report("loadResult", success, json);
        }

        @JavascriptInterface
        public void onWaterfallResult(boolean success, String json) {
            report("waterfallResult", success, json);
        }

        @JavascriptInterface
        public void onDisplayed() {
            report("displayed", false, null);
        }

        @JavascriptInterface
        public void onRewarded() {
            report("rewarded", false, null);
        }

        @JavascriptInterface
        public void onRewardedVideoStarted() {
            report("rewardedVideoStarted", false, null);
        }

        @JavascriptInterface
        public void onClose() {
            report("close", false, null);
        }

        @JavascriptInterface
        public void onCloseRequested() {
            report("closeRequested", false, null);
        }

        @JavascriptInterface
        public void onResumed() {
            report("resumed", false, null);
        }
    }
}
