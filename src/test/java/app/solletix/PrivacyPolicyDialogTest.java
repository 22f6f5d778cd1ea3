/*
 * Builds PrivacyPolicyDialog on a Robolectric activity and checks its opening and closing
 * animations, the policy page it loads, how its web view client routes links and how the card is
 * sized. The layout is reached by position: the content view's first child holds the
 * RoundedCardView, whose first child is a WebContainerLayout with the SdkWebView and then an
 * ImageView. Animations run only when the main looper is idled, and closeAfterClick times
 * click-to-dismiss on the uptime clock the looper advances.
 */
package app.solletix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import containers.WebContainerLayout;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import views.RoundedCardView;
import webplayer.SdkWebView;

@RunWith(RobolectricTestRunner.class)
public class PrivacyPolicyDialogTest {

    /**
     * JUnit makes a new instance for each test, so each test gets its own activity.
     */
    private final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();

    /**
     * origin is the point the card shrinks into on close; null means there is none.
     */
    private PrivacyPolicyDialog show(int[] origin) {
        PrivacyPolicyDialog dialog = new PrivacyPolicyDialog(activity, origin);
        dialog.show();
        return dialog;
    }

    /** Clicks the view and runs the animations; returns the millis from the click to dismissal. */
    private static long closeAfterClick(PrivacyPolicyDialog dialog, View view) {
        // An array so the anonymous listener can write to it; it stays -1 if dismissal never
        // fires.
        final long[] dismissedAt = {-1};
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                dismissedAt[0] = SystemClock.uptimeMillis();
            }
        });
        long clickedAt = SystemClock.uptimeMillis();
        view.performClick();
        // The click alone does not dismiss; the animations must run first.
        assertTrue(dialog.isShowing());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(dialog.isShowing());
        // With a paused looper, uptime moves only as delayed work runs, so the difference equals
        // the animation time.
        return dismissedAt[0] - clickedAt;
    }

    private static RoundedCardView card(PrivacyPolicyDialog dialog) {
        ViewGroup content = dialog.getWindow().findViewById(android.R.id.content);
        // Casts depend on fixed child positions, so a layout change breaks them.
        return (RoundedCardView) ((ViewGroup) content.getChildAt(0)).getChildAt(0);
    }

    private static WebContainerLayout container(PrivacyPolicyDialog dialog) {
        return (WebContainerLayout) card(dialog).getChildAt(0);
    }

    @Test
    public void showsPolicyCardAndClosesIntoOriginAfterClickAndCloseAnimations() {
        PrivacyPolicyDialog dialog = show(new int[]{100, 200});
        RoundedCardView card = card(dialog);
        // The card starts invisible; idling runs the opening and leaves it visible at scale 1.
        assertEquals(View.INVISIBLE, card.getVisibility());
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(dialog.isShowing());
        assertEquals(View.VISIBLE, card.getVisibility());
        assertEquals(1f, card.getScaleX(), 0.001f);
        SdkWebView webView = (SdkWebView) container(dialog).getChildAt(0);
        assertEquals("https://policy-host.example/v3policy/", shadowOf(webView).getLastLoadedUrl());
        assertTrue(container(dialog).getChildAt(1) instanceof ImageView);

        // click (100 ms) then close (300 ms) animations, the card shrunk into the origin
        assertTrue(closeAfterClick(dialog, card.getChildAt(1)) >= 400);
        assertEquals(0f, card.getScaleX(), 0.001f);
    }

    @Test
    public void closeButtonWithoutOriginDismissesRightAfterClickAnimation() {
        PrivacyPolicyDialog dialog = show(null);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, card(dialog).getVisibility());

        // Without an origin only the 100 ms click animation runs, so dismissal falls between 100
        // and 300 ms and the card keeps scale 1.
        long millis = closeAfterClick(dialog, container(dialog).getChildAt(1));
        assertTrue(millis >= 100 && millis < 300);
        assertEquals(1f, card(dialog).getScaleX(), 0.001f);
    }

    @Test
    public void linksLeaveTheWebViewAndPlainHttpIsBlocked() {
        PrivacyPolicyDialog dialog = show(null);
        shadowOf(Looper.getMainLooper()).idle();
        WebView webView = (WebView) container(dialog).getChildAt(0);
        WebViewClient client = shadowOf(webView).getWebViewClient();

        // Plain http navigation is overridden and no activity is started for it.
        assertTrue(client.shouldOverrideUrlLoading(webView, "http://plain.example/"));
        assertNull(shadowOf(activity).getNextStartedActivity());
        // Plain http subresources get an empty response with no MIME type and no data; https ones
        // return null and load normally.
        WebResourceResponse empty = client.shouldInterceptRequest(webView, "http://plain.example/a.js");
        assertNotNull(empty);
        assertNull(empty.getMimeType());
        assertNull(empty.getData());
        assertNull(client.shouldInterceptRequest(webView, "https://secure.example/a.js"));

        // Each pair is a link and the action expected: mailto to ACTION_SENDTO, https to
        // ACTION_VIEW; both carry the link as data and FLAG_ACTIVITY_NEW_TASK.
        String[][] cases = {
                {"mailto:privacy@policy-host.example", Intent.ACTION_SENDTO},
                {"https://secure.example/terms", Intent.ACTION_VIEW}};
        for (String[] c : cases) {
            assertTrue(client.shouldOverrideUrlLoading(webView, c[0]));
            Intent intent = shadowOf(activity).getNextStartedActivity();
            assertEquals(c[1], intent.getAction());
            assertEquals(c[0], intent.getDataString());
            assertTrue((intent.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        }
        // a link that no app handles is not followed, and nothing is thrown
        shadowOf(activity.getApplication()).checkActivities(true);
        assertTrue(client.shouldOverrideUrlLoading(webView, "tel:5550100"));
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    @Config(qualifiers = "port")
    public void cardIsSizedByOrientationAndFitsALandscapeTablet() {
        PrivacyPolicyDialog dialog = show(null);

        DisplayMetrics metrics = activity.getResources().getDisplayMetrics();
        int shortSide = Math.min(metrics.widthPixels, metrics.heightPixels);
        int longSide = Math.max(metrics.widthPixels, metrics.heightPixels);
        ViewGroup.LayoutParams params = card(dialog).getLayoutParams();
        // Portrait sizing is 80% of the short side wide and 50% of the long side high; for 320 by
        // 470 pixels that is 256 by 235.
        assertEquals((int) (shortSide * 0.8f), params.width);
        assertEquals((int) (longSide * 0.5f), params.height);

        // a 16:10 tablet in landscape: the square card stays inside the window
        RuntimeEnvironment.setQualifiers("w1280dp-h800dp-land");
        dialog = new PrivacyPolicyDialog(Robolectric.buildActivity(Activity.class).setup().get(), null);
        dialog.show();
        shadowOf(Looper.getMainLooper()).idle();
        RoundedCardView card = card(dialog);
        View root = (View) card.getParent();
        // In landscape the card is square and lies within its parent's height.
        assertEquals(card.getWidth(), card.getHeight());
        assertTrue(card.getTop() >= 0 && card.getBottom() <= root.getHeight());
    }
}
