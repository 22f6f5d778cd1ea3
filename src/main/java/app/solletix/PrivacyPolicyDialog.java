/*
 * Shows a fixed web page inside a white rounded card, centred on a dimmed translucent window, with
 * a close button in the card's top-right corner. The constructor sets up the window. onCreate
 * builds the view tree through initViews and installs the root as content. show keeps the card
 * hidden until it has been laid out, then grows it out of the stored origin point, and dismiss
 * shrinks it back there before the dialog really closes. Plain http requests and links are
 * blocked, and other links are handed to external apps through intents.
 */
package app.solletix;

import android.animation.Animator;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import animations.AnimationHelper;
import containers.WebContainerLayout;
import core.BaseDialog;
import drawables.CloseButtonDrawable;
import utils.DeviceUtils;
import utils.ScreenUtils;
import utils.ViewUtils;
import views.RoundedCardView;
import webplayer.SdkWebView;

public class PrivacyPolicyDialog extends BaseDialog {
    private RelativeLayout root;
    private WebContainerLayout webContainer;
    private RoundedCardView card;
    private final String tag = PrivacyPolicyDialog.class.getSimpleName();

    /**
     * Screen point that the open and close animations start from and return to; null makes show
     * and dismiss skip both animations.
     */
    private int[] origin;

    public PrivacyPolicyDialog(Context context, int[] coordinates) {

        // The translucent theme keeps the screen behind visible, so the dim settings below can
        // darken it.
        super(context, android.R.style.Theme_Translucent);
        this.setCancelable(true);
        this.setCanceledOnTouchOutside(true);
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);

        if (getWindow() != null) {
            WindowManager.LayoutParams layoutParams = this.getWindow().getAttributes();

            if (layoutParams != null) {
                // dimAmount only takes effect together with FLAG_DIM_BEHIND, which is added right
                // after.
                layoutParams.dimAmount = 0.7f;
                this.getWindow().setAttributes(layoutParams);
            }
            this.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        }

        // Stored as given and read later by show and dismiss.
        this.origin = coordinates;
    }


    /**
     * Needs root to exist. The card wraps its content and is centred with 10dp margins. The web
     * container fills the card and later receives both the web view and the close button.
     * updateSize later replaces the card's wrap sizes.
     */
    private void createCard() {
        this.card = new RoundedCardView(getContext());
        this.card.setCardBackgroundColor(Color.WHITE);
        this.card.setRadius(ViewUtils.dpToPx(getContext(), 4));
        int padding = ViewUtils.dpToPx(getContext(), 10);

        this.card.setPadding(padding, padding, padding, padding);

        RelativeLayout.LayoutParams relativeLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        relativeLayoutParams.setMargins(padding, padding, padding, padding);
        relativeLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
        this.root.addView(this.card, relativeLayoutParams);

        this.webContainer = new WebContainerLayout(this.getContext());

        FrameLayout.LayoutParams frameLayoutParams = new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT);

        this.card.addView(webContainer, frameLayoutParams);
    }

    private void createCloseButton() {


        Point size = DeviceUtils.getDisplaySize(this.getContext());

        // The button edge is 5.8% of the shorter display side, e.g. 1080 x 1920 gives (int) (1080
        // * 0.058) = 62 px.
        int minDimension = Math.min(size.x, size.y);


        final int closeButtonEdge = (int) (minDimension * 0.058);
        CloseButtonDrawable closeButtonDrawable = new CloseButtonDrawable(this.getContext(), Color.parseColor("#04a0e1"));


        final ImageView closeButton = new ImageView(this.getContext());
        closeButton.setScaleType(ImageView.ScaleType.FIT_XY);

        closeButton.setImageDrawable(closeButtonDrawable);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The 100 ms click animation runs first, and its end calls the overridden dismiss,
                // which then plays the close animation.
                AnimationHelper.animateClick(v, 100, new AnimationHelper.ClickAnimationListener() {
                    @Override
                    public void onEnd() {
                        dismiss();
                    }

                    @Override
                    public void onStart() {
                    }
                });
            }
        });


        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(closeButtonEdge, closeButtonEdge);
        layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);


        // Pins the button to the container's right edge with 5dp of space on the top and right.
        layoutParams.setMargins(0, ViewUtils.dpToPx(this.getContext(), 5), ViewUtils.dpToPx(this.getContext(), 5), 0);

        this.webContainer.addView(closeButton, layoutParams);


        // Larger transparent touch area that forwards clicks to the close button
        RelativeLayout closeButtonLayout = new RelativeLayout(this.getContext());


        closeButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                closeButton.performClick();
            }
        });

        closeButtonLayout.setBackgroundColor(Color.TRANSPARENT);

        // The 55dp square sits at the card's right, so a tap near the small button still closes
        // the dialog. It is added to the card after the web container.
        FrameLayout.LayoutParams touchAreaParams = new FrameLayout.LayoutParams(ViewUtils.dpToPx(this.getContext(), 55), ViewUtils.dpToPx(this.getContext(), 55));
        touchAreaParams.gravity = Gravity.RIGHT;

        this.card.addView(closeButtonLayout, touchAreaParams);
    }


    /**
     * Order matters: the card needs root, the web view and close button need the card's
     * webContainer, and updateSize reads the card's layout params.
     */
    private void initViews() {
        this.createRoot();
        this.createCard();
        this.createWebView();
        this.createCloseButton();
        this.updateSize();
    }

    private void createRoot() {
        this.root = new RelativeLayout(this.getContext());
    }

    private void createWebView() {
        WebView webView = new SdkWebView(this.getContext());

        // A wide viewport with overview mode makes the page start zoomed out to the view's width,
        // and zoom is turned off.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        webView.getSettings().setSupportZoom(false);

        // Mixed-content mode only exists from Lollipop on, hence the version check.
        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        webView.setWebViewClient(new WebViewClient() {


            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {


                // Plain http requests are answered with an empty response
                if (url.startsWith("http://")) {
                    return new WebResourceResponse(null, null, null);
                } else {
                    return super.shouldInterceptRequest(view, url);
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                // Returning true for http links cancels the navigation without opening anything.
                if (url.startsWith("http://")) {
                    return true;
                }

                Intent intent;

                // mailto links go to SENDTO so a mail app composes the message; every other scheme
                // goes to VIEW.
                if (url.startsWith("mailto:")) {
                    intent = new Intent(Intent.ACTION_SENDTO, Uri.parse(url));
                } else {
                    intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                }

                // NEW_TASK lets startActivity work when the dialog's context is not an Activity.
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                try {
                    getContext().startActivity(intent);
                } catch (ActivityNotFoundException e) {
                    // No app handles the link, so it is not opened.
                }

                // Always true, so the WebView itself never navigates away from the policy page.
                return true;

            }


        });

        webView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false leaves touches to the WebView, so scrolling still works.
                return false;
            }
        });

        webView.setLongClickable(true);


        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                // Returning true consumes the long press, so the WebView's own long-press handling
                // does not run.
                return true;
            }
        });
        webView.setVerticalScrollBarEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setScrollbarFadingEnabled(true);

        String url = "https://policy-host.example/v3policy/";

        // Loading starts before the view is attached, and the page fills in once the view is
        // shown.
        webView.loadUrl(url);

        if (Build.VERSION.SDK_INT  >= Build.VERSION_CODES.LOLLIPOP) {
            webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        }

        // Width follows the container, and height wraps the page's content height.
        webContainer.addView(webView, new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT));
    }

    /**
     * Portrait: the width is 80% of the shorter side and the height 50% of the longer, e.g. 1080 x
     * 1920 gives 864 x 960. Landscape phone: the width is 80% of the longer side and the height
     * wraps content. Landscape tablet: a square at 70% of the longer side, taken as at most 4/3 of
     * the shorter so that the square fits in height, e.g. 2048 x 1536 gives 1433 x 1433 and 2560 x
     * 1600 gives 1493 x 1493.
     */
    private void updateSize() {

        int dstWidth;
        int dstHeight;

        // The card must already be in root (createCard) for these params to exist and be
        // RelativeLayout params.
        RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) this.card.getLayoutParams();

        if (getContext().getResources().getConfiguration().orientation == Configuration.ORIENTATION_PORTRAIT) {
            dstWidth = (int) (Math.min(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false)) * 0.8f);
            dstHeight = (int) (Math.max(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false)) * 0.5f);
        } else {
            if (!ScreenUtils.isTablet(getContext())) {
                dstHeight = RelativeLayout.LayoutParams.WRAP_CONTENT;
                dstWidth = (int) (Math.max(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false)) * 0.8f);
            } else {
                int longSide = Math.max(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false));
                int shortSide = Math.min(ScreenUtils.getScreenSize(getContext(), true), ScreenUtils.getScreenSize(getContext(), false));
                dstWidth = dstHeight = (int) (Math.min(longSide, shortSide * 4f / 3f) * 0.7f);
            }
        }

        // The object changed here is the card's own params instance, so the new sizes apply at its
        // next layout.
        layoutParams.width = dstWidth;
        layoutParams.height = dstHeight;
    }

    @Override
    public void dismiss() {

        if (this.origin != null) {

            // The card shrinks back toward origin, and the real dismiss waits for the animation's
            // end.
            AnimationHelper.animateClose(this.card, this.origin, new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animator) {

                }

                @Override
                public void onAnimationEnd(Animator animator) {
                    // Qualified super skips this override, so the close animation is not started
                    // again.
                    PrivacyPolicyDialog.super.dismiss();
                }

                @Override
                public void onAnimationCancel(Animator animator) {

                }

                @Override
                public void onAnimationRepeat(Animator animator) {

                }
            });
        } else {
            super.dismiss();
        }

    }

    @Override
    protected void onOrientationChanged(boolean isOrientationChanged) {
        super.onOrientationChanged(isOrientationChanged);
        // Orientation decides between the portrait and landscape rules, so the card is resized on
        // every rotation.
        this.updateSize();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // root only exists after initViews, so views must be built before setContentView.
        this.initViews();
        setContentView(this.root);
    }

    @Override
    public void show() {
        super.showWindow();
        // The card stays invisible until the open animation starts, so it does not flash at full
        // size first.
        this.card.setVisibility(View.INVISIBLE);

        // animateOpen runs only after layout, when the card has a measured size to animate.
        ViewUtils.onLayoutReady(this.card, new ViewUtils.LayoutReadyListener() {
            @Override
            public void onReady() {


                if (origin != null) {

                    AnimationHelper.animateOpen(card, origin, new Animator.AnimatorListener() {
                        @Override
                        public void onAnimationStart(Animator animator) {
                            card.setVisibility(View.VISIBLE);
                        }

                        @Override
                        public void onAnimationEnd(Animator animator) {

                        }

                        @Override
                        public void onAnimationCancel(Animator animator) {

                        }

                        @Override
                        public void onAnimationRepeat(Animator animator) {

                        }
                    });

                } else {
                    card.setVisibility(View.VISIBLE);
                }
            }
        });

    }
}
