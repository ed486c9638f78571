/*
 * Robolectric tests for two screen parts: a RecyclerView grid whose column count depends on the
 * adaptive-grid setting and its width, and a checkbox preference whose bound title may wrap. The
 * grid helper builds an activity, stores the setting, lays the view out 2000 px wide and returns
 * the resulting span count.
 */
package com.cymevo.djdangdutkoplooffline;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceViewHolder;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ScreenPartsTest {
    /**
     * Kept as a field so the re-attach test can reach the view the helper built.
     */
    private RecyclerView recyclerView;

    /** A base of 2 columns on a 2000 px wide grid: 3 columns give the cell nearest 1200 px / 2. */
    private int columnsAt2000Pixels(boolean adaptive) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
                .putBoolean(DisplayUtils.PREF_ADAPTIVE_GRID, adaptive).commit();
        recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 2);
        recyclerView.setLayoutManager(layoutManager);
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(2000, ViewGroup.LayoutParams.MATCH_PARENT));
        // Idling lets measure and layout run, so the width and span count reflect the 2000 px
        // size.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(2000, recyclerView.getWidth());
        return layoutManager.getSpanCount();
    }

    @Test
    public void gridPicksItsColumnCountByTheAdaptiveSetting() {
        // Traced: 2000/3 ≈ 667 px is nearer 600 than 2000/2 = 1000 or 2000/4 = 500, giving 3; with
        // the setting off the base of 2 is kept.
        assertEquals(3, columnsAt2000Pixels(true));
        assertEquals(2, columnsAt2000Pixels(false));
    }

    /** Attached again once 1000 px wide, the count is worked out from the base of 2, not from 3. */
    @Test
    public void gridStartsFromItsBaseCountWhenAttachedAgain() {
        columnsAt2000Pixels(true);
        RecyclerView.LayoutManager layoutManager = recyclerView.getLayoutManager();
        recyclerView.setLayoutParams(new FrameLayout.LayoutParams(1000, ViewGroup.LayoutParams.MATCH_PARENT));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(1000, recyclerView.getWidth());
        // Detaching and re-attaching the same manager makes it recompute; from a base of 2 at 1000
        // px, 1000/2 = 500 is nearest 600, so 2.
        recyclerView.setLayoutManager(null);
        recyclerView.setLayoutManager(layoutManager);
        assertEquals(2, ((ColumnGridLayoutManager) layoutManager).getSpanCount());
    }

    @Test
    public void checkboxPreferenceTitleWraps() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        TextView title = new TextView(activity);
        title.setId(android.R.id.title);
        // setSingleLine caps the view at one line, so the MAX_VALUE check below shows binding
        // lifted that cap.
        title.setSingleLine(true);
        FrameLayout item = new FrameLayout(activity);
        item.addView(title);
        CustomCheckboxPreference preference = new CustomCheckboxPreference(activity);
        preference.setTitle("A long title that should wrap over several lines");

        preference.onBindViewHolder(PreferenceViewHolder.createInstanceForTests(item));

        assertEquals("A long title that should wrap over several lines", title.getText().toString());
        assertEquals(Integer.MAX_VALUE, title.getMaxLines());
    }
}
