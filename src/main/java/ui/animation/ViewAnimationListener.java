/*
 * Callbacks reporting a view's animation start, end and cancel.
 */
package ui.animation;

import android.view.View;

public interface ViewAnimationListener {

    public void onAnimationCancel(View view);

    public void onAnimationEnd(View view);

    public void onAnimationStart(View view);

}
