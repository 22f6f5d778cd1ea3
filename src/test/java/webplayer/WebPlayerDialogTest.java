/*
 * Opens WebPlayerDialog for each PlayerType on a Robolectric activity and checks its view tree,
 * link routing, back handling, timed close and the AppEvents it posts. open builds a ContentItem
 * from JSON with a fixed name and URL, a top-bar flag and optional allowed_domains, opens the
 * dialog and idles the main looper. Views are found by a depth-first search for the first view of
 * a class under the decor view, and page calls are simulated through the JS bridge objects held by
 * the shadow web view. Recorder keeps every AppEvent type posted on the default EventBus in order.
 */
package webplayer;

import static core.AppEvent.EventType.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;
import static webplayer.PlayerType.*;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.kidoz.sdk.api.ui_views.html_view.HtmlViewWrapper;

import java.lang.reflect.Method;
import java.util.*;
import java.util.concurrent.TimeUnit;

import core.AppEvent;
import loading.LoadingView;
import model.ContentItem;
import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;
import topbar.TopBar;

@RunWith(RobolectricTestRunner.class)
public class WebPlayerDialogTest {

    /**
     * Every test expects this as the first URL the player loads.
     */
    private static final String CONTENT_URL = "https://play.example.com/game";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Registered in setUp before the activity is built, so events from opening are captured.
     */
    private final Recorder recorder = new Recorder();
    private Activity activity;

    @Before
    public void setUp() {
        EventBus.getDefault().register(recorder);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(recorder);
    }

    @Test
    public void webBrowserShowsContentUnderNamedTopBarAndCloses() throws Exception {
        WebPlayerDialog dialog = open(null, true, WEB_BROWSER);
        PlayerWebView webView = find(dialog, PlayerWebView.class);
        assertEquals(CONTENT_URL, shadowOf(webView).getLastLoadedUrl());
        // A positive top margin on the web view's parent leaves room for the top bar.
        assertTrue(((ViewGroup.MarginLayoutParams) ((View) webView.getParent()).getLayoutParams()).topMargin > 0);
        TopBar topBar = find(dialog, TopBar.class);
        assertTrue(topBar.isShown());
        // The top bar shows the item's name, and its ImageView closes the dialog.
        assertEquals("Space Game", find(topBar, TextView.class).getText().toString());

        find(topBar, ImageView.class).performClick();
        assertFalse(dialog.isShowing());
        // Opening and closing post exactly PLAYER_OPEN, PLAYER_CLOSE and WEB_PLAYER_DIALOG_CLOSED,
        // in that order.
        assertEquals(Arrays.asList(PLAYER_OPEN, PLAYER_CLOSE, WEB_PLAYER_DIALOG_CLOSED), recorder.events);

        // Two dialogs open at once, each closed through a different bridge: closeWebView on
        // KidozAndroid and onInvokeCloseClick on Bridge.
        WebPlayerDialog first = open(null, true, ONLINE_GAME);
        WebPlayerDialog second = open(null, true, ONLINE_GAME);
        bridge(first, "KidozAndroid").closeWebView();
        bridge(second, "Bridge").onInvokeCloseClick();
        idle();
        assertFalse(first.isShowing());
        assertFalse(second.isShowing());
    }

    @Test
    public void linksLoadInAllowedDomainsAndOtherSchemesOpenTheirApp() throws Exception {
        WebPlayerDialog dialog = open(new JSONArray().put("example.com"), true, WEB_BROWSER);
        PlayerWebView webView = find(dialog, PlayerWebView.class);
        // Allowed domains match ignoring case and include subdomains, yet badexample.com is
        // refused although its name ends in example.com; a refused URL is kept as the last
        // overload URL and starts nothing.
        assertTrue(loads(webView, "https://example.com/a"));
        assertTrue(loads(webView, "http://cdn.Example.com/b"));
        assertFalse(loads(webView, "https://badexample.com/c"));
        assertEquals("https://badexample.com/c", webView.getLastOverloadUrl());
        assertNull(shadowOf(app).getNextStartedActivity());

        // A non-web scheme starts an activity with the URL as data and closes the dialog.
        assertFalse(loads(webView, "market://details?id=com.game"));
        assertEquals("market://details?id=com.game", shadowOf(app).getNextStartedActivity().getDataString());
        assertFalse(dialog.isShowing());

        // With no allowed domains, any https host loads.
        dialog = open(null, true, WEB_BROWSER);
        webView = find(dialog, PlayerWebView.class);
        assertTrue(loads(webView, "https://anywhere.net/"));
        // The started intent names the package given inside the intent: URL.
        assertFalse(loads(webView, "intent:#Intent;package=com.scan.app;end"));
        assertEquals("com.scan.app", shadowOf(app).getNextStartedActivity().getPackage());
        assertFalse(dialog.isShowing());
    }

    @Test
    public void rovioHasNoTopBarAndBackWalksHistoryBeforeClosing() throws Exception {
        // ROVIO hides the top bar.
        WebPlayerDialog dialog = open(null, true, ROVIO);
        assertEquals(View.GONE, find(dialog, TopBar.class).getVisibility());
        ShadowWebView webView = shadowOf(find(dialog, PlayerWebView.class));
        // While the page can go back, back calls goBack once and keeps the dialog; once it cannot,
        // back closes it.
        webView.setCanGoBack(true);
        back(dialog);
        assertEquals(1, webView.getGoBackInvocations());
        assertTrue(dialog.isShowing());

        webView.setCanGoBack(false);
        back(dialog);
        assertFalse(dialog.isShowing());
    }

    @Test
    public void externalLinkClosesEightSecondsAfterRedirectError() throws Exception {
        // EXTERNAL_LINK starts with the web view at alpha 0 under a loading view and no
        // PLAYER_OPEN, and back does not close it.
        WebPlayerDialog dialog = open(null, true, EXTERNAL_LINK);
        assertFalse(recorder.events.contains(PLAYER_OPEN));
        assertEquals(0f, find(dialog, PlayerWebView.class).getAlpha(), 0f);
        assertTrue(find(dialog, LoadingView.class).isShown());
        back(dialog);
        assertTrue(dialog.isShowing());

        // After checkRedirectError the dialog closes at 8000 ms, not at 7999.
        dialog.checkRedirectError();
        ShadowLooper.idleMainLooper(7999, TimeUnit.MILLISECONDS);
        assertTrue(dialog.isShowing());
        ShadowLooper.idleMainLooper(1, TimeUnit.MILLISECONDS);
        assertFalse(dialog.isShowing());

        // Robolectric never moves a dialog's focus or visibility: the test does.
        WebPlayerDialog unfocused = open(null, true, EXTERNAL_LINK);
        unfocused.checkRedirectError();
        unfocused.onWindowFocusChanged(false);
        WebPlayerDialog hidden = open(null, true, EXTERNAL_LINK);
        hidden.checkRedirectError();
        hidden.getWindow().getDecorView().dispatchWindowVisibilityChanged(View.GONE);
        ShadowLooper.idleMainLooper(9000, TimeUnit.MILLISECONDS);
        assertTrue(unfocused.isShowing());
        assertTrue(hidden.isShowing());
    }

    @Test
    public void htmlPlaybackFollowsThePageReports() throws Exception {
        // The same checks run without and then with the top bar; the wrapper gets a top margin
        // only with it.
        for (boolean showTopBar : new boolean[]{false, true}) {
            WebPlayerDialog dialog = open(null, showTopBar, HTML_PLAYBACK);
            assertEquals(showTopBar, find(dialog, TopBar.class).isShown());
            HtmlViewWrapper wrapper = find(dialog, HtmlViewWrapper.class);
            assertEquals(showTopBar, ((ViewGroup.MarginLayoutParams) wrapper.getLayoutParams()).topMargin > 0);
            ShadowWebView webView = shadowOf(wrapper.webView);
            assertEquals(CONTENT_URL, webView.getLastLoadedUrl());

            // Finishing the page makes the player evaluate startPlayback(); the page's onResumed
            // gives resumePlayback(), and onCloseRequested closes the dialog.
            webView.getWebViewClient().onPageFinished(wrapper.webView, CONTENT_URL);
            idle();
            assertEquals("startPlayback()", webView.getLastEvaluatedJavascript());
            callPage(webView, "onResumed");
            assertEquals("resumePlayback()", webView.getLastEvaluatedJavascript());
            callPage(webView, "onCloseRequested");
            assertFalse(dialog.isShowing());
        }
    }

    public static class Recorder {
        final List<AppEvent.EventType> events = new ArrayList<AppEvent.EventType>();

        @Subscribe
        public void onEvent(AppEvent event) {
            events.add(event.getEventType());
        }
    }

    /**
     * putOpt skips a null value, so allowed_domains is present only when given; the remaining
     * constructor arguments are passed as they stand.
     */
    private WebPlayerDialog open(JSONArray allowedDomains, boolean showTopBar, PlayerType type) throws Exception {
        ContentItem item = new ContentItem(new JSONObject().put("name", "Space Game").put("content_url", CONTENT_URL)
                .put("show_top_bar", showTopBar).putOpt("allowed_domains", allowedDomains));
        WebPlayerDialog dialog = new WebPlayerDialog(activity, item, CONTENT_URL, "source-1", type, false);
        dialog.open();
        idle();
        return dialog;
    }

    /**
     * Both bridge names are expected to return a WebPlayerDialog.JsBridge.
     */
    private static WebPlayerDialog.JsBridge bridge(WebPlayerDialog dialog, String name) {
        return (WebPlayerDialog.JsBridge) shadowOf(find(dialog, PlayerWebView.class)).getJavascriptInterface(name);
    }

    private static boolean loads(PlayerWebView view, String url) {
        // shouldOverrideUrlLoading returns true when it takes the URL away from the web view, so
        // loads is its negation.
        return !shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, url);
    }

    private static void callPage(ShadowWebView webView, String name) throws Exception {
        Object bridge = webView.getJavascriptInterface(HtmlViewWrapper.BRIDGE_NAME);
        // getMethod with no parameter types finds only a public no-argument method; setAccessible
        // lets the call go through even if the bridge class itself is not public.
        Method method = bridge.getClass().getMethod(name);
        method.setAccessible(true);
        method.invoke(bridge);
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void back(WebPlayerDialog dialog) {
        // Down and then up make one full back press.
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        dialog.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        idle();
    }

    private static <T extends View> T find(WebPlayerDialog dialog, Class<T> type) {
        return find(dialog.getWindow().getDecorView(), type);
    }

    /**
     * Depth-first with children in index order: returns the view itself if it matches, else the
     * first match below it, or null when none does.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }
}
