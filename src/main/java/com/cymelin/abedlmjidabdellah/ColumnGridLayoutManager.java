/*
 * Extends GridLayoutManager so that, on wide screens, the column count is chosen to make columns
 * about as wide as the screen width divided by the current count. The count is recalculated each
 * time the manager is attached to a RecyclerView; if the view has no width yet, a one-shot global
 * layout listener repeats the calculation after layout. The chosen count is stored through
 * setSpanCount and becomes the starting point of the next calculation.
 */
package com.cymelin.abedlmjidabdellah;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Selects the number of columns in a {@link android.support.v7.widget.GridLayoutManager}
 * whose column width comes closest to a target column width.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Weak, so the manager does not keep a detached RecyclerView alive; it holds null before
     * attaching and after detaching, and then calculateSpanCount returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int columns) {
        super(context, columns);
        recyclerViewRef = new WeakReference<>(null);
    }

    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView _recyclerView) {
            recyclerView = _recyclerView;
        }

        /**
         * Removes itself first, so it runs once for each registration; the removal method has a
         * different name before Jelly Bean.
         */
        @SuppressWarnings("deprecation")
        @SuppressLint("NewApi")
        @Override
        public final void onGlobalLayout() {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            final GridLayoutManager layoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            layoutManager.setSpanCount(calculateSpanCount(spanCount));
        }
    }

    /**
     * Tries counts from spanCount up to spanCount + 8 and keeps the one whose column width is
     * closest to the target, stopping once the difference starts to grow.
     */
    protected final int calculateSpanCount(final int spanCount) {
        final RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null) {
            return spanCount;
        }

        final int recyclerViewWidth = recyclerView.getWidth();
        if (recyclerViewWidth == 0) {
            // not laid out yet, so recalculate once the layout is done
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(
                    new SpanCountListener(recyclerView));
            return spanCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isWideScreen(context)) {
            // The target width comes from the full screen width, while candidates are measured
            // against the view's own width.
            int desiredDimension = ScreenUtils.getScreenWidth(context) / spanCount;

            int finalSpanCount = spanCount;
            int minimumDiff = Integer.MAX_VALUE;
            // prevDiff starts at the maximum, so the first candidate is always taken and cannot
            // trigger the break.
            int prevDiff = minimumDiff;

            int i;
            int candidate, itemWidth, diff;
            // Example: a 1200 px screen and spanCount 3 give a target of 400; in a 2000 px view,
            // count 3 gives 666 (diff 266), 4 gives 500 (100), 5 gives 400 (0), and 6 gives 333
            // (67), which exceeds 0, so the loop stops and 5 is returned.
            for (i = 0; i < 9; i++) {
                candidate = spanCount + i;
                itemWidth = recyclerViewWidth / candidate; //width per item at current span count

                // if this width is closer to the desired column width than the
                // current closest one, take this span count; stop once the
                // difference starts growing again
                diff = Math.abs(itemWidth - desiredDimension);
                if (diff < minimumDiff) {
                    finalSpanCount = candidate;
                    minimumDiff = diff;
                }
                else if (diff > prevDiff) {
                    break;
                }
                prevDiff = diff;
            }
            return finalSpanCount;
        }
        else {
            recyclerView.getWidth();
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        recyclerViewRef = new WeakReference<>(recyclerView);
        setSpanCount(calculateSpanCount(spanCount));
    }

    @SuppressLint("NewApi")
    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Keeps the field equal to the superclass count, so each later calculation starts from the
        // count last applied.
        this.spanCount = spanCount;
    }
}
