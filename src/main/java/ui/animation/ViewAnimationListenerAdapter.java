package ui.animation;

import android.view.View;

/**
 * Gives empty cancel and start callbacks. Subclasses still implement onAnimationEnd.
 */
public abstract class ViewAnimationListenerAdapter implements ViewAnimationListener {

    @Override
    public void onAnimationCancel(View view) {

    }

    @Override
    public void onAnimationStart(View view) {

    }
}
