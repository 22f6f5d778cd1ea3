package com.kidoz.sdk.api.ui_views.html_view;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

import core.AdConfig.AdType;

/**
 * Builds the HtmlViewWrapper of each ad type and keeps it, so that the ad activity shows the same
 * view that loaded the ad.
 */
public final class HtmlViewFactory {

    private static final Map<AdType, HtmlViewWrapper> wrappers = new HashMap<AdType, HtmlViewWrapper>();

    private HtmlViewFactory() {
    }

    public static HtmlViewWrapper create(Activity activity, AdType adType) {
        HtmlViewWrapper wrapper = new HtmlViewWrapper(activity, true);
        wrapper.setInFocusActivityContext(activity);
        wrappers.put(adType, wrapper);
        return wrapper;
    }

    /** The wrapper last built for the ad type, or null. */
    public static HtmlViewWrapper get(AdType adType) {
        return wrappers.get(adType);
    }
}
