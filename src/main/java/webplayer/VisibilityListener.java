/*
 * Callback told when a web view becomes visible or hidden.
 */
package webplayer;

public interface VisibilityListener {

    void onWebViewVisibilityChanged(boolean isVisible);
}
