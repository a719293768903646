package am.ena.utils;

import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.Transformation;

/**
 * Changes the view's layout width and height from the first pair of setDimensions to the second.
 */
public class HeightAnimation extends Animation {

    private final View view;
    private int fromWidth, fromHeight, toWidth, toHeight;

    public HeightAnimation(View view) {
        this.view = view;
    }

    public void setDimensions(int fromWidth, int fromHeight, int toWidth, int toHeight) {
        this.fromWidth = fromWidth;
        this.fromHeight = fromHeight;
        this.toWidth = toWidth;
        this.toHeight = toHeight;
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = (int) (fromWidth + (toWidth - fromWidth) * interpolatedTime);
        params.height = (int) (fromHeight + (toHeight - fromHeight) * interpolatedTime);
        view.requestLayout();
    }

    public void setListener(final Callbacks.Listener listener) {
        setAnimationListener(new AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                listener.onStart();
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                listener.onSuccess();
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
    }
}
