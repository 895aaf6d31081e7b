/*
 * Shows a list of Page objects as a paged dialog whose pages are children of one ViewAnimator.
 * Navigation goes through showPage, which rebinds a page's texts and button listeners on each
 * visit before switching the displayed child; Next and Previous first install the matching slide
 * animations. The last page turns Next into Close, and dismissal cancels the animations, detaches
 * views and listeners, and clears the page list.
 */
package ch.talnofen.ppam.androidautomagic;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;
import android.widget.ViewAnimator;

import ch.talnofen.ppam.androidautomagic.util.HtmlCompat;
import ch.talnofen.ppam.androidautomagiclib.util.ListTagHandler;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SwitchDialog extends Dialog {

    private static final Logger LOG = Logger.getLogger(SwitchDialog.class.getName());

    /**
     * The same list object the caller passed in; disposal clears it, so the caller's list is
     * emptied too.
     */
    private ArrayList<Page> pages;
    private ViewAnimator viewAnimator;
    private TranslateAnimation nextInAnimation;
    private TranslateAnimation nextOutAnimation;
    private TranslateAnimation previousInAnimation;
    private TranslateAnimation previousOutAnimation;
    /**
     * Set by animationListener while an animation that carries it runs; showPage ignores requests
     * during that time.
     */
    private boolean animating;

    public SwitchDialog(Context context, ArrayList<Page> pages) {
        // The theme has to be computed inside the super call, hence the static helper.
        super(context, getDialogTheme(context));

        // Window features must be requested before setContentView below; SplashScreenHelper later
        // sets the left icon through this feature.
        requestWindowFeature(Window.FEATURE_LEFT_ICON);
        setTitle(" ");

        // In the forward pair, the new page enters from one own width to the right while the old
        // page leaves to the left; the previous pair mirrors this, and each lasts 500 ms.
        nextInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        nextInAnimation.setDuration(500);
        nextOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, -1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        nextOutAnimation.setDuration(500);
        previousInAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, -1.0f, Animation.RELATIVE_TO_SELF, 0.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        previousInAnimation.setDuration(500);
        previousOutAnimation = new TranslateAnimation(Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 1.0f,
                Animation.RELATIVE_TO_SELF, 0.0f, Animation.RELATIVE_TO_SELF, 0.0f);
        previousOutAnimation.setDuration(500);

        Animation.AnimationListener animationListener = new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                animating = false;
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        };
        nextInAnimation.setAnimationListener(animationListener);

        this.pages = pages;

        setContentView(R.layout.switch_dialog);

        viewAnimator = (ViewAnimator) findViewById(R.id.view_animator);

        // Children are added in list order, so a page's animator index equals its position in
        // pages, which showPage and the clamping rely on.
        for (Page page : pages) {
            viewAnimator.addView(page.view);
        }

        // No in or out animation is set yet, so the first page appears without sliding; an empty
        // list makes pages.get(0) throw.
        showPage(0);
    }

    /**
     * API 21 and later use the Material dialog theme matching the app's light or dark setting;
     * older releases use the classic Theme_Dialog.
     */
    private static int getDialogTheme(Context context) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            if (AutomagicApplication.isLightTheme(context)) {
                return android.R.style.Theme_Material_Light_Dialog;
            } else {
                return android.R.style.Theme_Material_Dialog;
            }
        } else {
            return android.R.style.Theme_Dialog;
        }
    }

    @Override
    public void dismiss() {
        // Disposal runs before the framework dismissal and only logs its own errors, so the dialog
        // still closes if cleanup fails.
        disposePages();
        super.dismiss();
    }

    private void disposePages() {
        try {
            nextInAnimation.cancel();
            nextOutAnimation.cancel();
            previousInAnimation.cancel();
            previousOutAnimation.cancel();

            //noinspection UnusedAssignment
            nextInAnimation = null;
            //noinspection UnusedAssignment
            nextOutAnimation = null;
            //noinspection UnusedAssignment
            previousInAnimation = null;
            //noinspection UnusedAssignment
            previousOutAnimation = null;

            viewAnimator.removeAllViews();

            // Listeners are cleared page by page after the views leave the animator; a button
            // missing from a layout is skipped.
            for (Page page : pages) {
                Button previousButton = (Button) page.view.findViewById(page.previousButtonId);
                Button nextButton = (Button) page.view.findViewById(page.nextButtonId);

                if (previousButton != null) {
                    previousButton.setOnClickListener(null);
                }
                if (nextButton != null) {
                    nextButton.setOnClickListener(null);
                }
            }
            pages.clear();
        } catch (Exception e) {
            if (LOG.isLoggable(Level.SEVERE)) {
                LOG.log(Level.SEVERE, "Could not dispose dialog", e);
            }
        }
    }

    private void showPreviousPage() {
        viewAnimator.setInAnimation(previousInAnimation);
        viewAnimator.setOutAnimation(previousOutAnimation);

        // Clamped at 0, so Previous on the first page redisplays it.
        showPage(Math.max(0, viewAnimator.getDisplayedChild() - 1));
    }

    private void showNextPage() {
        viewAnimator.setInAnimation(nextInAnimation);
        viewAnimator.setOutAnimation(nextOutAnimation);

        // Clamped to the last index; with nine pages, Next on index 8 gives min(8, 9) = 8.
        showPage(Math.min(pages.size() - 1, viewAnimator.getDisplayedChild() + 1));
    }

    private void showPage(int num) {
        if (animating) {
            return;
        }

        final Page page = pages.get(num);
        setTitle(page.title);

        final Button previousButton = (Button) page.view.findViewById(page.previousButtonId);
        final Button nextButton = (Button) page.view.findViewById(page.nextButtonId);

        // Each text entry is parsed as HTML with list-tag support, made link-clickable, and
        // coloured black on the light theme or white otherwise.
        for (Map.Entry<Integer, String> textEntry : page.textViews.entrySet()) {
            TextView textView = (TextView) page.view.findViewById(textEntry.getKey());
            textView.setText(HtmlCompat.fromHtml(textEntry.getValue(), null, new ListTagHandler()));
            textView.setMovementMethod(LinkMovementMethod.getInstance());
            textView.setTextColor(AutomagicApplication.isLightTheme(getContext()) ? Color.BLACK : Color.WHITE);
        }

        for (Map.Entry<Integer, String> webEntry : page.webViews.entrySet()) {
            WebView webView = (WebView) page.view.findViewById(webEntry.getKey());
            webView.setBackgroundColor(Color.BLACK);
            webView.loadData(webEntry.getValue(), "text/html; charset=UTF-8", null);
        }

        if (previousButton != null) {
            // INVISIBLE rather than GONE keeps the button's layout space.
            previousButton.setVisibility(page.previousButtonVisible ? View.VISIBLE : View.INVISIBLE);
            previousButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    showPreviousPage();
                }
            });
        }

        if (nextButton != null) {
            // On the last page Next becomes Close and calls dismiss, which runs disposal and then
            // any dismiss listener the caller set.
            if (page.lastPage) {
                nextButton.setText(R.string.close);
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        dismiss();
                    }
                });
            } else {
                nextButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        showNextPage();
                    }
                });
            }
        }

        // Switching the child after binding means the slide shows the already filled page.
        viewAnimator.setDisplayedChild(num);
    }

    /**
     * One page: its inflated view, the ids of its own Previous and Next buttons, whether Previous
     * is visible, whether it is last, and HTML strings keyed by view id that showPage binds.
     */
    public static class Page {
        private CharSequence title;
        private View view;
        private boolean previousButtonVisible;
        private int previousButtonId;
        private int nextButtonId;
        private boolean lastPage;
        private HashMap<Integer, String> textViews;
        private HashMap<Integer, String> webViews;

        public Page(CharSequence title, View view, int previousButtonId, boolean previousButtonVisible, int nextButtonId,
                    boolean lastPage) {
            this.title = title;
            this.view = view;
            this.previousButtonId = previousButtonId;
            this.previousButtonVisible = previousButtonVisible;
            this.nextButtonId = nextButtonId;
            this.lastPage = lastPage;

            this.textViews = new HashMap<>();
            this.webViews = new HashMap<>();
        }

        /**
         * Returns this for chaining; a second call with the same id replaces the earlier text.
         */
        public Page putText(int textViewId, String text) {
            textViews.put(textViewId, text);
            return this;
        }
    }
}
