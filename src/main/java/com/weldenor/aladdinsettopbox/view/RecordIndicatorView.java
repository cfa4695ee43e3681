/*
 * An ImageView that shows a blinking recording dot. It starts hidden; show() makes it visible and
 * runs an endlessly repeating fade, and hide() stops the fade and hides the view again. The fade
 * animation is created on the first show() and reused after that.
 */
package com.weldenor.aladdinsettopbox.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.widget.ImageView;

import com.weldenor.aladdinsettopbox.R;

public class RecordIndicatorView extends ImageView {

    /**
     * Milliseconds for one fade in one direction.
     */
    private static final long ANIMATION_DURATION = 1000;
    private Animation recordIndicatorAnimation;

    public RecordIndicatorView(Context context) {
        super(context);
        init(null);
    }

    public RecordIndicatorView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(attrs);
    }

    public RecordIndicatorView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(attrs);
    }

    private void init(AttributeSet attrs) {
        // The large or small circle is chosen once, at construction, from the layout attributes.
        setImageResource(getImageFromAttrs(attrs));
        // Stays hidden until show() is called.
        setVisibility(GONE);
    }

    private int getImageFromAttrs(AttributeSet attrs) {
        // When there are no attributes, or the styleable boolean "big" is true (the default), the
        // large circle is used. Only an explicit false selects the small circle.
        return (attrs == null || getContext().obtainStyledAttributes(attrs, R.styleable.RecordingIndicatorView).getBoolean(R.styleable.RecordingIndicatorView_big, true)) ?
                R.drawable.recording_circle :
                R.drawable.recording_circle_small;
    }

    public void show() {
        setVisibility(VISIBLE);
        if (recordIndicatorAnimation == null) {
            // The view fades from opaque to transparent; with INFINITE repeats in REVERSE mode it
            // then fades back in, so one full blink takes 2 × 1000 ms.
            recordIndicatorAnimation = new AlphaAnimation(1, 0);
            recordIndicatorAnimation.setDuration(ANIMATION_DURATION);
            recordIndicatorAnimation.setInterpolator(new AccelerateInterpolator());
            recordIndicatorAnimation.setRepeatCount(Animation.INFINITE);
            recordIndicatorAnimation.setRepeatMode(Animation.REVERSE);
        } else {
            // A reused animation is rewound to its beginning before it is attached again.
            recordIndicatorAnimation.reset();
        }
        setAnimation(recordIndicatorAnimation);
        recordIndicatorAnimation.start();
    }

    public void hide() {
        // The field is null only if show() was never called; in that case only the visibility
        // changes.
        if (recordIndicatorAnimation != null) {
            recordIndicatorAnimation.cancel();
            clearAnimation();
        }
        setVisibility(GONE);
    }
}
