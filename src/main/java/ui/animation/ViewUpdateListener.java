/*
 * Callback invoked with the view on each animation frame update.
 */
package ui.animation;

import android.view.View;

public interface ViewUpdateListener {
    void onAnimationUpdate(View view);
}
