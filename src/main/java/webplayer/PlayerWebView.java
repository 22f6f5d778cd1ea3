/*
 * The WebViewClient set in the constructor decides every navigation the page starts. It hands
 * non-web schemes to launchExternalApp, which reports success to its listener. Web links are
 * checked against the domain list given to loadContent. Window visibility changes go to the
 * visibility listener as a true or false.
 */
package webplayer;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import model.ContentItem;
import utils.Logger;

/**
 * The player's web view. Web links load in it only inside the allowed domains (all of them when
 * there is no list); a link of another scheme, such as market: or intent:, starts the app that
 * handles it.
 */
public class PlayerWebView extends SdkWebView {

    public interface ExternalAppLaunchListener {
        void onLaunchExternalApp();
    }

    /**
     * Null until loadContent is called, and null means every host is allowed.
     */
    private String[] allowedDomains;
    /**
     * Set by loadContent and by every navigation the client sees, blocked ones included.
     */
    private String lastOverloadUrl;
    private ContentItem contentItem;
    private ExternalAppLaunchListener launchListener;
    private VisibilityListener visibilityListener;

    public PlayerWebView(Context context, PlayerType playerType) {
        super(context);
        setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Recorded before the decision, so a blocked or external link still becomes the
                // last URL.
                lastOverloadUrl = url;
                Uri uri = Uri.parse(url);
                // Any scheme other than http or https, such as market:, intent: or tel:, is never
                // loaded here; returning true stops the web view from trying.
                if (!"http".equalsIgnoreCase(uri.getScheme()) && !"https".equalsIgnoreCase(uri.getScheme())) {
                    launchExternalApp(url);
                    return true;
                }
                // Returning true cancels the load, so a host outside the list is not loaded.
                return !isAllowed(uri.getHost());
            }
        });
    }

    public void loadContent(String[] allowedDomains, String url, String clickData) {
        this.allowedDomains = allowedDomains;
        // Lets getLastOverloadUrl return the first URL before any redirect happens.
        this.lastOverloadUrl = url;
        loadUrl(url);
    }

    private boolean isAllowed(String host) {
        // With a list, an empty array allows no host, and a URL with no host is refused.
        if (allowedDomains == null) {
            return true;
        }
        for (String domain : allowedDomains) {
            // For a listed domain D, a host equal to D or ending in ".D" passes, ignoring case, so
            // a subdomain passes but a host that only ends in the same letters without the dot
            // does not.
            if (host != null && (host.equalsIgnoreCase(domain) || host.toLowerCase().endsWith("." + domain.toLowerCase()))) {
                return true;
            }
        }
        return false;
    }

    private void launchExternalApp(String url) {
        try {
            // An intent: link is parsed into the intent it describes; any other scheme becomes a
            // plain view intent for the URL.
            Intent intent = url.startsWith("intent:") ? Intent.parseUri(url, Intent.URI_INTENT_SCHEME) : new Intent(Intent.ACTION_VIEW, Uri.parse(url));
            // NEW_TASK lets the start work when the view's context is not an activity.
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            getContext().startActivity(intent);
            // The listener hears only of launches that started; a parse failure or a missing
            // handling app is logged and not reported.
            if (launchListener != null) {
                launchListener.onLaunchExternalApp();
            }
        } catch (Exception e) {
            Logger.error("PlayerWebView", "Error launching the app of " + url + ": " + e.getMessage());
        }
    }

    public void setOnLounchExternalAppFromRedirect(ExternalAppLaunchListener listener) {
        this.launchListener = listener;
    }

    public void setWebViewVisibilityListener(VisibilityListener listener) {
        this.visibilityListener = listener;
    }

    /** The last URL that the view was asked to load, a redirect included. */
    public String getLastOverloadUrl() {
        return lastOverloadUrl;
    }

    public void setContentItem(ContentItem contentItem) {
        this.contentItem = contentItem;
    }

    @Override
    protected void onWindowVisibilityChanged(int visibility) {
        super.onWindowVisibilityChanged(visibility);
        if (visibilityListener != null) {
            // Only VISIBLE counts as visible; INVISIBLE and GONE are both reported as false.
            visibilityListener.onWebViewVisibilityChanged(visibility == VISIBLE);
        }
    }

    public void release() {
        // Stops any load before destroying the view; the view must not be used after this.
        stopLoading();
        destroy();
    }
}
