// Small stand-in for com.github.florent37:viewanimator (ViewAnimator); holds only the members the app calls.
package com.github.florent37.viewanimator;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

import java.util.ArrayList;
import java.util.List;

/** Builds property animations of one view and runs them together. */
public class ViewAnimator {

    private final View view;
    private final List<Animator> animators = new ArrayList<>();
    private boolean dp;
    private long duration = 300;
    private Interpolator interpolator;
    private AnimationListener.Stop stop;

    private ViewAnimator(View view) {
        this.view = view;
    }

    public static ViewAnimator animate(View view) {
        return new ViewAnimator(view);
    }

    /** The translation values that follow are in dp. */
    public ViewAnimator dp() {
        dp = true;
        return this;
    }

    public ViewAnimator translationY(float... y) {
        float[] values = y.clone();
        if (dp) {
            float density = view.getResources().getDisplayMetrics().density;
            for (int i = 0; i < values.length; i++) {
                values[i] *= density;
            }
        }
        animators.add(ObjectAnimator.ofFloat(view, View.TRANSLATION_Y, values));
        return this;
    }

    public ViewAnimator alpha(float... alpha) {
        animators.add(ObjectAnimator.ofFloat(view, View.ALPHA, alpha));
        return this;
    }

    public ViewAnimator decelerate() {
        interpolator = new DecelerateInterpolator();
        return this;
    }

    public ViewAnimator duration(long ms) {
        duration = ms;
        return this;
    }

    public ViewAnimator onStop(AnimationListener.Stop stop) {
        this.stop = stop;
        return this;
    }

    public ViewAnimator start() {
        AnimatorSet set = new AnimatorSet();
        set.playTogether(animators);
        set.setDuration(duration);
        if (interpolator != null) {
            set.setInterpolator(interpolator);
        }
        if (stop != null) {
            final AnimationListener.Stop listener = stop;
            set.addListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onStop();
                }
            });
        }
        set.start();
        return this;
    }
}
