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

import androidx.fragment.app.Fragment;

import com.bralafen.manydollars.R;
import com.bralafen.manydollars.view.fragment.CategoryFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class HomeActivityTest {

    @Test
    public void launcherShowsTabsSwitchesAndExitsOnSecondBack() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        HomeActivity activity = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName())
                .asSubclass(HomeActivity.class), launch).setup().get();
        LinearLayout tabs = (LinearLayout) activity.navigationBar.getChildAt(1);
        String[] titles = {activity.getString(R.string.tab_hot), activity.getString(R.string.tab_classify),
                activity.getString(R.string.tab_mine)};
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) ((LinearLayout) tabs.getChildAt(i)).getChildAt(1)).getText());
        }
        assertSelected(activity, tabs, 0, R.drawable.ic_board2);

        tabs.getChildAt(1).performClick();
        assertTrue(activity.getSupportFragmentManager().getFragments().get(1) instanceof CategoryFragment);
        assertSelected(activity, tabs, 1, R.drawable.ic_topics);
        assertEquals(R.drawable.ic_board6, iconOf(tabs, 0));

        activity.sendBroadcast(new Intent("do_share"));
        shadowOf(Looper.getMainLooper()).idle();
        assertSelected(activity, tabs, 2, R.drawable.ic_ui_sv);

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.exit_tips), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());

        HomeActivity.startPay(activity);
        assertEquals(HomeActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    private static int iconOf(LinearLayout tabs, int index) {
        ImageView icon = (ImageView) ((LinearLayout) tabs.getChildAt(index)).getChildAt(0);
        return shadowOf(icon.getDrawable()).getCreatedFromResId();
    }

    private static void assertSelected(HomeActivity activity, LinearLayout tabs, int index, int icon) {
        assertEquals(icon, iconOf(tabs, index));
        List<Fragment> fragments = activity.getSupportFragmentManager().getFragments();
        for (int i = 0; i < 3; i++) {
            TextView title = (TextView) ((LinearLayout) tabs.getChildAt(i)).getChildAt(1);
            assertEquals(Color.parseColor(i == index ? "#BA6BC6" : "#8a8a8a"), title.getCurrentTextColor());
            assertEquals(i != index, fragments.get(i).isHidden());
        }
    }
}
