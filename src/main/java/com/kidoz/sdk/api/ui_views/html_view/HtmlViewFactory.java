package com.kidoz.sdk.api.ui_views.html_view;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

/**
 * Builds the HtmlViewWrapper of each ad placement and keeps it under the placement's id, so that
 * the ad activity shows the same view that loaded the ad, whatever its type.
 */
public final class HtmlViewFactory {

    private static final Map<String, HtmlViewWrapper> wrappers = new HashMap<String, HtmlViewWrapper>();

    private HtmlViewFactory() {
    }

    public static HtmlViewWrapper create(Activity activity, String placementId) {
        HtmlViewWrapper wrapper = new HtmlViewWrapper(activity, true);
        wrapper.setInFocusActivityContext(activity);
        wrappers.put(placementId, wrapper);
        return wrapper;
    }

    /** The wrapper last built for the placement, or null. */
    public static HtmlViewWrapper get(String placementId) {
        return wrappers.get(placementId);
    }
}
