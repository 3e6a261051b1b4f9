/*
 * Chooses a grid column count at layout time. Starting from the requested count, it tries up to
 * nine counts and keeps the one whose column width (RecyclerView width divided by the count) is
 * closest to the screen width divided by the requested count. The count is recomputed when the
 * RecyclerView attaches, and once more from a one-shot layout listener if the view has no width
 * yet. The requested count stays in spanCount, while adjusted counts go straight to the
 * superclass.
 */
package com.melvetia.sultan_omani;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * An extension of {@link GridLayoutManager} that will reference a {@link RecyclerView} and adjust the span
 * count so that the column width comes closest to the screen width divided by the requested span count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Inner class rather than static, so it can read the outer spanCount and call the enclosing
     * manager's superclass setter.
     */
    final protected class ColumnLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public ColumnLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            View contentView = recyclerView;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older releases use the
            // deprecated name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                contentView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                contentView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            // the view now has a width, so the span count can be recalculated. The superclass setter
            // leaves spanCount at the requested count, so each adjustment starts from that count.
            ColumnGridLayoutManager.super.setSpanCount(getAdjustedSpanCount(spanCount));
        }
    }

    /**
     * Starts as an empty reference, so get returns null until attach; being weak, it does not keep
     * a detached RecyclerView in memory.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    protected int spanCount;

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected final int getAdjustedSpanCount(int span) {
        int adjustedSpanCount = span;
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView != null) {
            int recyclerViewWidth = recyclerView.getWidth();
            // Before the first layout the width is 0, so the requested count is returned unchanged
            // and a listener retries after layout; if the width is still 0 then, another listener
            // is registered.
            if (recyclerViewWidth == 0) {
                ColumnLayoutListener columnLayoutListener = new ColumnLayoutListener(recyclerView);
                ViewTreeObserver viewTreeObserver = recyclerView.getViewTreeObserver();
                viewTreeObserver.addOnGlobalLayoutListener(columnLayoutListener);
            } else {
                Context context = recyclerView.getContext();
                // When ScreenUtils says not to adjust, the requested count is kept.
                if (ScreenUtils.shouldAdjustColumns(context)) {
                    recyclerViewWidth = recyclerView.getWidth();
                    int idealViewWidth = ScreenUtils.getScreenWidth(context) / span;
                    int minimumSpan = span;
                    int minimumDeltaWidth = Integer.MAX_VALUE;
                    int prevDeltaWidth = Integer.MAX_VALUE;

                    // Tries counts span through span+8 and stops once the gap grows. Example:
                    // requested 3 on a 1080-wide screen gives ideal 360; a 1440-wide view gives
                    // gaps 120, 0 and 72 for 3, 4 and 5, so the loop breaks at 5 and returns 4.
                    for (int diff = 0; diff < 9; diff++) {
                        int testSpanCount = span + diff;
                        int viewWidth = recyclerViewWidth / testSpanCount;
                        int deltaWidth = Math.abs(viewWidth - idealViewWidth);
                        if (deltaWidth < minimumDeltaWidth) {
                            minimumDeltaWidth = deltaWidth;
                            minimumSpan = testSpanCount;
                        } else if (deltaWidth > prevDeltaWidth) {
                            break;
                        }
                        prevDeltaWidth = deltaWidth;
                    }
                    adjustedSpanCount = minimumSpan;
                } else {
                    recyclerViewWidth = recyclerView.getWidth();
                }
            }
        }

        return adjustedSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);
        this.recyclerViewRef = new WeakReference<>(recyclerView);
        super.setSpanCount(getAdjustedSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        this.recyclerViewRef = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Records the requested count; adjustments go to the superclass setter and leave it.
        this.spanCount = spanCount;
    }
}
