package com.renrarex.mp3;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts the number of columns on tablets.
 * <p>
 * The span count set by the caller is used as the base value. On tablets this class tries to
 * find the span count whose column width best matches the preferred column width derived from
 * the screen dimensions; on other devices the base span count is kept.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * Method to set up the span count
     *
     * @param spanCount the span count, also kept as the base value for later recalculations
     * @see GridLayoutManager#setSpanCount(int)
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // This goes through the override, so the calculated count is also stored in spanCount.
        setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // Once the view is detached, calculateSpanCount returns the base value unchanged.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Calculates the number of columns according to the screen dimensions and the device,
     * taking into account the span count <i>base</i> value.
     * If the view has not been laid out yet, the calculation is repeated after layout.
     * @param initialSpanCount the initial span count to be used if is not a multi columns layout
     * @return the multi column layout number of columns
     */
    protected final int calculateSpanCount(int initialSpanCount) {
        RecyclerView recyclerView = recyclerViewRef.get();
        int finalSpanCount = initialSpanCount;
        if (recyclerView == null) {
            return finalSpanCount;
        }
        // A width of 0 means the view has not been laid out yet. The listener below repeats the
        // calculation once the width is known.
        if (recyclerView != null && recyclerView.getWidth() != 0) {
            Context context = recyclerView.getContext();
            if (DisplayUtils.isTablet(context)) {
                int spanCount = 0;
                int oldDistance = Integer.MAX_VALUE;
                int distance = 0;
                finalSpanCount = initialSpanCount;
                final int width = recyclerView.getWidth();
                int resolution = DisplayUtils.getScreenWidth(context);
                final int preferredSize = resolution / initialSpanCount;
                // The search tries the base count up to base+8 and stops as soon as the distance
                // grows. On a tie the earlier count is kept. For example, with screen width 1200
                // and base 3, the preferred size is 400. On a view 1000 wide, 3 columns gives 333
                // (distance 67) and 4 gives 250 (distance 150), so the result is 3.
                while (spanCount < MAX_NUMBER_OF_COLUMNS_INCREMENT) {
                    distance = Math.abs(width / (initialSpanCount + spanCount) - preferredSize);
                    if (distance < oldDistance) {
                        oldDistance = distance;
                        finalSpanCount = initialSpanCount + spanCount;
                    } else if (distance > oldDistance)
                        return finalSpanCount;
                    spanCount++;
                }
            }
        } else {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new LayoutListener(recyclerView));
        }
        return finalSpanCount;
    }

    protected final class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public LayoutListener(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        @SuppressWarnings("deprecation")
        public final void onGlobalLayout() {
            // Runs once: the width is known now, so recalculate the span count
            // removeGlobalOnLayoutListener is the only removal method below API 16. The listener
            // is removed first so it runs only once.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            GridLayoutManager gridLayoutManager = (GridLayoutManager) recyclerView.getLayoutManager();
            gridLayoutManager.setSpanCount(calculateSpanCount(ColumnGridLayoutManager.this.spanCount));
        }
    }

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<RecyclerView>(null);
    protected int spanCount;
    public static final int MAX_NUMBER_OF_COLUMNS_INCREMENT = 9;
}
