/*
 * Stand-in: makes the measurement sessions of OmSession, which says what it is.
 */
package tracking;

import android.view.View;

public class OmSessionFactory {

    public static final OmSessionFactory instance = new OmSessionFactory();

    /** A session that measures the given ad view. */
    public OmSession createSession(View adView) {
        return new OmSession(adView);
    }
}
