/*
 * Checks ColumnGridLayoutManager and DetachingRecyclerView inside a real activity layout run by
 * Robolectric. show() builds a fresh list each time and idles the main looper so that layout has
 * run. The test's screen qualifiers then decide whether the column count changes. Detaching the
 * list from its parent must clear its adapter while its views go back to the pool.
 */
package com.welverio.syakirdaulay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * The track list's grid adapts its columns on tablets, and the list drops its adapter when
 * detached.
 */
@RunWith(RobolectricTestRunner.class)
public class RecyclerGridTest {
    /**
     * These are set by show(), so every test calls it first.
     */
    private FrameLayout root;
    private DetachingRecyclerView list;
    private ColumnGridLayoutManager grid;

    /** A 1200 px wide list of 8 items asking for 3 columns, laid out in an activity. */
    private void show() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        root = new FrameLayout(activity);
        activity.setContentView(root);
        list = new DetachingRecyclerView(activity);
        // Three is the requested count; the tablet test expects the grid to replace it.
        grid = new ColumnGridLayoutManager(activity, 3);
        list.setLayoutManager(grid);
        list.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View item = new View(parent.getContext());
                item.setLayoutParams(new RecyclerView.LayoutParams(-1, 50));
                return new RecyclerView.ViewHolder(item) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { }

            @Override
            public int getItemCount() {
                return 8;
            }
        });
        // A fixed pixel size, which equals dp under the mdpi qualifier used below.
        root.addView(list, new FrameLayout.LayoutParams(1200, 400));
        // Layout is posted to the main looper, so without this idle the span count and children
        // would not be settled yet.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    @Config(qualifiers = "sw600dp-w1200dp-h800dp-mdpi")
    public void tabletGetsClosestCountAndKeepsItOnReattach() {
        show();
        // reference width 800 / 3 = 266 wanted; 1200 / 5 = 240 is closer than 1200 / 4 = 300
        assertEquals(5, grid.getSpanCount());
        // Removing and re-adding the list must not change the adapted count, so the count is
        // recomputed the same way or kept.
        root.removeView(list);
        root.addView(list);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(5, grid.getSpanCount());
    }

    @Test
    public void phoneKeepsRequestedCount() {
        show();
        assertEquals(3, grid.getSpanCount());
    }

    @Test
    public void detachedListHasNoAdapter() {
        show();
        // Children must exist first, or the pool check below would prove nothing.
        assertTrue(list.getChildCount() > 0);
        root.removeView(list);
        assertNull(list.getAdapter());
        // View type 0 is the only type the adapter uses; after the adapter is dropped, its views
        // are expected to sit in the pool.
        assertTrue(list.getRecycledViewPool().getRecycledViewCount(0) > 0);
    }
}
