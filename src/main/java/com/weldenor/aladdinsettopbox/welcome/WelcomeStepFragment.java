/*
 * Shows one welcome step: an image and title taken from the fragment arguments, plus a list of
 * bullet texts that start invisible and fade in one at a time. Each reveal starts a five-second
 * CountDownTimer that reveals the next bullet, until the last one is visible. The Next button
 * reveals the next bullet at once; once all bullets are shown, it asks the hosting WelcomeActivity
 * either to show its customize step or to finish, depending on an argument flag. onStart fades in
 * the title and reveals a bullet, onStop cancels the timer, and the timer holds the fragment only
 * through a weak reference.
 */
package com.weldenor.aladdinsettopbox.welcome;

import android.animation.Animator;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.weldenor.aladdinsettopbox.R;
import com.weldenor.aladdinsettopbox.activity.WelcomeActivity;
import com.weldenor.aladdinsettopbox.view.CustomFontTextView;
import com.weldenor.aladdinsettopbox.wizard.BaseFragment;

import java.lang.ref.WeakReference;

/**
 * Basic template for wizard step.
 */
public class WelcomeStepFragment extends BaseFragment {

    /**
     * Milliseconds, as passed to the view animator's setDuration.
     */
    private static final int FADE_IN_DURATION = 500;
    private static final String TAG = "WelcomeStepFragment";
    /**
     * 5000 ms, used by RemoteTimer as both the total time and the tick interval.
     */
    private static final long NEXT_DELAY = 5 * 1000;

    /**
     * Argument keys read in bindView: DRAWABLE_ID and TITLE_ID hold resource ids, SHOW_CUSTOMIZE
     * holds a boolean, and POINT_TEXTS_KEY holds an int array of string resource ids.
     */
    public static final String DRAWABLE_ID = "drawable";
    public static final String TITLE_ID = "title";
    public static final String SHOW_CUSTOMIZE = "show_customize";
    public static final String NEXT_ID = "next";
    public static final String POINT_TEXTS_KEY = "point_texts";
    /**
     * One timer per fragment instance, reused by every cancel/start pair, so each start() counts a
     * full NEXT_DELAY again.
     */
    private final CountDownTimer timer = new RemoteTimer(this);
    /**
     * Set in onCreateView and cleared in onDestroyView; the Next click handler checks it before
     * acting.
     */
    private WelcomeActivity mActivity;
    private View titleView;
    private ViewGroup points;
    /**
     * -1 means no bullet shown yet, and the first nextBullet() from onStart reveals index 0. With
     * zero bullets, allBulletsShown() is already true (-1 >= -1).
     */
    private int currentBullet = -1;
    /**
     * Number of bullet views added to points; together with currentBullet it decides
     * allBulletsShown().
     */
    private int bulletsLength = 0;
    private ImageView imageView;
    private boolean showCustomize = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final View view = inflater
                .inflate(R.layout.fragment_welcome_step, container, false);
        // Must be assigned before bindView, because initBulletPoints takes the application context
        // from it; a host that is not a WelcomeActivity makes this cast throw ClassCastException.
        mActivity = (WelcomeActivity) getActivity();
        bindView(view);
        return view;
    }

    @Override
    public void onDestroyView() {
        mActivity = null;
        super.onDestroyView();
    }

    private void bindView(final View view) {
        final Bundle args = getArguments();

        // Bundle.getBoolean gives false when the key is absent, so the step then finishes the
        // activity.
        showCustomize = args.getBoolean(SHOW_CUSTOMIZE);
        imageView = (ImageView) view.findViewById(R.id.image);
        imageView.setImageResource(args.getInt(DRAWABLE_ID));

        titleView = view.findViewById(R.id.title);
        ((TextView) titleView).setText(args.getInt(TITLE_ID));

        // The POINT_TEXTS_KEY array must be present; bullets.length is read without a null check.
        initBulletPoints(view, args.getIntArray(POINT_TEXTS_KEY));

        final Button nextButton = (Button)view.findViewById(R.id.next_btn);
        nextButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (mActivity != null) {
                    next();
                }
            }
        });

        // Starts with focus on the button, so key input activates Next without first moving focus.
        nextButton.requestFocus();
    }

    private void initBulletPoints(View view, int[] bullets) {
        points = (ViewGroup) view.findViewById(R.id.points);
        bulletsLength = bullets.length;
        for (int i = 0; i < bulletsLength; i++) {
            // Children are added in array order, so child index i is the bullet that currentBullet
            // == i reveals.
            TextView tv = new CustomFontTextView(mActivity.getApplicationContext());
            tv.setTextColor(getResources().getColor(R.color.dark_grey));

            tv.setTextSize(40);
            tv.setText(bullets[i]);
            // Fully transparent until animateWithFadeIn raises it to 1.
            tv.setAlpha(0);
            tv.setPadding(0,0,0,40);

            points.addView(tv);
        }
    }

    /**
     * With three bullets and the second one showing, a press reveals the third; the next press
     * then calls showNextCustomize or finish.
     */
    private void next() {
        if (allBulletsShown()) {
            if (showCustomize) {
                mActivity.showNextCustomize();
            } else {
                mActivity.finish();
            }
        } else {
            nextBullet();
        }
    }

    private void nextBullet() {

        // Cancelled first so that a manual press does not leave an older countdown pending, which
        // would reveal another bullet early.
        timer.cancel();

        if (!allBulletsShown()) {
            // With three bullets: -1 becomes 0 and the timer starts, 0 becomes 1 and the timer
            // starts, and 1 becomes 2, after which the timer is not restarted.
            currentBullet++;
            animateWithFadeIn(points.getChildAt(currentBullet),
                    FADE_IN_DURATION);
            if (!allBulletsShown()) {
                timer.start();
            }
        }
    }

    private boolean allBulletsShown() {
        // For three bullets this is true from index 2; for none it is true at -1.
        return currentBullet >= (bulletsLength - 1);
    }

    @Override
    public void onStart() {
        super.onStart();
        animateWithFadeIn(titleView, FADE_IN_DURATION);
        // Runs on every start. onStop cancels the timer, and returning reveals one more bullet
        // and rearms it.
        nextBullet();
    }


    /**
     * The listener forces alpha to 1 on end and on cancel, so the view finishes fully visible even
     * if another animate() call interrupts the fade.
     */
    private void animateWithFadeIn(final View view, int fadeInDuration) {
        view.animate().alpha(1.0f).setDuration(fadeInDuration)
                .setListener(new Animator.AnimatorListener() {
                    @Override
                    public void onAnimationStart(Animator animator) {
                    }

                    @Override
                    public void onAnimationEnd(Animator animator) {
                        view.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationCancel(Animator animator) {
                        view.setAlpha(1.0f);
                    }

                    @Override
                    public void onAnimationRepeat(Animator animator) {
                    }
                }).start();
    }

    @Override
    public void onStop() {
        super.onStop();
        Log.i(TAG, "timer stop onStop");
        // Stops a pending onFinish from revealing bullets while the fragment is stopped.
        timer.cancel();
    }

    @Override
    public String getName() {
        return "Welcome";
    }

    /**
     * A static nested class holds no implicit reference to the fragment, and the WeakReference
     * lets a pending countdown outlive the fragment without keeping it in memory.
     */
    private static class RemoteTimer extends CountDownTimer {

        private final WeakReference<WelcomeStepFragment> ref;

        private RemoteTimer(WelcomeStepFragment reference) {
            super(NEXT_DELAY, NEXT_DELAY);
            this.ref = new WeakReference<WelcomeStepFragment>(reference);
        }

        @Override
        public void onTick(long millisUntilFinished) {

        }

        @Override
        public void onFinish() {
            // Null once the fragment has been garbage-collected, and then the tick does nothing.
            WelcomeStepFragment fragment = ref.get();
            if (fragment != null) {
                fragment.nextBullet();
            }
        }
    }

}
