package ui.animation;

import android.view.View;

/**
 * Callbacks receive the animated view rather than the Animator.
 */
public interface ViewAnimationListener {

    public void onAnimationCancel2(View view);

    public void onAnimationEnd2(View view);

    public void onAnimationStart2(View view);

}
