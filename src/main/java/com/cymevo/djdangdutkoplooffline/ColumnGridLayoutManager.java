package com.cymevo.djdangdutkoplooffline;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

@SuppressWarnings("WeakerAccess")
public class ColumnGridLayoutManager extends GridLayoutManager
{
    /**
     * A weak reference, so the manager never keeps a detached RecyclerView alive.
     */
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);
    @SuppressWarnings("FieldCanBeLocal")
    protected int spanCount;

    public ColumnGridLayoutManager(final Context context, final int spanCount)
    {
        super(context, spanCount);
    }

    @Override
    public void setSpanCount(final int spanCount)
    {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(final RecyclerView recyclerView)
    {
        super.onAttachedToWindow(recyclerView);

        recyclerViewRef = new WeakReference<>(recyclerView);
        // The computed count goes to the grid alone, so a later attach starts again from the base.
        super.setSpanCount(computeSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(final RecyclerView recyclerView, final RecyclerView.Recycler recycler)
    {
        super.onDetachedFromWindow(recyclerView, recycler);

        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Returns the base count unchanged when detached, when adaptive grids are off, or when the
     * view has no width yet. A width of zero schedules a rerun after layout. baseSpanCount must be
     * at least 1.
     */
    final protected int computeSpanCount(final int baseSpanCount)
    {
        int result = baseSpanCount;

        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
        {
            // Ignore
        }
        else if (recyclerView.getWidth() == 0)
        {
            // Grid view not yet created - use global on-layout listener to update number of columns
            // once it has been created.
            ViewTreeObserver observer = recyclerView.getViewTreeObserver();
            observer.addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
        }
        else
        {
            // Compute span count (number of columns) based on the size of a cell
            final Context context = recyclerView.getContext();
            if (DisplayUtils.isAdaptiveGridEnabled(context))
            {
                final int gridViewWidthInPixels = recyclerView.getWidth();
                // Example: a desired grid width of 1200 px with base 2 gives 600 px cells. On a
                // 1080 px view, 2 columns give 540 px (diff 60) and 3 give 360 px (diff 240), so
                // the loop stops and keeps 2.
                final int desiredGridCellWidthInPixels = DisplayUtils.getDesiredGridWidthInPixels(context) / baseSpanCount;

                // Pick the column count whose cell width is nearest our desired width
                int numColumns = baseSpanCount;
                int bestDiff = Integer.MAX_VALUE;
                int prevDiff = Integer.MAX_VALUE;
                // Tries at most 9 counts and never returns fewer than the base. Cell width only
                // shrinks as columns increase, so a growing diff ends the search.
                for (int spanCount = baseSpanCount; spanCount < baseSpanCount + 9; spanCount++)
                {
                    int gridCellWidthInPixels = gridViewWidthInPixels / spanCount;
                    int diff = Math.abs(gridCellWidthInPixels - desiredGridCellWidthInPixels);
                    if (diff < bestDiff)
                    {
                        bestDiff = diff;
                        numColumns = spanCount;
                    }
                    else if (diff > prevDiff)
                    {
                        // We've found nearest - no need to keep checking
                        break;
                    }
                    prevDiff = diff;
                }

                result = numColumns;
            }
        }

        return result;
    }

    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener
    {
        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout()
        {
            // Removes itself first so it runs once. If the width is still zero, computeSpanCount
            // registers a fresh updater.
            // Remove our observer - view tree observers live longer than views.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
            {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else
            {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(computeSpanCount(spanCount));
        }

        private RecyclerView recyclerView;

        public SpanCountUpdater(RecyclerView recyclerView)
        {
            this.recyclerView = recyclerView;
        }

    }
}
