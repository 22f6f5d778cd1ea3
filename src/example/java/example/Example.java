/*
 * Runs as a JUnit test under Robolectric and walks an app through the SDK's flows in order. It
 * registers for AppEvents, initialises SdkState, loads an interstitial and waits until its
 * HtmlViewWrapper exists. It then answers for the page through the bridge, opens the ad activity
 * from the intent that show() started, solves the parental gate's sum, and opens and closes the
 * privacy policy and the web player. Most steps post work to the main looper, so each one idles
 * the looper before its result is read.
 */
package example;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewFactory;
import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;
import com.kidoz.sdk.api.ui_views.interstitial.KidozAdActivity;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Method;
import java.net.URI;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import ad.interstitial.AdCallbacks;
import ad.interstitial.InterstitialAd;
import adserver.AdServerStub;
import app.solletix.PrivacyPolicyDialog;
import app.solletix.SolleTixDialog;
import app.solletix.SolleTixLayout;
import config.ConfigManager;
import core.AdConfig.AdType;
import core.AppEvent;
import core.SdkState;
import model.ContentItem;
import webplayer.PlayerType;
import webplayer.WebPlayerDialog;

/**
 * Plays an app's part under Robolectric: it shows one interstitial from the stand-in ad server,
 * then the parental gate, the privacy policy and the web player, and prints what it is told.
 * Robolectric runs no page, so the example answers for the ad page through its JS interface.
 */
@RunWith(RobolectricTestRunner.class)
public class Example {

    /**
     * EventBus calls this for every AppEvent posted on the default bus between the register call
     * and the unregister call at the end of run.
     */
    @Subscribe
    public void onEvent(AppEvent event) {
        System.out.println("event: " + event);
    }

    @Test
    public void run() throws Exception {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // Registering before init means any AppEvent that init posts is printed too.
        EventBus.getDefault().register(this);
        // ConfigManager.getSdkConfig stays null until its settings are loaded, and the next line
        // reads it, so init has to run first.
        SdkState.init(activity);

        // The server listens at the configured ad server URL, so the SDK's ad requests reach it
        // and get the ads from ads.json.
        AdServerStub server = new AdServerStub(URI.create(ConfigManager.getInstance().getSdkConfig().getAdServerUrl()), Paths.get("src/example/ads.json"));
        InterstitialAd ad = new InterstitialAd(activity);
        new AdCallbacks(ad, null, new AdCallbacks.ShowListener() {
            public void onOpened() {
                System.out.println("ad opened");
            }

            public void onClosed() {
                System.out.println("ad closed");
            }
        });
        // Loading finishes later, and HtmlViewFactory.create stores the wrapper under the
        // placement's id at that point, which is why the loop below polls for it.
        ad.loadAd2(AdType.INTERSTITIAL);
        // Each pass runs the main-looper tasks that are due, then sleeps so background work can
        // move on; the loop only ends once a wrapper is stored for the id.
        while (HtmlViewFactory.get(ad.getPlacementManager().getId()) == null) {
            idle();
            Thread.sleep(20);
        }
        // The wrapper exists, so the ad request has been answered and the server is no longer
        // used.
        server.stop();
        HtmlViewWrapper page = HtmlViewFactory.get(ad.getPlacementManager().getId());
        // Robolectric records the URL the web view was asked to load but runs no page.
        System.out.println("ad page: " + shadowOf(page.webView).getLastLoadedUrl());
        // Calls Bridge.onWaterfallResult(true, "{}"), which posts a successful waterfall result
        // with an empty JSON object to the wrapper's listener.
        pageReports(page, "onWaterfallResult", true, "{}");
        System.out.println("ready: " + ad.isReady());
        ad.show();
        // Robolectric records started activities instead of launching them; the next line builds
        // KidozAdActivity from that intent so it can find the wrapper by the placement id it
        // carries.
        Intent intent = shadowOf(activity).getNextStartedActivity();
        Robolectric.buildActivity(KidozAdActivity.class, intent).setup();
        // The page reports its close; the idle inside pageReports delivers it to the listener.
        pageReports(page, "onClose");

        SolleTixDialog.showDialog(activity, false, 0.5f, 0.5f, new SolleTixDialog.SolleTixListener() {
            public void onDismissed() {
                System.out.println("parental gate dismissed");
            }

            public void onResult(boolean result) {
                System.out.println("parental gate result: " + result);
            }
        });
        // Runs main-looper tasks due within the next second, so the dialog is showing before its
        // views are read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        View gate = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        String question = ((TextView) gate.findViewById(SolleTixLayout.QUESTION_ID)).getText().toString();
        System.out.println("question: " + question);
        // The question is split on single spaces, and the first and third terms are added, e.g. "3
        // + 4" gives "7"; a question not in that form throws here.
        String[] terms = question.split(" ");
        String sum = String.valueOf(Integer.parseInt(terms[0]) + Integer.parseInt(terms[2]));
        // Every answer whose text equals the sum is clicked. If none matches, nothing is clicked.
        for (int id : new int[]{SolleTixLayout.ANSWER_BUTTON_0_ID, SolleTixLayout.ANSWER_BUTTON_1_ID, SolleTixLayout.ANSWER_BUTTON_2_ID, SolleTixLayout.ANSWER_BUTTON_3_ID}) {
            TextView answer = gate.findViewById(id);
            if (answer.getText().toString().equals(sum)) {
                answer.performClick();
            }
        }
        // Lets the click's posted work, and the listener calls, run before the lock state is read.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        System.out.println("parental lock on: " + SolleTixDialog.hasSolleTixEnabled(activity));

        PrivacyPolicyDialog policy = new PrivacyPolicyDialog(activity, null);
        policy.show();
        idle();
        System.out.println("privacy policy showing: " + policy.isShowing());
        policy.dismiss();

        ContentItem item = new ContentItem(new JSONObject()
                .put("id", "site-1").put("name", "Example site").put("show_top_bar", true)
                .put("content_url", "https://site.example/").put("allowed_domains", new org.json.JSONArray().put("site.example")));
        WebPlayerDialog player = new WebPlayerDialog(activity, item, "https://site.example/", "example", PlayerType.WEB_BROWSER, false);
        player.open();
        idle();
        System.out.println("web player showing: " + player.isShowing());
        player.close();
        // Lets the close run on the main looper before the subscriber is unregistered.
        idle();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Runs only the tasks that are due now on the main looper; HtmlViewWrapper delivers its
     * reports there.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Calls the ad page's JS interface as the page would. */
    private static void pageReports(HtmlViewWrapper page, String name, Object... args) throws Exception {
        // The bridge is the object HtmlViewWrapper registered under BRIDGE_NAME in its
        // constructor.
        Object bridge = shadowOf(page.webView).getJavascriptInterface(HtmlViewWrapper.BRIDGE_NAME);
        // Every public method with that name is invoked with the given arguments. If the arguments
        // don't fit a method, invoke throws.
        for (Method method : bridge.getClass().getMethods()) {
            if (method.getName().equals(name)) {
                // Bridge is a package-private class in another package, so invoking its public
                // methods reflectively needs this.
                method.setAccessible(true);
                method.invoke(bridge, args);
            }
        }
        // Bridge methods only post their report to the main looper, so idling here delivers it to
        // the listener before this method returns.
        idle();
    }
}
