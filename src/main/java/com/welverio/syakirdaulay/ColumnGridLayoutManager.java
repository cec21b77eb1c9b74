package com.welverio.syakirdaulay;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid whose span count on tablets is adapted to the RecyclerView's measured width. On other
 * devices it keeps the requested count.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {


    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerViewRef;

    /**
     * @param context The current context, will be used to access resources.
     * @param noSpanCount The requested span count.
     */
    public ColumnGridLayoutManager(Context context, int noSpanCount) {
        super(context, noSpanCount);
        // A weak reference does not keep a detached RecyclerView alive. It starts as an empty
        // reference, so get() can be called before attach.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Sets the span count and remembers it as the requested span count.
     * @param noSpanCount The desired span count without accounting for orientation.
     */
    @Override
    public void setSpanCount(int noSpanCount) {
        super.setSpanCount(noSpanCount);
        // Only requested counts land here (the constructor's too); computed counts go to
        // super.setSpanCount, so every computation starts from the requested count.
        this.spanCount = noSpanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * Returns the number of spans whose cell width is closest to the reference width
     * divided by the provided number of spans.
     * @param noSpanCount The desired span count without accounting for orientation.
     */
    protected final int computeSpanCount(int noSpanCount) {
        int newSpanCount;
        RecyclerView view = recyclerViewRef.get();
        if(view == null)
            newSpanCount = noSpanCount;
        else if(view.getWidth() == 0) {
            // not laid out yet: recompute once the layout is done
            ViewTreeObserver observer = view.getViewTreeObserver();
            ViewTreeObserver.OnGlobalLayoutListener listener = new GlobalLayoutListener(view);
            observer.addOnGlobalLayoutListener(listener);
            newSpanCount = noSpanCount;
        } else {
            Context context = view.getContext();
            if(DisplayUtils.isTablet(context)) {
                // pick the span count whose cell width is closest to the desired cell width
                int spanCount = noSpanCount;
                int parentWidth = view.getWidth();
                // noSpanCount must be positive. Only counts from noSpanCount to noSpanCount + 8
                // are tried, so the result is never lower than requested. For example, with
                // reference width 1200 and noSpanCount 3, the desired width is 400. With
                // parentWidth 1800 the diffs are 200, 50, 40 and then 100, so the loop stops and
                // picks 5.
                int desiredCellWidth = DisplayUtils.getReferenceWidth(context) / noSpanCount;
                int closestSpanCount = spanCount;
                int closestDiff = Integer.MAX_VALUE;
                int lastDiff = Integer.MAX_VALUE;
                for(int candidateSpanCount = spanCount, diffIter = 0;
                        diffIter < 9;
                        ++diffIter, ++candidateSpanCount) {
                    int candidateCellWidth = parentWidth / candidateSpanCount;
                    int diff = Math.abs(candidateCellWidth - desiredCellWidth);
                    if(diff < closestDiff) {
                        closestSpanCount = candidateSpanCount;
                        closestDiff = diff;
                    }
                    else if(diff > lastDiff)
                        // moving away from the desired width: bail early
                        break;
                    // lastDiff is updated only on iterations that do not break.
                    lastDiff = diff;
                }
                newSpanCount = closestSpanCount;
            } else {
                // otherwise keep the requested span count
                newSpanCount = noSpanCount;
            }
        }
        return newSpanCount;
    }

    /**
     * Fires once, after the first layout with a real width, and then removes itself.
     */
    protected final class GlobalLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
        // removeGlobalOnLayoutListener is deprecated; removeOnGlobalLayoutListener requires API level 16
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            View view = recyclerView;
            // Before API 16 only the deprecated removal method exists.
            if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                view.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            else
                view.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }
        public GlobalLayoutListener(RecyclerView view) {
            recyclerView = view;
        }
        private RecyclerView recyclerView;
    }
}
