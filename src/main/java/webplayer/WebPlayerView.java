/*
 * Lays out a PlayerWebView inside an inner container, with a top margin that clears the top bar.
 * For EXTERNAL_LINK it hides the web view behind a centred loading spinner. The owner drives it:
 * loadContent and setContentItem pass data to the web view, setFullScreenWebChromeClient links the
 * container to a full-screen layer, and release stops both views. When the web view reports
 * launching an external app from a redirect, the view asks its RemoveViewListener to remove it.
 */
package webplayer;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Point;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.RelativeLayout;

import chrome.FullScreenChromeClient;
import loading.LoadingView;
import model.ContentItem;
import utils.ViewUtils;

public class WebPlayerView extends RelativeLayout {

    private PlayerWebView webView;
    private PlayerType playerType;
    private LoadingView loadingView;
    private RelativeLayout container;

    /**
     * Notified when the web view leaves for an external app; while it is null, that report does
     * nothing.
     */
    private RemoveViewListener removeListener;

    /**
     * Requests the top-bar margin in initContainer even for ROVIO.
     */
    private boolean withMargin;
    private Window window;
    /**
     * Kept here and passed on to the web view.
     */
    private ContentItem contentItem;

    public WebPlayerView(Window window, Context context, PlayerType playerType, boolean withMargin) {
        super(context);
        this.window = window;
        this.playerType = playerType;
        this.withMargin = withMargin;
        init();
    }

    private void initContainer() {
        container = new RelativeLayout(getContext());
        RelativeLayout.LayoutParams containerParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);

        // The margin applies when the type is set and not ROVIO, or whenever withMargin is true;
        // for example, a 1280 px long side gives 78 px.
        if (playerType != null && playerType != PlayerType.ROVIO || withMargin) {
            Point size = ViewUtils.getScreenSize(getContext());
            containerParams.topMargin = (int) (Math.max(size.x, size.y) * 0.061458334f);
        }

        container.setId(ViewUtils.generateViewId());
        addView(container, containerParams);

        RelativeLayout.LayoutParams webViewParams = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
        // The web view is built before any listener or chrome client, which is why init runs from
        // the constructor.
        webView = new PlayerWebView(getContext(), playerType);
        webView.setId(ViewUtils.generateViewId());
        container.addView(webView, webViewParams);

        webView.setOnLounchExternalAppFromRedirect(new PlayerWebView.ExternalAppLaunchListener() {
            @Override
            public void onLaunchExternalApp() {
                if (removeListener != null) {
                    removeListener.onRemoveViewRequested();
                }
            }
        });
    }

    private void init() {
        initContainer();

        if (playerType != null && playerType == PlayerType.EXTERNAL_LINK) {
            // EXTERNAL_LINK keeps the web view fully transparent while a spinner sized at 35% of
            // the shorter screen side shows, for example 378 px on a 1080 x 1920 screen.
            webView.setAlpha(0);

            // Add the loading screen
            loadingView = new LoadingView(getContext());
            Point size = ViewUtils.getScreenSize(getContext());
            int minSize = Math.min(size.x, size.y);
            int loadingSize = (int) (0.35f * minSize);
            LayoutParams loadingParams = new LayoutParams(loadingSize, loadingSize);
            loadingView.setCircleWidthRelativeToSize(loadingSize);
            loadingParams.addRule(CENTER_IN_PARENT);
            addView(loadingView, loadingParams);

            loadingView.start();
        }
    }

    public void loadContent(String[] allowedDomains, String contentUrl, String clickData) {
        webView.loadContent(allowedDomains, contentUrl, clickData);
    }

    /**
     * Both null checks let this run whichever type was built, since only EXTERNAL_LINK has a
     * spinner.
     */
    public void release() {
        if (webView != null) {
            webView.release();
        }

        if (loadingView != null) {
            loadingView.stop();
        }
    }

    public PlayerWebView getKidozWebView() {
        return webView;
    }

    @Override
    protected void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Loading stops whenever the view leaves the window, even before the owner calls release.
        if (webView != null) {
            webView.stopLoading();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // Resize the loading view
        int minSize = Math.min(w, h);
        int loadingSize = (int) (0.35f * minSize);
        // Uses this view's new size rather than the screen, so the spinner follows layout changes.
        if (loadingView != null) {
            loadingView.getLayoutParams().height = loadingSize;
            loadingView.getLayoutParams().width = loadingSize;
            loadingView.setCircleWidthRelativeToSize(loadingSize);
        }
    }

    public void setContentItem(ContentItem contentItem) {
        this.contentItem = contentItem;

        if (webView != null) {
            webView.setContentItem(contentItem);
        }
    }

    public void setFullScreenWebChromeClient(ViewGroup fullScreenViewContainer) {
        // Uses the container and the owner's full-screen layer, and passes the window on to the
        // chrome client.
        FullScreenChromeClient fullScreenChromeClient = new FullScreenChromeClient(container, fullScreenViewContainer, null, webView, window);
        webView.setWebChromeClient(fullScreenChromeClient);
    }

    public void setOnRemoveViewRequestListener(RemoveViewListener removeListener) {
        this.removeListener = removeListener;
    }

    /**
     * WebPlayerDialog implements this to close itself.
     */
    public interface RemoveViewListener {

        public void onRemoveViewRequested();
    }
}
