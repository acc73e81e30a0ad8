/*
 * Builds a press-and-release scale effect for a view. Press shrinks the view to 95% over 100 ms
 * and holds it there; release grows it back to full size over 200 ms with a bounce. Both
 * animations share a pivot chosen from the constructor's gravity, so the view shrinks toward that
 * edge or corner.
 */
package com.dranoto.sdk.util;

import android.view.Gravity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.BounceInterpolator;
import android.view.animation.ScaleAnimation;

public class PressAnimator {

    private ScaleAnimation pressAnimation;
    private ScaleAnimation releaseAnimation;

    public PressAnimator(int gravity) {
        float pivotX = 0.5f;
        float pivotY = 0.5f;
        // Gravity bits are tested as masks. Gravity.TOP | Gravity.RIGHT gives a pivot of (1, 0),
        // while Gravity.CENTER matches none of the four tests and keeps (0.5, 0.5).
        if ((gravity & Gravity.TOP) == Gravity.TOP) {
            pivotY = 0f;
        } else if ((gravity & Gravity.BOTTOM) == Gravity.BOTTOM) {
            pivotY = 1f;
        }
        if ((gravity & Gravity.LEFT) == Gravity.LEFT) {
            pivotX = 0f;
        } else if ((gravity & Gravity.RIGHT) == Gravity.RIGHT) {
            pivotX = 1f;
        }
        pressAnimation = new ScaleAnimation(1, 0.95f, 1, 0.95f, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        pressAnimation.setDuration(100);
        // fillAfter keeps the view shrunk after the press finishes, until the release animation
        // replaces it.
        pressAnimation.setFillAfter(true);

        releaseAnimation = new ScaleAnimation(0.95f, 1, 0.95f, 1, Animation.RELATIVE_TO_SELF, pivotX, Animation.RELATIVE_TO_SELF, pivotY);
        releaseAnimation.setDuration(200);
        releaseAnimation.setInterpolator(new BounceInterpolator());
    }

    /**
     * The same two animation objects are reused on every call, so starting one replaces whichever
     * is running on that view.
     */
    public void animate(View view, boolean isPush) {
        view.startAnimation(isPush ? pressAnimation : releaseAnimation);
    }
}
