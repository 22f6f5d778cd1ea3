package config;

import org.json.JSONObject;

import utils.SdkConfig;

/**
 * Holds the SDK's settings once SdkState has loaded them: the "sdk" section as SdkConfig and
 * every section by its key.
 */
public class ConfigManager {

    private static final ConfigManager instance = new ConfigManager();

    private JSONObject settings = new JSONObject();
    private SdkConfig sdkConfig;

    public static ConfigManager getInstance() {
        return instance;
    }

    public void load(JSONObject settings) {
        this.settings = settings;
        JSONObject sdk = settings.optJSONObject("sdk");
        this.sdkConfig = sdk != null ? new SdkConfig(sdk) : null;
    }

    public SdkConfig getSdkConfig() {
        return sdkConfig;
    }

    /** The section under the key, or null when the settings have none. */
    public JSONObject getConfig(String key) {
        return settings.optJSONObject(key);
    }
}
