/*
 * Built from the JSON that AdLoader receives; the items keep the server's order.
 */
package models;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import model.ContentItem;

/**
 * The ad server's answer: the items to try in order, and the waterfall map sent on to the page.
 */
public class AdResponse {

    private final List<ContentItem> items = new ArrayList<ContentItem>();
    private final HashMap<String, Integer> waterfall = new HashMap<String, Integer>();

    public AdResponse(JSONObject json) {
        JSONArray array = json.optJSONArray("items");
        // A missing "items" array leaves the list empty.
        for (int i = 0; array != null && i < array.length(); i++) {
            items.add(new ContentItem(array.optJSONObject(i)));
        }
        JSONObject map = json.optJSONObject("waterfall");
        if (map != null) {
            for (Iterator<String> keys = map.keys(); keys.hasNext(); ) {
                String key = keys.next();
                // Values are read with optInt, so a numeric string becomes its number and any
                // other value becomes 0.
                waterfall.put(key, map.optInt(key));
            }
        }
    }

    /**
     * The list and map handed out are this response's own, so changes made by a caller show in
     * later calls.
     */
    public List<ContentItem> getItems() {
        return items;
    }

    public HashMap<String, Integer> getWaterfall() {
        return waterfall;
    }
}
