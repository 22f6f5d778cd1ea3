package utils;

import org.json.JSONObject;

/**
 * The "sdk" section of the settings file: the ad pages, the failure back-off cap and the ad
 * server's address.
 */
public class SdkConfig {

    private final JSONObject json;

    public SdkConfig(JSONObject json) {
        this.json = json;
    }

    public String getDefaultUrl() {
        return json.optString("default_url", null);
    }

    public int getMaxBlockSeconds() {
        return json.optInt("max_block_seconds", 30);
    }

    /** The ad page for an item type such as "mraid", or null when none is set. */
    public String getUrlForType(String type) {
        JSONObject urls = json.optJSONObject("urls");
        return urls != null ? urls.optString(type, null) : null;
    }

    public String getAdServerUrl() {
        return json.optString("ad_server_url", null);
    }
}
