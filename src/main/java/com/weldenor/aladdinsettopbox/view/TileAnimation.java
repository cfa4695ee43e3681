/*
 * Slides a colored state strip across a tile from its right edge while the tile's icon slides out,
 * then fades the icon back in at its starting position. prepare() must run before start(): it
 * places the strip at the right edge, sets its color and text, and caches the slide distance and
 * the icon's starting x. These cached values are kept until reset(). isAnimating turns true in
 * start() and false when the icon sequence ends or is cancelled.
 */
package com.weldenor.aladdinsettopbox.view;

import android.animation.Animator;
import android.view.View;
import android.view.animation.AccelerateInterpolator;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.Locale;

public class TileAnimation {
    private final ImageView icon;
    private final View stateInfoView;
    private final TextView stateInfoTextView;
    private final int animationDuration;
    private final boolean resizeToTextWidth;
    /**
     * -1 means not yet computed; once prepare has run it holds a leftward, negative distance.
     */
    private int animationTranslation = -1;
    /**
     * -1 means the icon's starting x has not been read yet.
     */
    private float animationIconInitialPosition = -1;
    private boolean isAnimating;

    public TileAnimation(ImageView icon, View stateInfoView, TextView stateInfoTextView, int animationDuration, boolean resizeToTextWidth) {
        this.icon = icon;
        this.stateInfoView = stateInfoView;
        this.stateInfoTextView = stateInfoTextView;
        this.animationDuration = animationDuration;
        this.resizeToTextWidth = resizeToTextWidth;
    }
    public TileAnimation(ImageView icon, View stateInfoView, TextView stateInfoTextView, int animationDuration) {
            this(icon, stateInfoView, stateInfoTextView, animationDuration, false);
    }

    public void prepare(int tileWidth, int stateColor, int stateTextId) {
        stateInfoView.setX(tileWidth);
        stateInfoView.setVisibility(View.VISIBLE);
        // Passing -1 for the color or the text id leaves the current value in place; the
        // one-argument prepare passes -1 for both.
        if (stateColor != -1) {
            stateInfoView.setBackgroundColor(stateColor);
        }
        if (stateTextId != -1) {
            stateInfoTextView.setText(stateTextId);
        }

        // the translation is computed once, on the first prepare after a reset
        if (animationTranslation < 0) {
            if (resizeToTextWidth) {
                // The uppercase text is measured and that width is given to both the strip and its
                // text. Example: a tile 300 wide with text 120 wide gives a translation of -120 -
                // 300 = -420.
                int textWidth = (int)stateInfoTextView.getPaint().measureText(stateInfoTextView.getText().toString().toUpperCase(Locale.US));

                stateInfoView.getLayoutParams().width = textWidth;
                stateInfoTextView.getLayoutParams().width = textWidth;
                animationTranslation = -stateInfoView.getLayoutParams().width - tileWidth;
            } else {
                // Without resizing, a tile 300 wide gives a translation of -300.
                animationTranslation = -tileWidth;
            }
        }

        if (animationIconInitialPosition < 0) {
            // Only the first prepare reads the icon's x, so later calls made during a slide still
            // restore the icon to its original spot.
            animationIconInitialPosition = icon.getX();
        }
    }

    public void prepare(int tileWidth) {
        prepare(tileWidth, -1, -1);
    }

    public void start() {
        // Cancelling fires the cancel listeners of running animations, which hide the strip and
        // restore the icon. The strip prepared for this run is then shown again.
        stateInfoView.animate().cancel();
        icon.animate().cancel();
        stateInfoView.setVisibility(View.VISIBLE);
        isAnimating = true;
        // The strip moves by twice the translation over the full duration and is hidden when it
        // ends or is cancelled. Example: a tile 300 wide starts the strip at x 300 and moves it by
        // -600, so it ends at -300 after crossing the whole tile.
        stateInfoView.animate().translationXBy(animationTranslation * 2).setInterpolator(new AccelerateInterpolator()).setDuration(animationDuration).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                resetStateInfoView();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetStateInfoView();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();

        // The icon slides by one translation in half the duration, then fades back in over 0.75 of
        // the duration, for 1.25 times the duration in all. Example: with a duration of 400 the
        // icon sequence lasts 200 + 300 = 500 ms, so isAnimating clears after the 400 ms strip has
        // already finished.
        icon.animate().translationXBy(animationTranslation).setInterpolator(new AccelerateInterpolator()).setDuration(animationDuration / 2).setListener(new Animator.AnimatorListener() {
            @Override
            public void onAnimationStart(Animator animation) {

            }

            @Override
            public void onAnimationEnd(Animator animation) {
                // The icon is made transparent before it jumps back, so the jump cannot be seen.
                icon.setAlpha(0);
                icon.setX(animationIconInitialPosition);
                icon.animate().alpha(1).setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animation) {

                    }

                    @Override
                    public void onAnimationEnd(Animator animation) {
                        resetIconAnimation();
                    }

                    @Override
                    public void onAnimationCancel(Animator animation) {
                        resetIconAnimation();
                    }

                    @Override
                    public void onAnimationRepeat(Animator animation) {

                    }
                }).setDuration((long) (animationDuration * 0.75f)).start();
            }

            @Override
            public void onAnimationCancel(Animator animation) {
                resetIconAnimation();
            }

            @Override
            public void onAnimationRepeat(Animator animation) {

            }
        }).start();
    }

    /**
     * Restores full opacity and the cached x, and marks the animation as finished.
     */
    private void resetIconAnimation() {
        icon.setAlpha(1);
        icon.setX(animationIconInitialPosition);
        isAnimating = false;
    }

    private void resetStateInfoView() {
        stateInfoView.setVisibility(View.GONE);
    }

    /**
     * Clears only the cached values so the next prepare measures again; any running animation
     * keeps going.
     */
    public void reset() {
        animationTranslation = -1;
        animationIconInitialPosition = -1;
    }

    public boolean isAnimating() {
        return isAnimating;
    }

    /**
     * Lets callers set the flag directly, outside the animation listeners.
     */
    public void setAnimating(boolean animating) {
        isAnimating = animating;
    }
}
