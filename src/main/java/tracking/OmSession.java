/*
 * Stand-in for an ad measurement session: no measurement SDK is served here, so a session only
 * writes its start and finish to the log.
 */
package tracking;

import android.view.View;

import utils.Logger;

public class OmSession {

    private final View adView;

    OmSession(View adView) {
        this.adView = adView;
    }

    public void start() {
        Logger.debug("OmSession start: " + adView);
    }

    public void finish() {
        Logger.debug("OmSession finish: " + adView);
    }
}
