package core;

/**
 * The ad section of the SDK's settings and the kinds of ad that it serves.
 */
public final class AdConfig {

    /** Key of the ad section in the settings file; it holds the "style_id" sent with requests. */
    public static final String CONFIG_KEY = "ad_config";

    public enum AdType {
        INTERSTITIAL,
        REWARDED_VIDEO
    }

    private AdConfig() {
    }
}
