/*
 * Stand-in for the analytics service: the analytics server is not reached here, so each event is
 * written to the log through Logger, one line an event.
 */
package analytics;

import android.content.Context;

import utils.Logger;

public class Analytics {

    /**
     * Values passed as the source argument; write logs them as plain numbers.
     */
    public static final int ACTION_EVENT = 1;
    public static final int SOURCE_PLAYER = 2;
    public static final int SOURCE_TIMING = 3;

    private static Analytics instance;

    /**
     * Created lazily on first call; the context is not used, and every caller shares one instance.
     */
    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            instance = new Analytics();
        }
        return instance;
    }

    public void logEvent(Context context, String url, String sourceId, int source, String category, String action, String label, long value) {
        write("event", url, sourceId, source, category, action, label, value);
    }

    public void trackEvent(Context context, String url, String sourceId, int source, String category, String action, String label) {
        write("event", url, sourceId, source, category, action, label);
    }

    public void trackTiming(String url, String sourceId, int source, long value, String category, String variable, String label, String itemId) {
        write("timing", url, sourceId, source, value, category, variable, label, itemId);
    }

    /**
     * Unlike the other methods, it logs no source field, only the URL, the source id and the
     * value.
     */
    public void trackClose(Context context, String url, String sourceId, long value) {
        write("close", url, sourceId, value);
    }

    public void trackError(Context context, String url, String sourceId, int source, EventParams params, String category, String action, String label) {
        write("error", url, sourceId, source, params, category, action, label);
    }

    /**
     * Each field is appended through its string form after " | ", so null prints as "null", e.g.
     * write("close", "u", "s", 5) logs "Analytics close | u | s | 5".
     */
    private void write(String kind, Object... fields) {
        StringBuilder line = new StringBuilder(kind);
        for (Object field : fields) {
            line.append(" | ").append(field);
        }
        Logger.info("Analytics " + line);
    }
}
