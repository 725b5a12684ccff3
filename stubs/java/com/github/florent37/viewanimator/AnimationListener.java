// Small stand-in for com.github.florent37:viewanimator (AnimationListener); holds only the members the app calls.
package com.github.florent37.viewanimator;

public class AnimationListener {

    private AnimationListener() {
    }

    /** Called when an animation has ended. */
    public interface Stop {
        void onStop();
    }
}
