package core;

import android.content.Context;

import org.greenrobot.eventbus.EventBus;
import org.json.JSONObject;

import java.io.InputStream;
import java.util.Scanner;

import app.solletix.R;
import config.ConfigManager;
import utils.Logger;

/**
 * The SDK's start: init loads the settings file shipped in res/raw into ConfigManager, marks the
 * SDK initialised and posts INIT_SDK.
 */
public final class SdkState {

    private static boolean initialized;

    private SdkState() {
    }

    public static boolean isInitialized() {
        return initialized;
    }

    public static void init(Context context) {
        try (InputStream in = context.getResources().openRawResource(R.raw.sdk_config)) {
            ConfigManager.getInstance().load(new JSONObject(new Scanner(in, "UTF-8").useDelimiter("\\A").next()));
        } catch (Exception e) {
            Logger.error("SdkState", "Error loading the settings: " + e.getMessage());
            return;
        }
        initialized = true;
        EventBus.getDefault().post(new AppEvent(AppEvent.EventType.INIT_SDK));
    }
}
