/*
 * Shows one content item full screen inside a dialog. HTML_PLAYBACK items play in an
 * HtmlViewWrapper, and every other PlayerType, null included, plays in a WebPlayerView. onCreate
 * restores saved state and calls initDialog. initDialog stacks the player, the top bar, a
 * full-screen layer and an app-state watcher in one RelativeLayout, in that drawing order. Page
 * scripts reach the dialog through JsBridge, and the dialog talks back through evaluateScript;
 * both go through one main-thread handler, which also carries the delayed redirect-error close.
 * close always posts its event, while open, dismiss and onDetachedFromWindow skip their events and
 * analytics for EXTERNAL_LINK.
 */
package webplayer;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Point;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.webkit.CookieManager;
import android.webkit.JavascriptInterface;
import android.widget.RelativeLayout;

import analytics.Analytics;
import analytics.EventParams;
import appstate.AppStateView;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewListener;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import core.AppEvent;
import core.BaseDialog;
import core.PlayerEvent;
import org.greenrobot.eventbus.EventBus;
import model.ContentItem;
import org.json.JSONArray;
import common.StringUtils;
import topbar.TopBar;
import utils.Logger;
import utils.ViewUtils;

public class WebPlayerDialog extends BaseDialog {

    private static final String TAG = WebPlayerDialog.class.getSimpleName();
    /**
     * Top-bar fill for every player type; initDialog may still hide the bar.
     */
    private static final int TOP_BAR_COLOR = Color.parseColor("#36a7ec");
    /**
     * Feeds the top bar, the sanitized PLAYER_OPEN and PLAYER_CLOSE events and every analytics
     * call; the page actually loaded comes from the content item, not from here.
     */
    private String url = null;
    /**
     * Used only as an analytics field.
     */
    private String sourceId = null;
    /**
     * Set only by initWebPlayer, so it stays null for HTML_PLAYBACK, where htmlWrapper is used
     * instead.
     */
    private WebPlayerView webPlayerView;
    private RelativeLayout contentLayout;
    private PlayerType playerType;
    private TopBar topBar;
    private ContentItem contentItem;
    /**
     * Chosen in open() and reused by onDetachedFromWindow for the close event, so it is still null
     * if the dialog detaches without ever opening.
     */
    private String analyticsLabel;
    private AppStateView appStateView;
    /**
     * Single main-thread queue for scripts, bridge closes and the delayed redirect-error close;
     * clearing it cancels all of them at once.
     */
    private ViewUtils.MainHandler handler;
    /**
     * Set only by initHtmlView, for HTML_PLAYBACK.
     */
    private HtmlViewWrapper htmlWrapper;

    /**
     * Creates the web player dialog.
     *
     * @param context          The context
     * @param contentItem      The content item to play
     * @param pUrl             The url used for analytics and the top bar
     * @param pSourceId        The source id of the web player
     * @param playerType       The type of the web player
     * @param touchOutside     Passed on to the base dialog
     */
    public WebPlayerDialog(Context context, ContentItem contentItem, String pUrl, String pSourceId, PlayerType playerType, boolean touchOutside) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen, touchOutside);
        // EXTERNAL_LINK dialogs cannot be cancelled by back or by an outside touch; they end only
        // through close(), for example from checkRedirectError or an external-app redirect.
        setCancelable(!(playerType != null && playerType == PlayerType.EXTERNAL_LINK));
        // Bound to the main looper, so posted work runs on the UI thread whichever thread calls
        // evaluateScript or the bridge.
        this.handler = new ViewUtils.MainHandler(Looper.getMainLooper());
        this.contentItem = contentItem;
        this.playerType = playerType;
        this.url = pUrl;
        this.sourceId = pSourceId;

        setOnKeyListener(new OnKeyListener() {

            @Override
            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                // For ROVIO, back steps through the web history, once a press, on its release.
                // Returning false lets the dialog's default back handling run.
                if (WebPlayerDialog.this.playerType != null && WebPlayerDialog.this.playerType == PlayerType.ROVIO && keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                    if (webPlayerView.getKidozWebView().canGoBack()) {
                        try {
                            webPlayerView.getKidozWebView().goBack();
                            return true;
                        } catch (Exception e) {
                            // If goBack throws, the key falls through to default back handling
                            // instead of being swallowed.
                            return false;
                        }
                    } else {
                        return false;
                    }
                }
                return false;
            }
        });

    }

    /**
     * Init the html view.
     */
    private void initHtmlView() {
        // Add the html view wrapper
        htmlWrapper = new HtmlViewWrapper(context, false);
        htmlWrapper.setInFocusActivityContext(context);
        // Playback starts only after the page reports it has loaded, and it resumes on the
        // wrapper's resume callback. A close request from the page goes through close(), so the
        // closed event is still posted.
        htmlWrapper.setHtmlWebViewListener(new HtmlViewListener() {
            @Override
            public void onCloseRequested() {
                super.onCloseRequested();
                close();
            }

            @Override
            public void onPageLoaded() {
                super.onPageLoaded();
                htmlWrapper.startPlayback();
            }

            @Override
            public void onResumed() {
                super.onResumed();
                htmlWrapper.resumePlayback();
            }
        });
        htmlWrapper.setData(contentItem);
        htmlWrapper.loadHtml();

        RelativeLayout.LayoutParams htmlWrapperParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        Point size = ViewUtils.getScreenSize(getContext());
        // With the top bar shown, starts below it, with the same top-margin factor as WebPlayerView.
        // For example, a 1920 px long side gives 118 px.
        if (contentItem.isShowTopBar()) {
            htmlWrapperParams.topMargin = (int) (Math.max(size.x, size.y) * 0.061458334f);
        }
        contentLayout.addView(htmlWrapper, htmlWrapperParams);
    }

    /**
     * Init the web player
     */
    private void initWebPlayer() {
        // The top margin inside WebPlayerView follows the item's top-bar flag.
        webPlayerView = new WebPlayerView(getWindow(), context, playerType, this.contentItem.isShowTopBar());
        // The same bridge type is exposed under two names, so a page script calling closeWebView
        // or onInvokeCloseClick on either name closes the dialog.
        webPlayerView.getKidozWebView().addJavascriptInterface(new JsBridge(), "KidozAndroid");
        webPlayerView.getKidozWebView().addJavascriptInterface(new JsBridge(), "Bridge");

        // Tells the page when the web view shows or hides, by calling its global focus() or blur()
        // through evaluateScript.
        webPlayerView.getKidozWebView().setWebViewVisibilityListener(new VisibilityListener() {
            @Override
            public void onWebViewVisibilityChanged(boolean isVisible) {
                if (isVisible) {
                    evaluateScript("javascript:focus()");
                } else {
                    evaluateScript("javascript:blur()");
                }
            }
        });

        if (contentItem != null) {
            String[] allowedDomains = null;
            // allowedDomains stays null when the item has no JSON data or no "allowed_domains"
            // array; a parse error is logged, and loading still goes ahead.
            try {
                if (contentItem.getJsonData() != null) {
                    JSONArray jsonArray = contentItem.getJsonData().optJSONArray("allowed_domains");
                    if (jsonArray != null) {
                        allowedDomains = new String[jsonArray.length()];
                        for (int i = 0; i < jsonArray.length(); i++) {
                            allowedDomains[i] = jsonArray.getString(i);
                        }
                    }
                }
            } catch (Exception e) {
                Logger.error(TAG, "Error when trying to gnerate website's allowed domains: " + e.getMessage());
            }
            // Loads the item's own content URL and passes its id as click data.
            webPlayerView.loadContent(allowedDomains, contentItem.getContentUrl(), contentItem.getId());
        }

        // Raised when the web view launches an external app from a redirect, and it closes this
        // dialog.
        webPlayerView.setOnRemoveViewRequestListener(new WebPlayerView.RemoveViewListener() {
            @Override
            public void onRemoveViewRequested() {
                close();
            }
        });

        contentLayout.addView(webPlayerView);
    }

    /**
     * listening to app state changes.
     */
    private void initAppStateView() {
        // Forwards app focus changes to the page's toonsWebApi foreground and background hooks;
        // any failure is ignored.
        appStateView = new AppStateView(getContext(), new AppStateView.AppStateListener() {
            @Override
            public void onAppStateChanged(boolean gainedFocus) {
                try {
                    if (gainedFocus) {
                        evaluateScript("javascript:toonsWebApi.appForeground()");
                    } else {
                        evaluateScript("javascript:toonsWebApi.appBackground()");
                    }
                } catch (Exception e) {

                }

            }
        });
        contentLayout.addView(appStateView);
    }

    /**
     * The init method that control the all creation of the dialog
     */
    private void initDialog() {
        // Root layout; every later view is stacked in it, and views added later draw on top.
        contentLayout = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams rlp = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        setContentView(contentLayout, rlp);

        // Builds only one player: HtmlViewWrapper for HTML_PLAYBACK, and WebPlayerView for all
        // other types, including null.
        if (playerType == PlayerType.HTML_PLAYBACK) {
            initHtmlView();
        } else {
            initWebPlayer();
            if (webPlayerView != null) {
                // Runs after initWebPlayer has already started loading the content.
                webPlayerView.setContentItem(contentItem);
            }
        }

        // Added after the player so the bar draws over it, and it must exist before the visibility
        // and title calls below.
        initTopBar();
        // Empty layer handed to the web view's full-screen chrome client; it is added after the
        // top bar, so anything placed in it covers both the player and the bar.
        RelativeLayout fullScreenViewContainer = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        fullScreenViewContainer.setId(ViewUtils.generateViewId());
        contentLayout.addView(fullScreenViewContainer, params);

        if (webPlayerView != null) {
            webPlayerView.setFullScreenWebChromeClient(fullScreenViewContainer);
        }

        // EXTERNAL_LINK dims the screen with semi-transparent black and keeps the top bar
        // INVISIBLE; other types get a white page.
        if (playerType != null && playerType == PlayerType.EXTERNAL_LINK) {
            contentLayout.setBackgroundColor(Color.parseColor("#77000000"));
            topBar.setVisibility(View.INVISIBLE);
        } else {
            contentLayout.setBackgroundColor(Color.WHITE);
        }

        topBar.setTitle((contentItem.getName() != null) ? contentItem.getName() : "");

        // ROVIO content gets cookies accepted app-wide, plus third-party cookies for its web view
        // on Lollipop and later, where that call exists.
        if (playerType != null && playerType == PlayerType.ROVIO) {
            CookieManager.getInstance().setAcceptCookie(true);
            if (webPlayerView != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                CookieManager.getInstance().setAcceptThirdPartyCookies(webPlayerView.getKidozWebView(), true);
            }
        }

        // Runs after the EXTERNAL_LINK branch, so a bar made invisible there becomes GONE when the
        // item has no top bar; a ROVIO item never shows a bar.
        if ((playerType != null && playerType == PlayerType.ROVIO) || !contentItem.isShowTopBar()) {
            topBar.setVisibility(View.GONE);
        }
        // Added last, so it sits on top of the stack.
        initAppStateView();

    }

    /**
     * Create the topbar in the dialog.
     */
    private void initTopBar() {
        // Built with url and with its buttons hidden; its close action ends the dialog through
        // close().
        topBar = new TopBar(getContext(), true, url, null);
        topBar.setId(ViewUtils.generateViewId());
        topBar.setTopBarBackgroundColor(TOP_BAR_COLOR);
        topBar.setKidozTopBarListener(new TopBar.TopBarListener() {
            @Override
            public void onClose(View v) {
                close();
            }
        });
        topBar.showButtons(false);
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        contentLayout.addView(topBar, params);
    }

    @Override
    public void close() {
        // WEB_PLAYER_DIALOG_CLOSED is posted for every player type, after the base close.
        super.close();

        AppEvent appEvent = new AppEvent(AppEvent.EventType.WEB_PLAYER_DIALOG_CLOSED);
        EventBus.getDefault().post(appEvent);
    }

    @Override
    public void dismiss() {
        super.dismiss();

        // PLAYER_CLOSE pairs with PLAYER_OPEN from open(), but here a null type is skipped as well
        // as EXTERNAL_LINK, whereas open() posts for a null type.
        if (playerType != null && (playerType == PlayerType.ROVIO || playerType == PlayerType.ONLINE_GAME || playerType == PlayerType.WEB_BROWSER || playerType == PlayerType.HTML_PLAYBACK)) {
            PlayerEvent playerEvent = new PlayerEvent(AppEvent.EventType.PLAYER_CLOSE, StringUtils.sanitize(url));
            EventBus.getDefault().post(playerEvent);
        }
    }

    @Override
    protected void onVisibilityChanged(int visibility) {
        super.onVisibilityChanged(visibility);
        // Hiding the dialog drops queued scripts, bridge closes and any pending redirect-error
        // close.
        if (visibility != View.VISIBLE) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    protected void onFocusChanged(boolean hasWindowFocus) {
        super.onFocusChanged(hasWindowFocus);
        // The same clearing happens whenever the window loses focus.
        if (!hasWindowFocus) {
            handler.removeCallbacksAndMessages(null);
        }
    }

    @Override
    public void open() {
        super.open();

        if (playerType != PlayerType.EXTERNAL_LINK) {
            PlayerEvent playerEvent = new PlayerEvent(AppEvent.EventType.PLAYER_OPEN, StringUtils.sanitize(url));
            EventBus.getDefault().post(playerEvent);
        }

        // The labels only tag analytics events; EXTERNAL_LINK gets a label but sends no events.
        switch (playerType) {
            case EXTERNAL_LINK:
                analyticsLabel = "Web External Link";
                break;
            case ONLINE_GAME:
                analyticsLabel = "Online Games Player";
                break;
            case WEB_BROWSER:
                analyticsLabel = "Website";
                break;
            case HTML_PLAYBACK:
                analyticsLabel = "Html";
                break;
            case ROVIO:
                analyticsLabel = "Birchfield";
                break;
        }

        if (playerType != PlayerType.EXTERNAL_LINK) {
            // The open event and the timing start pair with the close event and trackClose in
            // onDetachedFromWindow.
            Analytics.getInstance(getContext()).trackEvent(getContext(), url, sourceId, Analytics.SOURCE_PLAYER, "Web Player", "Open Dialog", analyticsLabel);
            // Send Timing analytics
            Analytics.getInstance(getContext()).trackTiming(url, sourceId, Analytics.SOURCE_TIMING, 1, "Web Player", "View Duration", contentItem.getName(), contentItem.getId());
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Restored values replace the constructor's. playerType is read whenever a bundle is
        // given, so a bundle without that key leaves it null.
        if (savedInstanceState != null) {
            if (savedInstanceState.containsKey("CONTENT_ITEM_SAVE_STATE_KEY_WP")) {
                this.contentItem = (ContentItem) savedInstanceState.getSerializable("CONTENT_ITEM_SAVE_STATE_KEY_WP");
            }
            playerType = (PlayerType) savedInstanceState.getSerializable("WEB_PLAYER_TYPE_SAVE_STATE_KEY_WP");
        }

        setOnDismissListener(new OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface dialog) {
            }
        });

        // Exceptions while building the views are logged, not rethrown, so the dialog keeps
        // whatever views were added before the failure.
        try {
            initDialog();
        } catch (Exception e) {
            Logger.error(TAG, "Error initDialog: " + e.getMessage());
        }

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Cleared first, so no queued script or close runs against the views released below.
        handler.removeCallbacksAndMessages(null);

        if (webPlayerView != null) {
            try {
                // Each release is guarded on its own, so a failure in one skips neither the other
                // nor the analytics.
                webPlayerView.release();
            } catch (Exception e) {
                Logger.warn(TAG, "Error when trying to onDetach: " + e.getMessage());
            }
        }
        if (htmlWrapper != null) {
            try {
                htmlWrapper.stopAndReleaseWebView();
            } catch (Exception e) {
                Logger.warn(TAG, "Error when trying to mHtmlViewWrapper.stopAndReleaseWebView(): " + e.getMessage());
            }
        }

        if (playerType != PlayerType.EXTERNAL_LINK) {
            Analytics.getInstance(getContext()).trackEvent(getContext(), url, sourceId, Analytics.SOURCE_PLAYER, "Web Player", "Close Dialog", analyticsLabel);
            Analytics.getInstance(getContext()).trackClose(getContext(), url, sourceId, 1);
        }
    }

    @Override
    public Bundle onSaveInstanceState() {
        Bundle savedInstanceState = super.onSaveInstanceState();
        // Saves only the player type, under the key onCreate reads back.
        if (savedInstanceState != null) {
            savedInstanceState.putSerializable("WEB_PLAYER_TYPE_SAVE_STATE_KEY_WP", playerType);
        }
        return savedInstanceState;
    }

    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onStop() {
        super.onStop();
    }

    /**
     * Posts the script to the main thread for whichever player exists; initDialog builds only one
     * of them. If evaluateJavascript throws, the same string goes to loadUrl, which needs the
     * javascript: prefix callers include. Exceptions from posting are ignored.
     */
    public void evaluateScript(final String script) {
        try {
            if (webPlayerView != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            webPlayerView.getKidozWebView().evaluateJavascript(script, null);
                        } catch (Exception e) {
                            webPlayerView.getKidozWebView().loadUrl(script);
                        }
                    }
                });
            }

            if (htmlWrapper != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            htmlWrapper.webView.evaluateJavascript(script, null);
                        } catch (Exception e) {
                            htmlWrapper.webView.loadUrl(script);
                        }
                    }
                });
            }
        } catch (Exception ignored) {
        }
    }

    public void checkRedirectError() {
        // For external links only: report the error and close the dialog after a delay
        if (playerType != null && playerType == PlayerType.EXTERNAL_LINK) {
            // Clearing first restarts the 8000 ms countdown on each call, and it also drops any
            // queued scripts or bridge closes.
            handler.removeCallbacksAndMessages(null);
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    try {
                        // The error is reported only while the web view exists, with the item and
                        // advertiser ids and the web view's getLastOverloadUrl value; the dialog
                        // closes either way.
                        if (webPlayerView != null && webPlayerView.getKidozWebView() != null) {
                            EventParams params = new EventParams();
                            if (contentItem != null) {
                                params.put("ItemID", contentItem.getId());
                                params.put("AdvertiserID", contentItem.getAdvertiserId());
                            }

                            Analytics.getInstance(getContext()).trackError(getContext(), url, sourceId, Analytics.SOURCE_PLAYER, params, "WebView Error", "Error opening google start redirect", webPlayerView.getKidozWebView().getLastOverloadUrl());
                        }
                    } catch (Exception e) {
                    }
                    close();
                }
            }, 8 * 1000);
        }
    }

    /**
     * JavaScript interface
     */
    class JsBridge {
        /**
         * Page script calls this off the UI thread, so the close is posted to the main handler.
         */
        @JavascriptInterface
        public void closeWebView() {
            try {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                close();
                            }
                        });
            } catch (Exception e) {
                Logger.error(TAG, "Error when trying to close web dialog: " + e.getMessage());
            }
        }

        /**
         * Same effect as closeWebView, under a second method name.
         */
        @JavascriptInterface
        public void onInvokeCloseClick() {
            try {
                handler.post(
                        new Runnable() {
                            @Override
                            public void run() {
                                close();
                            }
                        });
            } catch (Exception e) {
                Logger.error(TAG, "Error when trying to close web dialog: " + e.getMessage());
            }
        }
    }
}
