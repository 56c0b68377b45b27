/*
 * Runs a two-step rating prompt inside a list row. A start panel offers a positive and a negative
 * choice. Picking one retitles the prompt and cross-fades the start panel into the matching
 * follow-up panel, and only then wires that panel's two buttons. Each final button reports through
 * RateListener, and one of them also opens the feedback screen or requests a store review.
 */
package com.bridanix.fm.bridanix.history.holder;

import android.animation.Animator;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.bridanix.fm.bridanix.ActivityFeedback;
import com.bridanix.fm.bridanix.R;
import com.bridanix.fm.bridanix.data.RateAppLauncher;
import com.bridanix.fm.bridanix.data.Station;

public class RateHolder extends RecyclerView.ViewHolder {

    public View panel;
    public TextView title;

    public LinearLayout startPanel;
    public LinearLayout positivePanel;
    public LinearLayout negativePanel;

    public Button positiveButton;
    public Button negativeButton;

    public Button positivePositiveButton;
    public Button positiveNegativeButton;

    public Button negativePositiveButton;
    public Button negativeNegativeButton;

    /**
     * Supplied by the adapter. Every final answer is reported through it.
     */
    public RateListener listener;

    public RateHolder(View view, RateListener listener,
                      Station theme, Typeface buttonFont, Typeface titleFont) {
        super(view);
        this.listener = listener;
        this.panel = view.findViewById(R.id.rate_panel);
        this.title = view.findViewById(R.id.rate_title);
        this.startPanel = view.findViewById(R.id.rate_start);
        this.positivePanel = view.findViewById(R.id.rate_positive);
        this.negativePanel = view.findViewById(R.id.rate_negative);
        this.positiveButton = view.findViewById(R.id.rate_button_positive);
        this.negativeButton = view.findViewById(R.id.rate_button_negative);
        this.positivePositiveButton = view.findViewById(R.id.rate_button_positive_positive);
        this.positiveNegativeButton = view.findViewById(R.id.rate_button_positive_negative);
        this.negativePositiveButton = view.findViewById(R.id.rate_button_negative_positive);
        this.negativeNegativeButton = view.findViewById(R.id.rate_button_negative_negative);

        // Secondary buttons in each panel share iconsColor text on a logoIcon background. The
        // positive buttons receive only the button font.
        title.setTextColor(theme.artistColor);
        negativeButton.setTextColor(theme.iconsColor);
        negativeButton.setBackgroundResource(theme.logoIcon);
        negativeButton.setTypeface(buttonFont);
        positiveButton.setTypeface(buttonFont);
        positiveNegativeButton.setTextColor(theme.iconsColor);
        positiveNegativeButton.setBackgroundResource(theme.logoIcon);
        positiveNegativeButton.setTypeface(buttonFont);
        positivePositiveButton.setTypeface(buttonFont);
        negativeNegativeButton.setTextColor(theme.iconsColor);
        negativeNegativeButton.setBackgroundResource(theme.logoIcon);
        negativeNegativeButton.setTypeface(buttonFont);
        negativePositiveButton.setTypeface(buttonFont);
        title.setTypeface(titleFont);
        panel.setBackgroundResource(theme.logoIcon);

        // Only the two start buttons get listeners here. The follow-up buttons do nothing until a
        // branch is chosen.
        bindChoiceButtons();
    }

    /**
     * openFeedback is called when a negative answer leads to the feedback screen.
     * submitRating(happy, review) receives (true, true) for positive with review, (true, false)
     * for positive without review and (false, false) for negative without feedback.
     */
    public interface RateListener {
        void openFeedback();
        void submitRating(boolean happy, boolean review);
    }

    private void bindNegativeActions() {
        negativePositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                // The listener is told first, and then ActivityFeedback starts with key_from_rate
                // set to true.
                listener.openFeedback();
                Context context = itemView.getContext();
                Intent feedback = new Intent(context, ActivityFeedback.class);
                feedback.putExtra("key_from_rate", true);
                context.startActivity(feedback);
            }
        });
        negativeNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.submitRating(false, false);
            }
        });
    }

    private void bindPositiveActions() {
        positivePositiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.d("RateViewHolder", "REQUEST REVIEW");
                // The launcher is created before the listener is notified, and the review is
                // requested after that.
                RateAppLauncher launcher = new RateAppLauncher(v.getContext());
                listener.submitRating(true, true);
                launcher.requestReview();
            }
        });
        positiveNegativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                listener.submitRating(true, false);
            }
        });
    }

    private void bindChoiceButtons() {
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onPositiveChosen(); }
        });
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) { onNegativeChosen(); }
        });
    }

    /**
     * Sets the new title at once, then fades the start panel out over 200 ms. When that ends, it
     * fades the target panel from 0 to 1 over another 200 ms and only then hides the start panel.
     * The start buttons lose their listeners straight away, before either animation finishes, so a
     * second tap cannot pick the other branch.
     */
    private void animateTo(int titleRes, final LinearLayout panel) {
        title.setText(titleRes);

        startPanel.animate().alpha(0f).setDuration(200)
                .setListener(new Animator.AnimatorListener() {
                    @Override public void onAnimationStart(Animator animation) {}
                    @Override public void onAnimationEnd(Animator animation) {
                        // Alpha is zeroed before the panel becomes visible, so it does not appear
                        // at full opacity before fading in.
                        panel.setAlpha(0f);
                        panel.setVisibility(View.VISIBLE);
                        panel.animate().alpha(1f).setDuration(200)
                                .setListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {
                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Until this point the transparent start panel still takes
                                        // up layout space. GONE removes it.
                                        startPanel.setVisibility(View.GONE);
                                    }

                                    @Override public void onAnimationCancel(Animator animation) {}
                                    @Override public void onAnimationRepeat(Animator animation) {}
                                });
                    }
                    @Override public void onAnimationCancel(Animator animation) {}
                    @Override public void onAnimationRepeat(Animator animation) {}
                });
        positiveButton.setOnClickListener(null);
        negativeButton.setOnClickListener(null);
    }

    /**
     * The follow-up listeners are bound right after the animation starts, so they work even while
     * the panel is fading in.
     */
    private void onPositiveChosen() {
        animateTo(R.string.rate_title_positive, positivePanel);
        bindPositiveActions();
    }

    private void onNegativeChosen() {
        animateTo(R.string.rate_title_negative, negativePanel);
        bindNegativeActions();
    }
}
