package common;

/**
 * The SDK's widget types, and the cleaning of URLs before they are reported.
 */
public final class StringUtils {

    public enum WidgetType {
        INTERSTITIAL("interstitial"),
        INTERSTITIAL_REWARDED("interstitial_rewarded");

        private final String value;

        WidgetType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    public static final WidgetType WIDGET_TYPE_INTERSTITIAL = WidgetType.INTERSTITIAL;
    public static final WidgetType WIDGET_TYPE_INTERSTITIAL_REWARDED = WidgetType.INTERSTITIAL_REWARDED;

    private StringUtils() {
    }

    /**
     * Drops the query and the fragment, which may carry user data. Null gives "".
     */
    public static String sanitize(String url) {
        if (url == null) {
            return "";
        }
        String result = url.trim();
        int cut = result.indexOf('?');
        int hash = result.indexOf('#');
        if (cut < 0 || (hash >= 0 && hash < cut)) {
            cut = hash;
        }
        return cut < 0 ? result : result.substring(0, cut);
    }
}
