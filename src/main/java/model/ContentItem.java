package model;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.Serializable;

/**
 * One content item or ad, made from its JSON: id, name, type, url, content_url, advertiser_id,
 * allowed_domains and show_top_bar. The JSON is also kept as text, so the item stays Serializable.
 */
public class ContentItem implements Serializable {

    public enum ContentType {
        MRAID,
        DOUBLE_CLICK,
        SUPER_AWESOME,
        JAVASCRIPT,
        VAST
    }

    private final String json;
    private transient JSONObject data;

    public ContentItem(JSONObject json) {
        this.json = json.toString();
    }

    /** The item's JSON, parsed from its text once, at first use. */
    public JSONObject getJsonData() {
        if (data == null) {
            try {
                data = new JSONObject(json);
            } catch (JSONException e) {
                return null;
            }
        }
        return data;
    }

    public JSONObject toJson() {
        return getJsonData();
    }

    public String getId() {
        return getJsonData().optString("id", null);
    }

    public String getName() {
        return getJsonData().optString("name", null);
    }

    public String getUrl() {
        return getJsonData().optString("url", null);
    }

    public String getContentUrl() {
        return getJsonData().optString("content_url", null);
    }

    public String getAdvertiserId() {
        return getJsonData().optString("advertiser_id", null);
    }

    public boolean isShowTopBar() {
        return getJsonData().optBoolean("show_top_bar");
    }

    /** The type named by "type" ("mraid", "double_click", ...), or null for none or another. */
    public ContentType getType() {
        String type = getJsonData().optString("type");
        for (ContentType contentType : ContentType.values()) {
            if (contentType.name().equalsIgnoreCase(type)) {
                return contentType;
            }
        }
        return null;
    }
}
