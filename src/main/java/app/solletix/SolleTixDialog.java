/*
 * Shows a parental gate: a random single-digit addition question with four numeric answers.
 * showDialog turns tap fractions into a pixel origin, forwards result and dismiss callbacks to a
 * SolleTixListener, and shows the dialog. onCreate sizes the layout to the shorter screen side
 * (80% on tablets), binds views by id and fills the texts and question. A correct answer either
 * closes the dialog in gate mode or flips the stored lock preference and toasts the new state. A
 * wrong answer swaps the answers for a retry button. close reports false unless solved, logs
 * analytics and posts a close event.
 */
package app.solletix;

import android.animation.Animator;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.text.SpannableString;
import android.text.style.StyleSpan;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import analytics.Analytics;
import animations.AnimationHelper;
import common.StringUtils;
import core.AppEvent;
import core.BaseDialog;
import core.PlayerEvent;
import localization.LocalizedStrings;

import java.util.Random;

import utils.ButtonAnimator;
import utils.Logger;
import utils.PreferencesUtils;
import utils.ScreenUtils;
import utils.ToastHelper;
import utils.ViewUtils;
import views.RoundedCardView;

public class SolleTixDialog extends BaseDialog {

	private final String TAG = SolleTixDialog.class.getSimpleName();

	private static final int ACCENT_COLOR = Color.parseColor("#0fcaf7");

	private View rootView;

	// AnswerSelector
	private final int optionCount = 4;
	/**
	 * Index 0..3 of the button that shows the correct sum; set by generateQuestion.
	 */
	private int correctOption;
	private TextView answerButton0, answerButton1, answerButton2, answerButton3;
	private TextView questionText;
	private TextView titleText;
	private LinearLayout answersLayout;
	private TextView tryAgainText;
	private TextView wrongMessageText;
	private View retryButton;
	/**
	 * The shorter screen side, times 0.8 on tablets; set in onCreate before the layout is created.
	 */
	private int dialogSize;

	private RelativeLayout successLayout;
	private TextView messageText;
	private int[] origin;

	/**
	 * Stored lock state, read again by each updateTexts; a correct answer outside gate mode sets
	 * the preference to its opposite.
	 */
	private boolean lockActive;
	/**
	 * Set by a correct answer; while false, close reports false to the result listener. Retry
	 * clears it.
	 */
	private boolean solved;

	/**
	 * From isForGracePeriod; in gate mode a correct answer only closes the dialog and leaves the
	 * preference alone.
	 */
	private boolean isGooglePlayGate;
	private Handler handler;

	/**
	 * Wrong answers so far; sent with every analytics event and reset to 0 at the end of
	 * initViews.
	 */
	private int attemptCount;

	private ResultListener resultListener;

	private View contentView;

	private Random random = new Random();

	/**
	 * True as soon as the key has been stored with any value. hasSolleTixEnabled reads the
	 * value itself.
	 */
	public static boolean isSolleTixEnabled(Context context) {

		return PreferencesUtils.hasKey(context, "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN");

	}

	/**
	 * The stored value itself; updateTexts uses it to decide whether the dialog activates or
	 * deactivates the lock.
	 */
	public static boolean hasSolleTixEnabled(Context context) {

		return PreferencesUtils.getBoolean(context, "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN");

	}

	public static void setSolleTixEnabled(Context context, boolean userStatus) {
		PreferencesUtils.putBoolean(context, "PARENTAL_LOCK_ACTIVE_KEY_BOOLEAN", userStatus);
	}

	/**
	 * The tap fractions are multiplied by ScreenUtils.getScreenSize with true and false, e.g. 0.5
	 * and 0.25 on sizes 1080 and 1920 give the origin (540, 480).
	 */
	public static SolleTixDialog showDialog(Context context, boolean forGracePeriod, float tapXInPercentage, float tapYInPercentage, final SolleTixListener listener) {

		int x = (int) (ScreenUtils.getScreenSize(context, true) * tapXInPercentage);
		int y = (int) (ScreenUtils.getScreenSize(context, false) * tapYInPercentage);

		int[] origin = new int[]{x, y};

		final SolleTixDialog dialog = new SolleTixDialog(context, forGracePeriod, origin);

		dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
			@Override
			public void onDismiss(DialogInterface dialog) {
				listener.onDismissed();
			}
		});

		// Result callbacks go to the listener separately from dismissal, so it receives both.
		dialog.setResultListener(new ResultListener() {
			@Override
			public void onResult(boolean isSolved) {
				listener.onResult(isSolved);
			}
		});

		dialog.show();

		return dialog;
	}

	public interface SolleTixListener {
		void onDismissed();

		void onResult(boolean result);
	}

	public SolleTixDialog(Context context, boolean isForGracePeriod, int[] coordinates) {
		super(context, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		this.setCancelable(true);
		this.setCanceledOnTouchOutside(true);
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		this.origin = coordinates;
		this.isGooglePlayGate = isForGracePeriod;

	}

	/**
	 * Uses the same width rule as dialogSize. The contentView found here is the view that show
	 * animates in.
	 */
	private void resizeContent() {

		this.contentView = this.rootView.findViewById(SolleTixLayout.ROOT_LAYOUT_ID);

		if (!ScreenUtils.isTablet(this.getContext())) {
			contentView.getLayoutParams().width = Math.min(ScreenUtils.getScreenSize(this.getContext(), true), ScreenUtils.getScreenSize(this.getContext(), false));
		} else {
			contentView.getLayoutParams().width = (int) (Math.min(ScreenUtils.getScreenSize(this.getContext(), true), ScreenUtils.getScreenSize(this.getContext(), false)) * 0.8f);
		}
	}

	private void bindCloseButton() {
		rootView.findViewById(SolleTixLayout.CLOSE_BUTTON_ID).setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog closes only after the click animation ends.
				ButtonAnimator.animateClick(v, new Animator.AnimatorListener() {

					@Override
					public void onAnimationStart(Animator animator) {

					}

					@Override
					public void onAnimationRepeat(Animator animator) {

					}

					@Override
					public void onAnimationEnd(Animator animator) {
						SolleTixDialog.this.close();
					}

					@Override
					public void onAnimationCancel(Animator animator) {

					}
				});
			}
		});
	}

	private void bindRetryButton() {
		retryButton = rootView.findViewById(SolleTixLayout.RETRY_BUTTON_ID);
		retryButton.setSoundEffectsEnabled(false);
		retryButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				// A retry draws a new question and refreshes texts before the answers reappear.
				updateTexts();

				if (solved) {
					solved = false;
				}

				showAnswers();
			}
		});
		wrongMessageText = rootView.findViewById(SolleTixLayout.WRONG_MESSAGE_ID);
		tryAgainText = rootView.findViewById(SolleTixLayout.TRY_AGAIN_ID);
		successLayout = rootView.findViewById(SolleTixLayout.SUCCESS_LAYOUT_ID);
		successLayout.getLayoutParams().width = this.dialogSize;
		// Integer division comes first, e.g. 1080 / 4 = 270, and 270 * 1.85 = 499.5 becomes 499
		// px.
		successLayout.getLayoutParams().height = (int) (this.dialogSize / 4 * 1.85f);
	}

	private void bindMessageText() {
		messageText = rootView.findViewById(SolleTixLayout.MESSAGE_ID);
	}

	private void bindOptionButtons() {

		answersLayout = rootView.findViewById(SolleTixLayout.ANSWERS_LAYOUT_ID);

		questionText = rootView.findViewById(SolleTixLayout.QUESTION_ID);

		answerButton0 = rootView.findViewById(SolleTixLayout.ANSWER_BUTTON_0_ID);
		answerButton0.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each button plays its press animation before handing its fixed index to
				// onOptionClicked.
				AnimationHelper.animatePress(v, new AnimationHelper.PressListener() {
					@Override
					public void onAnimationDone() {
						onOptionClicked(0);
					}
				});
			}
		});

		answerButton1 = rootView.findViewById(SolleTixLayout.ANSWER_BUTTON_1_ID);
		answerButton1.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationHelper.animatePress(v, new AnimationHelper.PressListener() {
					@Override
					public void onAnimationDone() {
						onOptionClicked(1);
					}
				});
			}
		});

		answerButton2 = rootView.findViewById(SolleTixLayout.ANSWER_BUTTON_2_ID);
		answerButton2.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationHelper.animatePress(v, new AnimationHelper.PressListener() {
					@Override
					public void onAnimationDone() {
						onOptionClicked(2);
					}
				});
			}
		});

		answerButton3 = rootView.findViewById(SolleTixLayout.ANSWER_BUTTON_3_ID);
		answerButton3.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AnimationHelper.animatePress(v, new AnimationHelper.PressListener() {
					@Override
					public void onAnimationDone() {
						onOptionClicked(3);
					}
				});
			}
		});
	}

	private void bindTitleText() {
		titleText = rootView.findViewById(SolleTixLayout.TITLE_ID);
	}

	private void updateTexts() {

		try {

			lockActive = SolleTixDialog.hasSolleTixEnabled(getContext());

			// Gate mode takes priority over the lock state for both title and message.
			if (isGooglePlayGate) {
				titleText.setText(LocalizedStrings.getString(getContext(), "solleTixDialogTitleForGooglePlay"));

			} else {
				if (lockActive) {
					titleText.setText(LocalizedStrings.getString(getContext(), "solleTixDialogTitleDeActivate"));
				} else {
					titleText.setText(LocalizedStrings.getString(getContext(), "solleTixDialogTitleActivate"));
				}
			}

			if (isGooglePlayGate) {
				messageText.setText(LocalizedStrings.getString(getContext(), "solleTixDialogMessageGooglePlayGateNew"));
			} else if (lockActive) {
				messageText.setText(LocalizedStrings.getString(getContext(), "solleTixDialogMessageSolleTixDeactivationNew"));
			} else {
				messageText.setText(LocalizedStrings.getString(getContext(), "solleTixDialogMessageSolleTixActivationNew"));
			}


		} catch (Exception e) {
			Logger.d(TAG, "Error when trying to prepareDialog: " + e.getMessage());
		}


		// Outside the try, so a new question is produced even when a text lookup throws.
		this.generateQuestion();
	}

	private void showAnswers() {
		this.retryButton.setVisibility(View.INVISIBLE);
		this.answersLayout.setVisibility(View.VISIBLE);

	}

	private void onWrongAnswer() {

		// Incremented before logging, so the first wrong answer is logged with count 1.
		this.attemptCount++;

		// event
		Analytics.getInstance(this.getContext())
				.logEvent(this.getContext(),
						null,
						null,
						Analytics.ACTION_EVENT,
						"Parental Lock",
						"Incorrect Password",
						null,
						this.attemptCount);

		String tryAgain = LocalizedStrings.getString(this.getContext(), "solleTixDialogWrongSelectionTryAgain");
		String errorMessage = LocalizedStrings.getString(this.getContext(), "solleTixDialogWrongSelection");

		SpannableString errorText = new SpannableString(errorMessage);

		SpannableString tryAgainSpan = new SpannableString(tryAgain);
		tryAgainSpan.setSpan(new StyleSpan(Typeface.BOLD), 0, tryAgainSpan.length(), 0);

		wrongMessageText.setText(errorText);

		tryAgainText.setText(tryAgainSpan);
		// The same question stays up; only the retry button, via updateTexts, brings a new one.
		retryButton.setVisibility(View.VISIBLE);
		answersLayout.setVisibility(View.INVISIBLE);
	}

	/**
	 * The argument is the lock state before the toggle: true means the lock was active and has now
	 * been turned off, so the deactivated toast is shown.
	 */
	private void showLockResult(boolean lockActivationStatus) {

		// solved is already true here, so close does not report false.
		this.close();

		if (lockActivationStatus) {

			ToastHelper.getInstance(this.getContext()).show(LocalizedStrings.getString(this.getContext(), "solleTixDialogLockDeactivatedTitle"), Toast.LENGTH_LONG);
		} else {

			ToastHelper.getInstance(this.getContext()).show(LocalizedStrings.getString(this.getContext(), "solleTixDialogLockActivatedTitle"), Toast.LENGTH_LONG);
		}

		retryButton.setVisibility(View.VISIBLE);
		successLayout.setVisibility(View.INVISIBLE);
	}

	private void onOptionClicked(int selectedOption) {

		try {

			// Compared by button index, not by the number shown.
			if (selectedOption == correctOption) {
				solved = true;

				if (isGooglePlayGate) {
					close();
				} else {
					if (lockActive) {
						// The preference is set to the opposite of the state read when the texts
						// were last updated.
						SolleTixDialog.setSolleTixEnabled(
								this.getContext(),
								false);

					} else {
						SolleTixDialog.setSolleTixEnabled(
								this.getContext(),
								true);
					}

					// The result and the analytics event follow only after the dialog has been
					// closed.
					this.showLockResult(this.lockActive);

					if (this.resultListener != null) {
						this.resultListener.onResult(true);
						// event
						Analytics.getInstance(this.getContext())
								.logEvent(this.getContext(),
										null,
										null,
										Analytics.ACTION_EVENT,
										"Parental Lock",
										"Correct Password",
										null,
										this.attemptCount);
					}

				}

				// Outside gate mode the result is reported above, once.
				if (this.isGooglePlayGate && this.resultListener != null) {
					this.resultListener.onResult(true);
					// Counted before logging, so the logged number includes this correct attempt.
					this.attemptCount++;
					// event
					Analytics.getInstance(this.getContext())
							.logEvent(this.getContext(),
									null,
									null,
									Analytics.ACTION_EVENT,
									"Parental Lock",
									"Correct Password",
									null,
									this.attemptCount);

				}


			} else {

				// Any other index counts as a wrong answer.
				onWrongAnswer();

			}

		} catch (Exception e) {
			Logger.d(TAG, "Error when trying to handle lock icon click: " + e.getMessage());
		}

	}

	/**
	 * a and b lie in 0..8, so the sum lies in 0..16. The other three slots each draw from 0..18
	 * until the value is neither the sum nor already taken; usedOptions has room for 0..18. E.g.
	 * a=3, b=5, correctOption=2 puts 8 in slot 2, and the other slots might get 12, 0 and 17.
	 */
	private void generateQuestion() {

		int maxValue = 9;

		int options[] = new int[optionCount];
		int usedOptions[] = new int[20];

		int a = this.random.nextInt(maxValue);
		int b = this.random.nextInt(maxValue);

		correctOption = this.random.nextInt(optionCount);

		options[correctOption] = a + b;

		for (int i = 0; i < optionCount; i++) {

			if (i == correctOption) continue;

			while (true) {

				options[i] = this.random.nextInt(19);

				if (usedOptions[options[i]] != 0 || options[i] == options[correctOption]) continue;

				usedOptions[options[i]] = 1;

				break;
			}
		}

		questionText.setText(a + " + " + b + " = ?");

		for (int i = 0; i < optionCount; i++) {

			switch (i) {
				case 0:
					answerButton0.setText(options[0] + "");
					break;
				case 1:
					answerButton1.setText(options[1] + "");
					break;
				case 2:
					answerButton2.setText(options[2] + "");
					break;
				case 3:
					answerButton3.setText(options[3] + "");
					break;
			}
		}
	}

	private void initViews() {

		// close later clears this handler's pending callbacks and messages.
		this.handler = new Handler();

		this.initCard();

		bindTitleText();
		resizeContent();
		bindCloseButton();
		bindOptionButtons();
		bindMessageText();
		bindRetryButton();
		updateTexts();

		// Reset after the initial texts and question are in place.
		this.attemptCount = 0;
	}

	private void initCard() {
		final RoundedCardView mainCard = this.rootView.findViewById(SolleTixLayout.CARD_ID);

		mainCard.setRadius(ViewUtils.dpToPx(this.getContext(), 4));

		mainCard.setCardBackgroundColor(ACCENT_COLOR);
	}

	public interface ResultListener {
		void onResult(boolean isSolved);
	}

	public void setResultListener(ResultListener resultListener) {
		this.resultListener = resultListener;
	}


	@Override
	public void closeDialog() {
		try {
			// Posted on the default EventBus for other components to react to; a failure is only
			// logged, and super.closeDialog still runs.
			PlayerEvent event = new PlayerEvent(AppEvent.EventType.PARENTAL_DIALOG_CLOSE, StringUtils.WIDGET_TYPE_INTERSTITIAL);

			org.greenrobot.eventbus.EventBus.getDefault().post(event);

		} catch (Exception e) {
			Logger.d(this.TAG, "Error when trying to send parental dialog close message: " + e.getMessage());
		}

		super.closeDialog();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		this.dialogSize = Math.min(ScreenUtils.getScreenSize(this.getContext(), true), ScreenUtils.getScreenSize(this.getContext(), false));

		// E.g. a shorter side of 1600 on a tablet gives a dialogSize of 1280.
		if (ScreenUtils.isTablet(getContext())) {

			this.dialogSize = (int) (this.dialogSize * 0.8f);

		}

		// The layout is built at dialogSize, and initViews then finds its views by id in rootView.
		this.rootView = SolleTixLayout.create(this.getContext(), this.dialogSize);
		this.setContentView(this.rootView);
		this.initViews();
	}

	@Override
	protected void onStart() {

		super.onStart();

	}

	@Override
	public void show() {
		super.showWindow();
		// Logged with the current attemptCount each time the dialog is shown.
		Analytics.getInstance(this.getContext())
				.logEvent(this.getContext(),
						null,
						null,
						Analytics.ACTION_EVENT,
						"Parental Lock",
						"Dialog Show",
						null,
						this.attemptCount);

		this.contentView.setVisibility(View.VISIBLE);

		ViewUtils.onLayoutReady(this.contentView, new ViewUtils.LayoutReadyListener() {

			@Override
			public void onReady() {

				// Without an origin the content just appears; otherwise it grows out of the origin
				// point after layout.
				if (SolleTixDialog.this.origin != null) {
					AnimationHelper.animateOpen(SolleTixDialog.this.contentView, SolleTixDialog.this.origin, new Animator.AnimatorListener() {

						@Override
						public void onAnimationStart(Animator animator) {
							contentView.setVisibility(View.VISIBLE);
						}

						@Override
						public void onAnimationRepeat(Animator animator) {

						}

						@Override
						public void onAnimationEnd(Animator animator) {

						}

						@Override
						public void onAnimationCancel(Animator animator) {

						}
					});
				} else {
					contentView.setVisibility(View.VISIBLE);
				}
			}
		});
	}

	/**
	 * Reached from the close button and after a correct answer. It clears pending handler work,
	 * reports false if not solved, logs a dismiss event with the attempt count, then closes
	 * through closeDialog.
	 */
	public void close() {

		// stop handler
		handler.removeCallbacksAndMessages(null);

		if (this.resultListener != null && !this.solved) {
			// close reports false to the result listener unless the question was answered right.
			this.resultListener.onResult(false);
		}

		// event
		Analytics.getInstance(this.dialogContext)
				.logEvent(this.dialogContext,
						null,
						null,
						Analytics.ACTION_EVENT,
						"Parental Lock",
						"Dialog Dismiss",
						null,
						this.attemptCount);

		this.closeDialog();

	}
}
