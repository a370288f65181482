/*
 * Keeps an ordered list of views for one span of a StaggeredGridLayoutManager, plus cached start
 * and end lines where Integer.MIN_VALUE marks a value not yet computed. getStartLine and
 * getEndLine fill these caches lazily from the first and last views and return the caller's
 * default when the list is empty. clearCache empties the list and resets both caches and
 * deletedSize. The visible-position and focus searches walk the list forward or backward depending
 * on the manager's h flag.
 */
package unnamed;

import android.view.View;

import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import java.util.ArrayList;

public final class Span {
    public final StaggeredGridLayoutManager layoutManager;
    public final int index;
    public final ArrayList views = new ArrayList<>();
    /**
     * Because MIN_VALUE means not computed, a real line equal to MIN_VALUE would be recomputed on
     * every call.
     */
    public int cachedStart = Integer.MIN_VALUE;
    public int cachedEnd = Integer.MIN_VALUE;
    public int deletedSize = 0;

    public Span(StaggeredGridLayoutManager staggeredGridLayoutManager, int index) {
        this.layoutManager = staggeredGridLayoutManager;
        this.index = index;
    }

    public final void calculateCachedEnd() {
        // Assumes at least one view; getEndLine checks for an empty list before calling this.
        View view = (View) HashCodes.elementFromEnd(this.views, 1);
        StaggeredLayoutParams layoutParams = (StaggeredLayoutParams) view.getLayoutParams();
        this.cachedEnd = this.layoutManager.c.b(view);
        // Throws NullPointerException if the view has no layout params, though only after the
        // cache has been set.
        layoutParams.getClass();
    }

    public final void clearCache() {
        this.views.clear();
        this.cachedStart = Integer.MIN_VALUE;
        this.cachedEnd = Integer.MIN_VALUE;
        this.deletedSize = 0;
    }

    public final int findEndVisiblePosition() {
        boolean reversed = this.layoutManager.h;
        ArrayList arrayList = this.views;
        // With h false this scans indices upward from 0; with h true it scans downward from the
        // last index. findStartVisiblePosition uses the opposite directions. For three views and h
        // false, this scans 0, 1, 2.
        return reversed ? findVisiblePosition(arrayList.size() - 1, -1) : findVisiblePosition(0, arrayList.size());
    }

    public final int findStartVisiblePosition() {
        boolean reversed = this.layoutManager.h;
        ArrayList arrayList = this.views;
        return reversed ? findVisiblePosition(0, arrayList.size()) : findVisiblePosition(arrayList.size() - 1, -1);
    }

    // Returns the position of the first view in the range that lies only partly inside the padded area, or -1.
    public final int findVisiblePosition(int start, int end) {
        StaggeredGridLayoutManager staggeredGridLayoutManager = this.layoutManager;
        int startAfterPadding = staggeredGridLayoutManager.c.h();
        int endAfterPadding = staggeredGridLayoutManager.c.f();
        // end is exclusive, so the range (size − 1, −1) covers every index going down. On an empty
        // list both calls give equal bounds, the loop is skipped and −1 is returned.
        int step = end > start ? 1 : -1;
        int position = -1;
        while (start != end) {
            View view = (View) this.views.get(start);
            int childStart = staggeredGridLayoutManager.c.e(view);
            int childEnd = staggeredGridLayoutManager.c.b(view);
            boolean startsBeforeEnd = childStart <= endAfterPadding;
            boolean endsAfterStart = childEnd >= startAfterPadding;
            // The view must overlap the range from startAfterPadding to endAfterPadding yet stick
            // out past one side. With bounds 0..100, a child at 90..120 matches, one at 10..50 is
            // fully inside and skipped, and one at 110..150 does not overlap.
            if (startsBeforeEnd && endsAfterStart && (childStart < startAfterPadding || childEnd > endAfterPadding)) {
                return staggeredGridLayoutManager.getPosition(view);
            }
            start += step;
        }
        return position;
    }

    public final View findFocusableView(int position, int direction) {
        StaggeredGridLayoutManager staggeredGridLayoutManager = this.layoutManager;
        View view = null;
        ArrayList arrayList = this.views;
        // Direction −1 scans from the front and any other value scans from the back. Views are
        // accepted while they have a focusable and lie on the required side of position, which
        // flips with h. The scan stops at the first view that fails and returns the last one
        // accepted, or null. For example, with h false, direction −1, positions 3, 4, 5, position
        // 5 and all views focusable, it returns the view at 4.
        if (direction == -1) {
            int size = arrayList.size();
            for (int index = 0; index < size; index++) {
                View candidate = (View) arrayList.get(index);
                if ((!staggeredGridLayoutManager.h || staggeredGridLayoutManager.getPosition(candidate) > position) && ((staggeredGridLayoutManager.h || staggeredGridLayoutManager.getPosition(candidate) < position) && candidate.hasFocusable())) {
                    view = candidate;
                } else {
                    return view;
                }
            }
        } else {
            for (int index = arrayList.size() - 1; index >= 0; index--) {
                View candidate = (View) arrayList.get(index);
                if ((!staggeredGridLayoutManager.h || staggeredGridLayoutManager.getPosition(candidate) < position) && ((staggeredGridLayoutManager.h || staggeredGridLayoutManager.getPosition(candidate) > position) && candidate.hasFocusable())) {
                    view = candidate;
                } else {
                    return view;
                }
            }
        }
        return view;
    }

    public final int getEndLine(int defaultLine) {
        int line = this.cachedEnd;
        if (line != Integer.MIN_VALUE) {
            return line;
        }
        // An empty list returns the default without caching it, so later calls check the list
        // again.
        if (this.views.size() == 0) {
            return defaultLine;
        }
        calculateCachedEnd();
        return this.cachedEnd;
    }

    public final int getStartLine(int defaultLine) {
        int line = this.cachedStart;
        if (line != Integer.MIN_VALUE) {
            return line;
        }
        ArrayList arrayList = this.views;
        if (arrayList.size() == 0) {
            return defaultLine;
        }
        // The start line comes from c.e of the view at index 0 and is cached until clearCache
        // resets it.
        View view = (View) arrayList.get(0);
        StaggeredLayoutParams layoutParams = (StaggeredLayoutParams) view.getLayoutParams();
        this.cachedStart = this.layoutManager.c.e(view);
        layoutParams.getClass();
        return this.cachedStart;
    }
}
