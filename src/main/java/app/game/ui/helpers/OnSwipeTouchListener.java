/*
 * Turns the raw touches on a view into swipes in four directions and single taps. A
 * GestureDetector classifies the events, and the outcome goes to hooks that subclasses override.
 */
package app.game.ui.helpers;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Reads swipes and taps from the touches on a view. A fling counts as a swipe once it travels more than
 * threshold px along its main axis; a single tap calls onClick.
 */
public class OnSwipeTouchListener implements View.OnTouchListener {

    /**
     * The field is static, so every listener shares one value and a change reaches them all. The
     * default of 100 px makes an 80 px drag no swipe.
     */
    public static int threshold = 100;
    private final GestureDetector gestureDetector;

    public OnSwipeTouchListener(Context context) {
        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {

            @Override
            public boolean onDown(MotionEvent e) {
                // Returning true claims the gesture at its first touch. Without that, the detector
                // would never see the moves and the lift that make up a fling or a tap.
                return true;
            }

            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                onClick();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                // e1 is null when the detector did not see the down event of this gesture, so
                // there is no start point to measure from.
                if (e1 == null) return false;
                float diffX = e2.getX() - e1.getX(), diffY = e2.getY() - e1.getY();
                // The longer displacement picks the axis, and a tie goes to the vertical branch.
                // For example, (-300, 0) is a left swipe, and (0, 80) is vertical but too short.
                if (Math.abs(diffX) > Math.abs(diffY)) {
                    if (Math.abs(diffX) <= threshold) return false;
                    if (diffX > 0) onSwipeRight();
                    else onSwipeLeft();
                } else {
                    if (Math.abs(diffY) <= threshold) return false;
                    // Screen y grows downward, so a positive diffY is a swipe toward the bottom.
                    if (diffY > 0) onSwipeBottom();
                    else onSwipeTop();
                }
                return true;
            }
        });
    }

    @Override
    public boolean onTouch(View view, MotionEvent event) {
        // The detector's result becomes the touch result, so the view treats the events as
        // consumed.
        return gestureDetector.onTouchEvent(event);
    }

    /**
     * The hooks are empty by default, so a direction that is not overridden is ignored.
     */
    public void onSwipeLeft() {
    }

    public void onSwipeRight() {
    }

    public void onSwipeTop() {
    }

    public void onSwipeBottom() {
    }

    public void onClick() {
    }
}
