/*
 * Checks the span count that ColumnGridLayoutManager settles on after it lays out a RecyclerView
 * twice as wide as the screen. With a tablet qualifier the count grows from the 3 passed in to 6,
 * and with a phone qualifier it stays at 3.
 */
package com.renrarex.mp3;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
public class ColumnGridLayoutManagerTest {

    /** The span count once a grid twice the screen's width has been laid out. */
    private static int spanCountOfAWideGrid() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        RecyclerView recyclerView = new RecyclerView(activity);
        ColumnGridLayoutManager layoutManager = new ColumnGridLayoutManager(activity, 3);
        recyclerView.setLayoutManager(layoutManager);
        int screenWidth = activity.getResources().getDisplayMetrics().widthPixels;
        // Twice the screen width, so the grid is wider than the display it sits on.
        activity.setContentView(recyclerView, new ViewGroup.LayoutParams(screenWidth * 2, 400));
        // Idling the main looper runs the pending layout pass that sets the span count.
        shadowOf(Looper.getMainLooper()).idle();
        return layoutManager.getSpanCount();
    }

    @Test
    @Config(qualifiers = "sw720dp-w1280dp-h800dp")
    public void onATabletTheColumnsFollowTheWidth() {
        assertEquals(6, spanCountOfAWideGrid());
    }

    @Test
    @Config(qualifiers = "w360dp-h640dp")
    public void onAPhoneTheBaseCountStays() {
        assertEquals(3, spanCountOfAWideGrid());
    }
}
