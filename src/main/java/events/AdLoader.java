/*
 * Sends one GET per request on a new thread and hands the parsed JSON to a main-thread handler.
 * That handler calls exactly one callback method: failure, no offers or ads.
 */
package events;

import android.app.Activity;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;

import config.ConfigManager;
import models.AdResponse;
import utils.Logger;
import utils.SdkConfig;

/**
 * Asks the ad server for ads over HTTP, off the main thread, and answers on the main thread.
 */
public class AdLoader {

    /**
     * Every method is called on the main thread, once per requestAds call.
     */
    public interface LoadCallback {
        void onAdsReceived(AdResponse response);

        void onLoadFailed();

        void onNoOffers();
    }

    private final LoadCallback callback;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public AdLoader(LoadCallback callback) {
        this.callback = callback;
    }

    /**
     * GET {ad_server_url}?widget_type=..&style_id=..&is_rewarded=..; the reply is items with a
     * waterfall map, or "no_offers": true.
     */
    public void requestAds(Activity activity, final String widgetType, final String styleId, final String isRewarded) {
        // The server address is read on the calling thread. A missing settings section leaves it
        // null, and the background thread's catch turns that into a load failure.
        SdkConfig config = ConfigManager.getInstance().getSdkConfig();
        final String server = config != null ? config.getAdServerUrl() : null;
        new Thread(new Runnable() {
            @Override
            public void run() {
                JSONObject reply = null;
                try {
                    String url = Uri.parse(server).buildUpon()
                            .appendQueryParameter("widget_type", widgetType)
                            .appendQueryParameter("style_id", styleId)
                            .appendQueryParameter("is_rewarded", isRewarded)
                            .build().toString();
                    // Any exception while building the URL, fetching or parsing the body leaves
                    // reply null, so the caller gets onLoadFailed.
                    reply = new JSONObject(get(url));
                } catch (Exception e) {
                    Logger.error("AdLoader", "Error requesting ads: " + e);
                }
                answer(reply);
            }
        }).start();
    }

    private void answer(final JSONObject reply) {
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                if (reply == null) {
                    callback.onLoadFailed();
                } else if (reply.optBoolean("no_offers")) {
                    callback.onNoOffers();
                } else {
                    callback.onAdsReceived(new AdResponse(reply));
                }
            }
        });
    }

    private static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        // Both the connect and the read give up after 10 seconds; the exception that follows
        // becomes a load failure.
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(10000);
        try (InputStream in = connection.getInputStream()) {
            // The "\A" delimiter reads the whole body as one token. An empty body throws here, and
            // an error status throws in getInputStream, so both end as onLoadFailed.
            return new Scanner(in, "UTF-8").useDelimiter("\\A").next();
        } finally {
            connection.disconnect();
        }
    }
}
