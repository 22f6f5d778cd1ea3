package com.kidoz.sdk.api.ui_views.html_view;

import org.json.JSONObject;

import utils.Logger;

/**
 * What an HtmlViewWrapper's page reports, on the main thread. This base writes each report to the
 * log; a listener overrides the reports that it acts on and calls through super.
 */
public class HtmlViewListener {

    public void onPageLoaded() {
        Logger.debug("html view: page loaded");
    }

    public void onLoadResult(boolean success, JSONObject result) {
        Logger.debug("html view: load result " + success + " " + result);
    }

    public void onWaterfallResult(boolean success, JSONObject result) {
        Logger.debug("html view: waterfall result " + success + " " + result);
    }

    public void onDisplayed() {
        Logger.debug("html view: displayed");
    }

    public void onRewarded() {
        Logger.debug("html view: rewarded");
    }

    public void onRewardedVideoStarted() {
        Logger.debug("html view: rewarded video started");
    }

    public void onClose() {
        Logger.debug("html view: close");
    }

    public void onCloseRequested() {
        Logger.debug("html view: close requested");
    }

    public void onResumed() {
        Logger.debug("html view: resumed");
    }
}
