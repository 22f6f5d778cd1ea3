package ad.interstitial;

/**
 * Base class that defines AdEventListener interface
 */
public class AdCallbacks {

     protected InterstitialAd interstitial;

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

    /**
     * Narrower than AdEventListener: it reports only when the ad view opens and when it closes.
     */
    public interface ShowListener {

        void onOpened();

        void onClosed();
    }
}
