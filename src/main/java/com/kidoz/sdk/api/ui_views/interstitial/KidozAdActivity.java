/*
 * Activity that shows an ad's HtmlViewWrapper full screen. onCreate finds the wrapper through the
 * placement id in the intent, moves it into this activity and subscribes to AppEvents. An
 * INTERSTITIAL_AD_CLOSE event finishes the activity, and finish unsubscribes and calls
 * UniquePlacement.notifyClosed with the placement id.
 */
package com.kidoz.sdk.api.ui_views.interstitial;

import android.app.Activity;
import android.os.Bundle;
import android.view.ViewGroup;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewFactory;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import core.AppEvent;
import placement.UniquePlacement;

/**
 * Shows the loaded ad's web view full screen. It finishes when the ad closes, and then tells the
 * ad's placement that it closed.
 */
public class KidozAdActivity extends Activity {

    private String placementId;
    private boolean disableBack;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This id is the key that HtmlViewFactory stored the wrapper under.
        placementId = getIntent().getStringExtra("unique_placement_id_key");
        disableBack = getIntent().getBooleanExtra("disableBack", false);

        HtmlViewWrapper wrapper = HtmlViewFactory.get(placementId);
        if (wrapper == null) {
            // finish still runs notifyClosed with this id, although nothing was shown.
            finish();
            return;
        }
        // A view can have only one parent, so setContentView would throw if the wrapper were still
        // attached elsewhere.
        if (wrapper.getParent() != null) {
            ((ViewGroup) wrapper.getParent()).removeView(wrapper);
        }
        // Links the user taps in the ad now open from this activity.
        wrapper.setInFocusActivityContext(this);
        setContentView(wrapper, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onHandleEvent(AppEvent event) {
        // Any INTERSTITIAL_AD_CLOSE event finishes it, whichever placement posted the event.
        if (event.getEventType() == AppEvent.EventType.INTERSTITIAL_AD_CLOSE) {
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        if (!disableBack) {
            super.onBackPressed();
        }
    }

    @Override
    public void finish() {
        super.finish();
        // The check covers the early finish in onCreate, which happens before registering, and
        // repeated finish calls.
        if (EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().unregister(this);
        }
        // Runs on every finish call, including repeated ones.
        UniquePlacement.notifyClosed(placementId);
    }
}
