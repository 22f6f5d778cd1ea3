/*
 * Builds the parental gate's view tree in code and gives its views the fixed ids declared here, so
 * the dialog and callers find them with findViewById. A full-size FrameLayout centres a column of
 * the requested width that holds a rounded card. Inside the card's padded content are a header
 * with title and close button, the message and question texts, and a panel in which the answers
 * row and the retry area overlap. No text is set here; every TextView starts empty.
 */
package app.solletix;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import drawables.CloseButtonDrawable;
import utils.ViewUtils;
import views.RoundedCardView;

/**
 * Builds the parental gate's views in code: a card with the title and close button, the message,
 * the question, and a panel that holds the four answers and, over them, the retry area that shows
 * after a wrong answer.
 */
public final class SolleTixLayout {

    /**
     * findViewById returns the first view with an id, so each id must stay unique in this tree;
     * they run from 1001 to 1015.
     */
    public static final int ROOT_LAYOUT_ID = 1001;
    public static final int CARD_ID = 1002;
    public static final int TITLE_ID = 1003;
    public static final int CLOSE_BUTTON_ID = 1004;
    public static final int MESSAGE_ID = 1005;
    public static final int QUESTION_ID = 1006;
    public static final int SUCCESS_LAYOUT_ID = 1007;
    public static final int ANSWERS_LAYOUT_ID = 1008;
    public static final int ANSWER_BUTTON_0_ID = 1009;
    public static final int ANSWER_BUTTON_1_ID = 1010;
    public static final int ANSWER_BUTTON_2_ID = 1011;
    public static final int ANSWER_BUTTON_3_ID = 1012;
    public static final int RETRY_BUTTON_ID = 1013;
    public static final int WRONG_MESSAGE_ID = 1014;
    public static final int TRY_AGAIN_ID = 1015;

    private static final int ANSWER_TEXT_COLOR = Color.parseColor("#0b4f8a");

    private SolleTixLayout() {
    }

    /** The views for a dialog whose content is size pixels wide. */
    public static View create(Context context, int size) {
        // The 12dp padding is reused for the content padding, the answers' vertical padding and,
        // halved, the answers' side margins.
        int padding = ViewUtils.dpToPx(context, 12);

        FrameLayout screen = new FrameLayout(context);

        LinearLayout root = new LinearLayout(context);
        root.setId(ROOT_LAYOUT_ID);
        root.setOrientation(LinearLayout.VERTICAL);
        // Only the column is given the requested width; the outer FrameLayout fills whatever
        // window holds it, and the column is centred in it.
        screen.addView(root, new FrameLayout.LayoutParams(size, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));

        RoundedCardView card = new RoundedCardView(context);
        card.setId(CARD_ID);
        root.addView(card, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(padding, padding, padding, padding);
        card.addView(content);

        RelativeLayout header = new RelativeLayout(context);
        content.addView(header);
        // The close button is a fixed 32dp square pinned right, and the title is laid out left of
        // it, so a long title wraps instead of running under the button.
        int closeSize = ViewUtils.dpToPx(context, 32);
        ImageView close = new ImageView(context);
        close.setId(CLOSE_BUTTON_ID);
        close.setImageDrawable(new CloseButtonDrawable(context, Color.parseColor("#e0483e")));
        RelativeLayout.LayoutParams closeParams = new RelativeLayout.LayoutParams(closeSize, closeSize);
        closeParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        header.addView(close, closeParams);
        TextView title = text(context, TITLE_ID, 22, Color.WHITE);
        RelativeLayout.LayoutParams titleParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        titleParams.addRule(RelativeLayout.LEFT_OF, CLOSE_BUTTON_ID);
        header.addView(title, titleParams);

        content.addView(text(context, MESSAGE_ID, 16, Color.WHITE));
        content.addView(text(context, QUESTION_ID, 28, Color.WHITE));

        RelativeLayout panel = new RelativeLayout(context);
        panel.setId(SUCCESS_LAYOUT_ID);
        LinearLayout.LayoutParams panelParams = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // SolleTixDialog sizes the panel to the card's whole width, so it reaches past the padding.
        panelParams.setMargins(-padding, 0, -padding, 0);
        content.addView(panel, panelParams);

        LinearLayout answers = new LinearLayout(context);
        answers.setId(ANSWERS_LAYOUT_ID);
        int[] answerIds = {ANSWER_BUTTON_0_ID, ANSWER_BUTTON_1_ID, ANSWER_BUTTON_2_ID, ANSWER_BUTTON_3_ID};
        // Each answer has zero width and weight 1, so the four split the row equally. A
        // half-padding margin on each side makes the gap between neighbours one full padding, e.g.
        // 6dp + 6dp = 12dp.
        for (int answerId : answerIds) {
            TextView answer = text(context, answerId, 24, ANSWER_TEXT_COLOR);
            GradientDrawable background = new GradientDrawable();
            background.setColor(Color.WHITE);
            background.setCornerRadius(ViewUtils.dpToPx(context, 8));
            answer.setBackground(background);
            answer.setPadding(0, padding, 0, padding);
            LinearLayout.LayoutParams answerParams = new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f);
            answerParams.setMargins(padding / 2, 0, padding / 2, 0);
            answers.addView(answer, answerParams);
        }
        // The answers row and the retry area are both added full width and centred in the same
        // panel, so they sit on top of each other.
        panel.addView(answers, centered());

        LinearLayout retry = new LinearLayout(context);
        retry.setId(RETRY_BUTTON_ID);
        retry.setOrientation(LinearLayout.VERTICAL);
        // INVISIBLE rather than GONE keeps the retry area in the panel's measurement, so the panel
        // is already tall enough for it when it is shown.
        retry.setVisibility(View.INVISIBLE);
        retry.addView(text(context, WRONG_MESSAGE_ID, 18, Color.WHITE));
        retry.addView(text(context, TRY_AGAIN_ID, 22, Color.parseColor("#fff27a")));
        panel.addView(retry, centered());

        // The caller gets the outer FrameLayout, not the root column.
        return screen;
    }

    private static RelativeLayout.LayoutParams centered() {
        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.CENTER_IN_PARENT);
        return params;
    }

    /**
     * Sizes are in sp, so the text follows the user's font scale; all gate texts are centred.
     */
    private static TextView text(Context context, int id, int sizeSp, int color) {
        TextView text = new TextView(context);
        text.setId(id);
        text.setTextSize(TypedValue.COMPLEX_UNIT_SP, sizeSp);
        text.setTextColor(color);
        text.setGravity(Gravity.CENTER);
        return text;
    }
}
