/*
 * Exercises SolleTixDialog, an addition quiz, through the view ids in SolleTixLayout. open shows
 * it on a fresh activity with a listener recording results and dismissals, and both open and click
 * advance the main looper one second so posted work finishes. rightSlot reads the question, parses
 * its operands and finds the one button showing their sum. Closing is checked three ways: the
 * dialog hidden, onDismissed counted and PARENTAL_DIALOG_CLOSE counted by CloseEvents on the
 * default EventBus.
 */
package app.solletix;

import static app.solletix.SolleTixLayout.*;
import static org.junit.Assert.*;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.TextView;

import java.util.*;
import java.util.concurrent.TimeUnit;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import core.AppEvent;

@RunWith(RobolectricTestRunner.class)
public class SolleTixDialogTest {

    /**
     * Answer button ids in slot order, so slot index 0 to 3 maps to a button.
     */
    private static final int[] ANSWERS = {ANSWER_BUTTON_0_ID, ANSWER_BUTTON_1_ID, ANSWER_BUTTON_2_ID, ANSWER_BUTTON_3_ID};

    /**
     * Counts only PARENTAL_DIALOG_CLOSE; registered in setUp and unregistered in tearDown.
     */
    public static class CloseEvents {
        int count;

        @Subscribe
        public void onEvent(AppEvent event) {
            if (event.getEventType() == AppEvent.EventType.PARENTAL_DIALOG_CLOSE) {
                count++;
            }
        }
    }

    /**
     * Passed to the static lock checks and used to resolve expected strings.
     */
    private final Context app = RuntimeEnvironment.getApplication();
    private final CloseEvents closes = new CloseEvents();
    /**
     * Every onResult value, in order.
     */
    private final List<Boolean> results = new ArrayList<Boolean>();
    private int dismissals;
    private SolleTixDialog dialog;

    @Before
    public void setUp() {
        EventBus.getDefault().register(closes);
    }

    @After
    public void tearDown() {
        EventBus.getDefault().unregister(closes);
    }

    @Test
    public void rightAnswerTurnsTheLockOnThenOff() {
        open(false);
        // The last answer button's right edge lies within the card.
        assertTrue(right(ANSWER_BUTTON_3_ID) <= right(CARD_ID));
        assertText(R.string.solleTixDialogTitleActivate, TITLE_ID);
        assertText(R.string.solleTixDialogMessageSolleTixActivationNew, MESSAGE_ID);
        // With the lock off, a right answer turns it on, toasts the activated title, reports true
        // and closes.
        click(ANSWERS[rightSlot()]);
        assertTrue(SolleTixDialog.hasSolleTixEnabled(app));
        assertEquals(app.getString(R.string.solleTixDialogLockActivatedTitle), ShadowToast.getTextOfLatestToast());
        assertEquals(Arrays.asList(true), results);
        assertClosed(1);

        // A second dialog reads the lock as on and offers deactivation; a right answer turns it
        // off.
        open(false);
        assertText(R.string.solleTixDialogTitleDeActivate, TITLE_ID);
        click(ANSWERS[rightSlot()]);
        assertFalse(SolleTixDialog.hasSolleTixEnabled(app));
        assertEquals(app.getString(R.string.solleTixDialogLockDeactivatedTitle), ShadowToast.getTextOfLatestToast());
        assertClosed(2);
    }

    /** Each retry asks a new question: the sum on exactly one button, and in time in every slot. */
    @Test
    public void wrongAnswerOffersRetryWithANewQuestion() {
        open(false);
        Set<Integer> rightSlots = new HashSet<Integer>();
        // Over 100 rounds every slot must hold the sum at least once; (right + 1) % 4 picks a
        // wrong slot, so right 3 picks 0.
        for (int n = 0; n < 100; n++) {
            int right = rightSlot();
            rightSlots.add(right);
            click(ANSWERS[(right + 1) % 4]);
            assertText(R.string.solleTixDialogWrongSelection, WRONG_MESSAGE_ID);
            // After a wrong answer the answers hide and the retry button shows; retry reverses
            // that.
            assertAnswersShown(false);
            click(RETRY_BUTTON_ID);
            assertAnswersShown(true);
        }
        assertEquals(4, rightSlots.size());
        assertTrue(dialog.isShowing());
        assertTrue(results.isEmpty());
        // Any number of wrong answers leaves the dialog open, reports nothing and keeps the lock
        // off.
        assertFalse(SolleTixDialog.isSolleTixEnabled(app));
    }

    @Test
    public void gateModeRightAnswerOnlyCloses() {
        // Gate mode has its own title; a right answer reports true but leaves the lock off and
        // shows no toast.
        open(true);
        assertText(R.string.solleTixDialogTitleForGooglePlay, TITLE_ID);
        click(ANSWERS[rightSlot()]);
        assertEquals(Arrays.asList(true), results);
        assertFalse(SolleTixDialog.isSolleTixEnabled(app));
        assertNull(ShadowToast.getTextOfLatestToast());
        assertClosed(1);
    }

    @Test
    public void closeButtonClosesWithoutAResult() {
        open(false);
        click(CLOSE_BUTTON_ID);
        // Only a true result is ruled out; whether false is reported is left open.
        assertFalse(results.contains(true));
        assertFalse(SolleTixDialog.isSolleTixEnabled(app));
        assertClosed(1);
    }

    private void open(boolean gate) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        dialog = SolleTixDialog.showDialog(activity, gate, 0.5f, 0.5f, new SolleTixDialog.SolleTixListener() {
            @Override
            public void onDismissed() {
                dismissals++;
            }

            @Override
            public void onResult(boolean result) {
                results.add(result);
            }
        });
        // One second of looper time lets posted and delayed work from showing run before
        // asserting.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private void click(int id) {
        view(id).performClick();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    private String text(int id) {
        return ((TextView) view(id)).getText().toString();
    }

    private View view(int id) {
        return dialog.getWindow().findViewById(id);
    }

    /** The view's right edge on the screen. */
    private int right(int id) {
        int[] location = new int[2];
        view(id).getLocationOnScreen(location);
        // Left edge on screen plus width.
        return location[0] + view(id).getWidth();
    }

    private void assertText(int stringId, int viewId) {
        assertEquals(app.getString(stringId), text(viewId));
    }

    private void assertAnswersShown(boolean shown) {
        assertEquals(shown, view(ANSWERS_LAYOUT_ID).getVisibility() == View.VISIBLE);
        assertEquals(!shown, view(RETRY_BUTTON_ID).getVisibility() == View.VISIBLE);
    }

    /** The slot showing the sum; fails unless exactly one does and all four differ. */
    private int rightSlot() {
        // Operands sit at words 0 and 2; if they are 7 and 5, sum is "12".
        String[] question = text(QUESTION_ID).split(" ");
        String sum = String.valueOf(Integer.parseInt(question[0]) + Integer.parseInt(question[2]));
        Set<String> options = new HashSet<String>();
        int right = -1;
        for (int i = 0; i < 4; i++) {
            String option = text(ANSWERS[i]);
            // Set.add returns false on a repeat, so duplicate labels fail.
            assertTrue(options.add(option));
            if (option.equals(sum)) {
                // A second match would find right already set and fail here.
                assertEquals(-1, right);
                right = i;
            }
        }
        assertTrue(right >= 0);
        return right;
    }

    /**
     * Counts build up across opens within one test, so the expected number is 1 after the first
     * close and 2 after the second.
     */
    private void assertClosed(int closeCount) {
        assertFalse(dialog.isShowing());
        assertEquals(closeCount, dismissals);
        assertEquals(closeCount, closes.count);
    }
}
