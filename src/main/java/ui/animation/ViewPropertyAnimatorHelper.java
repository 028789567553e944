/*
 * Wraps a view's property animator behind a weak reference, so each call does nothing once the
 * view is collected, and chained setters return this. The listener path depends on the SDK level.
 * From Jelly Bean on, the caller's listener is bridged straight onto the animator. Below it, the
 * listener is stored as a view tag and a LayerListener is installed instead. That LayerListener
 * runs the one-shot start and end actions and switches the layer type, then forwards to the tagged
 * listener. startAction, endAction and layerType are the state this helper shares with its
 * LayerListener.
 */
package ui.animation;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.View;
import android.view.animation.Interpolator;

import java.lang.ref.WeakReference;

public final class ViewPropertyAnimatorHelper {
    /**
     * Held weakly so an animation helper never keeps its view alive; getDuration falls back to 0
     * when the view is gone.
     */
    private WeakReference<View> viewRef;
    /**
     * One-shot: LayerListener clears it before running it, so each action set here runs at most
     * once.
     */
    Runnable startAction = null;
    Runnable endAction = null;
    /**
     * -1 means no layer handling. Any other value makes the view use a hardware layer while
     * animating, and at the end the layer type is set back to this value, which is then reset to
     * -1.
     */
    int layerType = -1;

    ViewPropertyAnimatorHelper(View view) {
        this.viewRef = new WeakReference<>(view);
    }

    /**
     * Pre-Jelly Bean adapter that adds the helper's actions and layer switching, then forwards
     * each event to the listener stored in the view's tag.
     */
    static class LayerListener implements ViewAnimationListener {
        /**
         * Set after the first end and cleared on start, so below Jelly Bean an end reported twice
         * for one run runs the actions and listener only once.
         */
        boolean ended;

        ViewPropertyAnimatorHelper helper;

        LayerListener(ViewPropertyAnimatorHelper helper) {
            this.helper = helper;
        }

        @Override
        public void onAnimationCancel(View view) {
            // A tag that is missing or not a ViewAnimationListener is ignored, so cancel then does
            // nothing.
            Object tag = view.getTag(2113929216);
            ViewAnimationListener listener = null;
            if(tag instanceof ViewAnimationListener) {
                listener = (ViewAnimationListener) tag;
            }
            if(listener != null) {
                listener.onAnimationCancel(view);
            }
        }

        @Override
        public void onAnimationEnd(View view) {
            // The layer is restored before the duplicate-end check, so it happens even on a
            // repeated end; the reset to -1 keeps it from happening twice.
            if(helper.layerType > -1) {
                view.setLayerType(helper.layerType, null);
                helper.layerType = -1;
            }
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && ended)
                return;

            if(helper.endAction != null) {
                // Cleared before running, so an action that re-enters the helper or a later end
                // can't run it again.
                Runnable action = helper.endAction;
                helper.endAction = null;
                action.run();
            }
            Object tag = view.getTag(2113929216);
            ViewAnimationListener listener = null;
            if(tag instanceof ViewAnimationListener) {
                listener = (ViewAnimationListener) tag;
            }
            if(listener != null) {
                listener.onAnimationEnd(view);
            }
            ended = true;
        }

        @Override
        public void onAnimationStart(View view) {
            ended = false;
            // The view is put on a hardware layer only when a restore value was given, so the end
            // callback has something to put back.
            if(helper.layerType > -1) {
                view.setLayerType(View.LAYER_TYPE_HARDWARE, null);
            }
            if(helper.startAction != null) {
                Runnable action = helper.startAction;
                helper.startAction = null;
                action.run();
            }
            Object tag = view.getTag(2113929216);
            ViewAnimationListener listener = null;
            if(tag instanceof ViewAnimationListener) {
                listener = (ViewAnimationListener) tag;
            }
            if(listener != null) {
                listener.onAnimationStart(view);
            }
        }
    }

    /**
     * Adapts Animator callbacks to view callbacks, passing the captured view instead of the
     * animator; a null listener clears the animator's listener.
     */
    private void applyListener(final View view, final ViewAnimationListener listener) {
        if(listener != null) {
            view.animate().setListener(new AnimatorListenerAdapter() {
                @Override
                public void onAnimationCancel(Animator animation) {
                    listener.onAnimationCancel(view);
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    listener.onAnimationEnd(view);
                }

                @Override
                public void onAnimationStart(Animator animation) {
                    listener.onAnimationStart(view);
                }
            });
        }else
            view.animate().setListener(null);
    }

    public ViewPropertyAnimatorHelper alpha(float value) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().alpha(value);
        }
        return this;
    }

    public void cancel() {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().cancel();
        }
    }

    public long getDuration() {
        View view = this.viewRef.get();
        if (view != null) {
            return view.animate().getDuration();
        }
        return 0;
    }

    public ViewPropertyAnimatorHelper setDuration(long duration) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().setDuration(duration);
        }
        return this;
    }

    public ViewPropertyAnimatorHelper setInterpolator(Interpolator interpolator) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().setInterpolator(interpolator);
        }
        return this;
    }

    /**
     * Below Jelly Bean a LayerListener is installed even when listener is null, so the actions and
     * layer switching still run with no user callback.
     */
    public ViewPropertyAnimatorHelper setListener(ViewAnimationListener listener) {
        View view = this.viewRef.get();
        if (view != null) {
            ViewAnimationListener internalListener = listener;
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                view.setTag(2113929216, listener);
                internalListener = new LayerListener(this);
            }
            applyListener(view, internalListener);
        }
        return this;
    }

    public ViewPropertyAnimatorHelper setStartDelay(long startDelay) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().setStartDelay(startDelay);
        }
        return this;
    }

    /**
     * Only applied from KitKat on; on older versions the call is silently ignored and the helper
     * is returned unchanged.
     */
    public ViewPropertyAnimatorHelper setUpdateListener(final ViewUpdateListener listener) {
        final View view = this.viewRef.get();
        if(view != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            view.animate().setUpdateListener(listener != null ? new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    listener.onAnimationUpdate(view);
                }
            } : null);
        }
        return this;
    }

    public void start() {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().start();
        }
    }

    public ViewPropertyAnimatorHelper translationY(float value) {
        View view = this.viewRef.get();
        if (view != null) {
            view.animate().translationY(value);
        }
        return this;
    }
}
