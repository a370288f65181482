package unnamed;

import android.content.Context;
import android.graphics.PointF;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.LinearInterpolator;

import androidx.recyclerview.widget.LinearSmoothScroller;
import androidx.recyclerview.widget.RecyclerView;

/**
 * Smooth scroller that brings a target view into the visible area of the layout manager
 * and settles with a decelerating interpolator. The scroll speed is derived from the
 * screen density.
 */
public class SnapSmoothScroller extends LinearSmoothScroller {

    private static final float MILLISECONDS_PER_INCH = 25.0f;

    /**
     * vector indicating the direction of the scroll
     */
    public PointF targetVector;
    public final LinearInterpolator linearInterpolator = new LinearInterpolator();
    public final DecelerateInterpolator decelerateInterpolator = new DecelerateInterpolator();

    public float millisPerPixel;

    public final DisplayMetrics displayMetrics;
    public boolean speedCalculated = false;

    public int unusedCounter = 0;
    public int unusedOffset = 0;

    public SnapSmoothScroller(Context context) {
        super(context);
        // Speed is worked out from these metrics on first use in calculateTimeForDistance, not
        // here.
        this.displayMetrics = context.getResources().getDisplayMetrics();
    }

    /**
     * Returns the distance needed to align the view with the parent.
     * A preference of -1 aligns the starts, 1 aligns the ends and 0 moves as little as possible.
     */
    public static int computeSnapDistance(int viewStart, int viewEnd, int parentStart, int parentEnd, int snapPreference) {
        // The result is a signed offset for the view, and positive moves it toward larger
        // coordinates. Example with parent 0..100 and view -20..10: -1 gives 20, 0 gives 20, 1
        // gives 90.
        switch (snapPreference) {
            case -1: return parentStart - viewStart;
            case 0: {
                int startDistance = parentStart - viewStart;
                // The start check wins, so a view larger than the parent that starts before it is
                // aligned at its start.
                if (startDistance > 0) return startDistance;
                int endDistance = parentEnd - viewEnd;
                if (endDistance < 0) return endDistance;
                // A view already fully inside the parent needs no scroll.
                return 0;
            }
            case 1: return parentEnd - viewEnd;
            default:
                throw new IllegalArgumentException("snap preference should be one of the" +
                    " constants defined in SmoothScroller, starting with SNAP_");
        }
    }

    @Override
    public void onTargetFound(View targetView, RecyclerView.State state, RecyclerView.SmoothScroller.Action action) {
        // A positive vector component aligns end edges and a negative one aligns start edges. A
        // null vector or a zero component scrolls as little as possible.
        int dx = horizontalSnapDistance(targetView, targetVector != null && targetVector.x != 0 ?
            (targetVector.x > 0 ? 1 : -1) : 0);

        int dy = verticalSnapDistance(targetView, targetVector != null && targetVector.y != 0 ?
            (targetVector.y > 0 ? 1 : -1) : 0);
        // Example: dx = 300 and dy = 400 give 500 pixels.
        final double distance = Math.sqrt(dx * dx + dy * dy);
        // At 0.15625 ms per pixel, 500 pixels take ceil(78.125) = 79 ms, then ceil(79 / 0.3356) =
        // 236 ms.
        final int time = (int) Math.ceil(calculateTimeForDistance((int) distance) / 0.3356);
        // Zero distance gives zero time, and the action is then left unchanged.
        if (time > 0) {
            DecelerateInterpolator interpolator = decelerateInterpolator;
            // Signs are flipped because the snap distance is how far the view must move, and
            // scrolling by the negated amount moves it that way.
            action.update(-dx, -dy, time, interpolator);
        }
    }

    /**
     * Calculates the horizontal scroll amount necessary to align the child
     * view with the parent.
     *
     * @param view The view which is being brought into view
     * @param snapPreference -1 to align the start edges, 1 to align the end edges,
     * 0 to scroll as little as possible
     */
    public int horizontalSnapDistance(View view, int snapPreference) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();

        // Returns 0 when there is no layout manager or this axis cannot scroll, so the other axis
        // alone decides.
        if (layoutManager == null || !layoutManager.canScrollHorizontally()) return 0;
        // Child layout params must be RecyclerLayoutParams, or this cast throws.
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

        // calculate the left edge with margins and translations
        final int left = layoutManager.getDecoratedLeft(view) - params.leftMargin;
        final int right = layoutManager.getDecoratedRight(view) + params.rightMargin;

        // Parent bounds exclude padding, so views snap to the padded content area.
        final int start = layoutManager.getPaddingLeft();
        final int end = layoutManager.getWidth() - layoutManager.getPaddingRight();

        return computeSnapDistance(left, right, start, end, snapPreference);
    }

    /**
     * Calculates the vertical scroll amount necessary to align the child
     * view with the parent.
     *
     * @param view The view which is being brought into view
     * @param snapPreference -1 to align the start edges, 1 to align the end edges,
     * 0 to scroll as little as possible
     */
    public int verticalSnapDistance(View view, int snapPreference) {
        RecyclerView.LayoutManager layoutManager = getLayoutManager();
        // Same rule as the horizontal case: no layout manager or no vertical scrolling gives 0.
        if (layoutManager == null || !layoutManager.canScrollVertically()) return 0;
        RecyclerView.LayoutParams params = (RecyclerView.LayoutParams) view.getLayoutParams();

        // calculate the top edge with margins and translations
        final int top = layoutManager.getDecoratedTop(view) - params.topMargin;
        final int bottom = layoutManager.getDecoratedBottom(view) + params.bottomMargin;

        final int top2 = layoutManager.getPaddingTop();
        final int bottom2 = layoutManager.getHeight() - layoutManager.getPaddingBottom();

        return computeSnapDistance(top, bottom, top2, bottom2, snapPreference);
    }

    /**
     * Calculates the milliseconds needed to scroll one pixel on the given {@link DisplayMetrics}.
     * Override this for a faster or slower speed scroller
     */
    public float calculateSpeedPerPixel(final DisplayMetrics displayMetrics) {
        return MILLISECONDS_PER_INCH / displayMetrics.densityDpi;
    }

    /**
     * Calculates the time it should take to scroll the given distance (in pixels)
     *
     * @param distance the distance in pixels the scroller should travel
     * @return time in milliseconds to scroll the given distance
     */
    public int calculateTimeForDistance(int distance) {
        // Negative distances take the same time as positive ones.
        float dt = Math.abs(distance);
        // millisPerPixel is computed once and cached. An override of calculateSpeedPerPixel is
        // consulted only on the first call.
        if (!speedCalculated) {
            millisPerPixel = calculateSpeedPerPixel(displayMetrics);
            speedCalculated = true;
        }
        return (int) Math.ceil(dt * millisPerPixel);
    }

}
