/*
 * Relays app events from the default EventBus to up to two caller listeners, keeping only those
 * for one interstitial. The constructor registers the instance on the bus, so onHandleEvent starts
 * receiving every posted AppEvent at once. It drops events whose placement id differs from the
 * interstitial's, then maps each remaining event type to listener calls.
 */
package ad.interstitial;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import core.AppEvent;

/**
 * Base class that defines AdEventListener interface
 */
public class AdCallbacks {

     /**
      * The interstitial whose placement id filters incoming events. It is read on every event, so
      * it must be non-null before any event arrives.
      */
     protected InterstitialAd interstitial;

    private final AdEventListener adEventListener;
    private final ShowListener showListener;

    /**
     * Hands the events of this interstitial, and of no other, on to the listeners; either may be
     * null.
     */
    public AdCallbacks(InterstitialAd interstitial, AdEventListener adEventListener, ShowListener showListener) {
        this.interstitial = interstitial;
        this.adEventListener = adEventListener;
        this.showListener = showListener;
        EventBus.getDefault().register(this);
    }

    @Subscribe
    public void onHandleEvent(AppEvent e) {
        // An event with a null placement id fails equals and is dropped, as long as the
        // interstitial's own id is non-null.
        if (!interstitial.getPlacementManager().getId().equals(e.getPlacementId())) {
            return;
        }
        switch (e.getEventType()) {
            case READY:
                if (adEventListener != null) adEventListener.onAdLoaded();
                break;
            case LOAD_FAILED:
            // Both failure kinds reach the same onAdFailed callback, so listeners cannot tell them
            // apart.
            case NO_OFFERS:
                if (adEventListener != null) adEventListener.onAdFailed();
                break;
            // Only OPENED and CLOSED reach both listeners. Every other type outside the four
            // listed is ignored.
            case OPENED:
                if (adEventListener != null) adEventListener.onAdShown();
                if (showListener != null) showListener.onOpened();
                break;
            case CLOSED:
                if (adEventListener != null) adEventListener.onAdClosed();
                if (showListener != null) showListener.onClosed();
                break;
            default:
                break;
        }
    }

    /**
     * Listener that is notified about the state of the Advertising Engine.
     */
    public interface AdEventListener {

        public void onAdLoaded();

        public void onAdFailed();

        public void onAdShown();

        public void onAdClosed();

        public void onAdClicked();
    }

    public interface ShowListener {

        void onOpened();

        void onClosed();
    }
}
