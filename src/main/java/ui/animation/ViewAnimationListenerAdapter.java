package ui.animation;

import android.view.View;

/**
 * Gives empty cancel and start callbacks. Subclasses still implement onAnimationEnd2.
 */
public abstract class ViewAnimationListenerAdapter implements ViewAnimationListener {

    @Override
    public void onAnimationCancel2(View view) {

    }

    @Override
    public void onAnimationStart2(View view) {

    }
}
