package utils;

import android.content.Context;

import analytics.Analytics;

/**
 * Reports that a widget has been used, as an analytics event.
 */
public final class WidgetReporter {

    private WidgetReporter() {
    }

    public static void report(Context context, String widgetType, ReportSource source) {
        Analytics.getInstance(context).logEvent(context, null, null, Analytics.ACTION_EVENT, "Widget", widgetType, source.name(), 1);
    }
}
