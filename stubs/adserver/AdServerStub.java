/*
 * Stand-in for the ad server, which is not rebuilt here: a small HTTP server on this machine that
 * answers the SDK's ad requests from a JSON file of items. It serves the items whose "is_rewarded"
 * matches the request's, in the file's order, with a waterfall map of item id to place; with no
 * such item it answers {"no_offers": true}.
 */
package adserver;

import android.net.Uri;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class AdServerStub {

    private final HttpServer server;
    private final JSONArray items;

    /** Serves the items file at the address that the SDK's settings give, e.g. http://localhost:18765/ads. */
    public AdServerStub(URI address, Path itemsFile) throws Exception {
        items = new JSONArray(new String(Files.readAllBytes(itemsFile), StandardCharsets.UTF_8));
        server = HttpServer.create(new InetSocketAddress(address.getHost(), address.getPort()), 0);
        server.createContext(address.getPath(), new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] body = answer(exchange.getRequestURI()).toString().getBytes(StandardCharsets.UTF_8);
                exchange.getResponseHeaders().set("Content-Type", "application/json");
                exchange.sendResponseHeaders(200, body.length);
                try (OutputStream out = exchange.getResponseBody()) {
                    out.write(body);
                }
            }
        });
        server.start();
    }

    private JSONObject answer(URI request) {
        boolean rewarded = "1".equals(Uri.parse(request.toString()).getQueryParameter("is_rewarded"));
        JSONArray served = new JSONArray();
        JSONObject waterfall = new JSONObject();
        try {
            for (int i = 0; i < items.length(); i++) {
                JSONObject item = items.getJSONObject(i);
                if (item.optBoolean("is_rewarded") == rewarded) {
                    waterfall.put(item.getString("id"), served.length());
                    served.put(item);
                }
            }
            if (served.length() == 0) {
                return new JSONObject().put("no_offers", true);
            }
            return new JSONObject().put("items", served).put("waterfall", waterfall);
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    public void stop() {
        server.stop(0);
    }
}
