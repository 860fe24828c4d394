package anim;

import android.animation.Animator;
import android.view.View;
import android.view.ViewAnimationUtils;

/** Reveals a view in a circle that grows from its centre. */
public final class RevealAnimator {

    /** A view not attached or not laid out yet just shows. */
    public static void reveal(View view, long durationMs) {
        if (!view.isAttachedToWindow() || view.getWidth() == 0)
            return;
        int cx = view.getWidth() / 2, cy = view.getHeight() / 2;
        Animator animator = ViewAnimationUtils.createCircularReveal(view, cx, cy, 0, (float) Math.hypot(cx, cy));
        animator.setDuration(durationMs);
        animator.start();
    }
}
