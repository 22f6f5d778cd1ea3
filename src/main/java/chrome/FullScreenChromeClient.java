/*
 * Lets a page's HTML5 full-screen view play in a separate container. The web view calls
 * onShowCustomView to enter full screen and onHideCustomView to leave it. The two methods share
 * customView and customViewCallback, and customView doubles as the flag for whether a full-screen
 * view is showing. Only one full-screen view is kept at a time.
 */
package chrome;

import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * Plays a page's HTML5 full-screen view (a video, say) in the full-screen container, hiding the
 * player's container and the status bar until the page leaves full screen.
 */
public class FullScreenChromeClient extends WebChromeClient {

    private final ViewGroup playerContainer;
    private final ViewGroup fullScreenContainer;
    private final View loadingView;
    private final WebView webView;
    private final Window window;

    private View customView;
    private CustomViewCallback customViewCallback;

    public FullScreenChromeClient(ViewGroup playerContainer, ViewGroup fullScreenContainer, View loadingView, WebView webView, Window window) {
        this.playerContainer = playerContainer;
        this.fullScreenContainer = fullScreenContainer;
        this.loadingView = loadingView;
        this.webView = webView;
        this.window = window;
    }

    @Override
    public void onShowCustomView(View view, CustomViewCallback callback) {
        // A second request while one is already showing is refused by telling its callback at once
        // that it is hidden.
        if (customView != null) {
            callback.onCustomViewHidden();
            return;
        }
        customView = view;
        customViewCallback = callback;
        fullScreenContainer.addView(view, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        fullScreenContainer.setVisibility(View.VISIBLE);
        playerContainer.setVisibility(View.INVISIBLE);
        // With no window, the view still goes full size in the container, but the status bar stays
        // visible.
        if (window != null) {
            window.addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
    }

    @Override
    public void onHideCustomView() {
        // A hide without a shown view is ignored, so repeated calls are harmless.
        if (customView == null) {
            return;
        }
        fullScreenContainer.removeView(customView);
        playerContainer.setVisibility(View.VISIBLE);
        if (window != null) {
            window.clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        }
        customView = null;
        customViewCallback.onCustomViewHidden();
        // Focus goes back to the web view so key events reach the page again.
        webView.requestFocus();
    }

    @Override
    public View getVideoLoadingProgressView() {
        return loadingView;
    }
}
