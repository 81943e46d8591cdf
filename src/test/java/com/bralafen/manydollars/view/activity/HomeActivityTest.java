/*
 * Runs the launcher activity under Robolectric and checks the home tabs: the first tab starts
 * selected, a click and then a "do_share" broadcast move the selection, the first back press only
 * warns and the second finishes, and startPay targets HomeActivity. assertSelected checks, for
 * every tab, its title, colour, icon and whether its fragment is hidden.
 */
package com.bralafen.manydollars.view.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.os.Looper;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.bralafen.manydollars.R;
import com.bralafen.manydollars.view.fragment.CategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherShowsTabsSwitchesAndExitsOnSecondBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // The class comes from the manifest's launch intent, so asSubclass throws if the launcher
        // is not HomeActivity or a subclass; setup() takes the activity through create, start and
        // resume.
        HomeActivity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(HomeActivity.class), launch).setup().get();
        // Child 1 of navigationBar is taken as the row of tabs, so the test depends on that layout
        // order.
        LinearLayout tabs = (LinearLayout) activity.navigationBar.getChildAt(1);
        assertSelected(activity, tabs, 0);
        tabs.getChildAt(1).performClick();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof CategoryFragment);
        assertSelected(activity, tabs, 1);
        activity.sendBroadcast(new Intent("do_share"));
        // The broadcast is delivered through the main looper, so idle() must run before the third
        // tab (index 2) can show as selected.
        shadowOf(Looper.getMainLooper()).idle();
        assertSelected(activity, tabs, 2);

        // Back is pressed twice in a row: the first press shows exit_tips and leaves the activity
        // running, and only the second finishes it.
        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        // The activity is already finishing here, but the shadow still records the start, and only
        // its target class is checked.
        HomeActivity.startPay(activity);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    // titles stay; only the selected tab has its selected icon and colour, and only its fragment shows
    private static void assertSelected(HomeActivity activity, LinearLayout tabs, int index) {
        // The three arrays are indexed by tab position. For index 1, tab 1 must show ic_topics in
        // #BA6BC6, while tabs 0 and 2 show ic_board6 and ic_ui_sv2 in #8a8a8a with their fragments
        // hidden.
        int[] titles = {R.string.tab_hot, R.string.tab_classify, R.string.tab_mine};
        int[] normal = {R.drawable.ic_board6, R.drawable.ic_topics_u, R.drawable.ic_ui_sv2};
        int[] selected = {R.drawable.ic_board2, R.drawable.ic_topics, R.drawable.ic_ui_sv};
        for (int i = 0; i < 3; i++) {
            LinearLayout tab = (LinearLayout) tabs.getChildAt(i);
            TextView title = (TextView) tab.getChildAt(1);
            assertEquals(activity.getString(titles[i]), title.getText().toString());
            assertEquals(Color.parseColor(i == index ? "#BA6BC6" : "#8a8a8a"), title.getCurrentTextColor());
            // The drawable's shadow gives the resource id it was loaded from, so the icon can be
            // compared by id.
            assertEquals(i == index ? selected[i] : normal[i],
                    shadowOf(((ImageView) tab.getChildAt(0)).getDrawable()).getCreatedFromResId());
            // The fragment manager's list must be in tab order for index i to match tab i.
            assertEquals(i != index, activity.getSupportFragmentManager().getFragments().get(i).isHidden());
        }
    }
}
