/*
 * Robolectric tests of the parameter menu screen, each building
 * ParameterExpandableListViewActivity through start and then reading its ExpandableListView
 * adapter. The first test checks the group count, that only the current layer's row is
 * highlighted, and that no group opens for a top-level layer. It then checks that the row's arrow
 * opens StormDetailActivity in info mode, and that clicking the row itself finishes with RESULT_OK
 * carrying the row's description and type. The second test checks that a layer found inside a
 * submenu expands that group.
 */
package com.ralsaria.pflotsh.library_a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ParameterExpandableListViewActivityTest {

    /** Started with the extras MapsActivity.openParameterList puts on its intent. */
    private static ParameterExpandableListViewActivity start(String productType, String layerType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ParameterExpandableListViewActivity.class);
        intent.putExtra(ParameterExpandableListViewActivity.EXTRA_TYPE, productType);
        intent.putExtra(ParameterExpandableListViewActivity.EXTRA_OLD_TYPE, layerType);
        return Robolectric.buildActivity(ParameterExpandableListViewActivity.class, intent).setup().get();
    }

    @Test
    public void beachMenuShowsCurrentLayerAndReturnsThePick() {
        ParameterExpandableListViewActivity activity = start("beach", "SIGWAVEHGT");
        ExpandableListView list = activity.findViewById(R.id.list_view);
        // The beach menu has 14 top-level groups.
        assertEquals(14, list.getExpandableListAdapter().getGroupCount());

        // Passing a null convertView makes the adapter inflate a fresh row, so the checks read
        // only that row's own views; group 4 is the current layer SIGWAVEHGT and gets the
        // highlight colour.
        View waves = list.getExpandableListAdapter().getGroupView(4, false, null, list);
        assertEquals("Waves", ((TextView) waves.findViewById(R.id.title)).getText().toString());
        assertNotNull(((ImageView) waves.findViewById(R.id.icon)).getDrawable());
        assertEquals(activity.getResources().getColor(R.color.highlight), ((ColorDrawable) waves.getBackground()).getColor());
        View wind = list.getExpandableListAdapter().getGroupView(5, false, null, list);
        // A group that is not the current layer has no background at all, rather than a
        // transparent one.
        assertNull(wind.getBackground());
        // SIGWAVEHGT is a top-level entry, so no group is expanded.
        for (int i = 0; i < 14; i++) {
            assertFalse(list.isGroupExpanded(i));
        }

        // The arrow opens the detail screen instead of choosing the layer; the mode travels under
        // the stormDetailIntent key and the row's type under "type".
        wind.findViewById(R.id.arrow).performClick();
        Intent info = shadowOf(activity).getNextStartedActivity();
        assertEquals(StormDetailActivity.class.getName(), info.getComponent().getClassName());
        assertEquals("info", info.getStringExtra("com.ralsaria.pflotsh.stormDetailIntent"));
        assertEquals("meanwind", info.getStringExtra("type"));

        // Clicking the row body (position 5, id 5) returns the pick to the caller.
        list.performItemClick(wind, 5, 5);
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertEquals("wind", shadowOf(activity).getResultIntent().getStringExtra("description"));
        assertEquals("meanwind", shadowOf(activity).getResultIntent().getStringExtra("type"));
    }

    @Test
    public void layerInsideASubMenuOpensThatGroup() {
        // TMP2m is inside group 1's submenu in the ecmwf menu, so that group starts expanded.
        ExpandableListView list = start("ecmwf", "TMP2m").findViewById(R.id.list_view);
        assertTrue(list.isGroupExpanded(1));
        // For "observations" no group is expanded.
        list = start("ecmwf", "observations").findViewById(R.id.list_view);
        for (int i = 0; i < list.getExpandableListAdapter().getGroupCount(); i++) {
            assertFalse(list.isGroupExpanded(i));
        }
    }
}
