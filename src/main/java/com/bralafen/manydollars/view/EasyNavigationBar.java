/*
 * Lays out a vertical bar whose upper FrameLayout hosts one fragment per tab and whose lower row
 * holds the tab buttons. The chained setters only store values, so every one of them, including
 * the fragment manager, the fragment list, the click listener and both icon arrays, must be called
 * before build. build creates a tab for each title and then selects tab 0. selectTab walks
 * fragmentList and reads the tab, the icon and the title at the same index, so the titles, both
 * icon arrays and the fragments must line up position by position. For example, with three tabs
 * and position 1, fragment 1 is shown, fragments 0 and 2 are hidden, and only tab 1 gets
 * selectIconItems[1] and selectTextColor.
 */
package com.bralafen.manydollars.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.bralafen.manydollars.R;

import java.util.List;

/**
 * 底部导航条：上方是各个tab的fragment，下方是tab的图标和文字。
 */
public class EasyNavigationBar extends LinearLayout {

    private String[] titleItems;
    private int[] normalIconItems;
    private int[] selectIconItems;
    private int normalTextColor;
    private int selectTextColor;
    private OnTabClickListener onTabClickListener;
    private List<Fragment> fragmentList;
    private FragmentManager fragmentManager;

    /**
     * Container for the fragments; selectTab adds each fragment into it by its id.
     */
    private final FrameLayout content;
    private final LinearLayout tabs;

    public EasyNavigationBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(VERTICAL);
        content = new FrameLayout(context);
        // A FragmentTransaction adds fragments by container id, so the frame needs an id before
        // the first selectTab.
        content.setId(R.id.navigation_content);
        // A height of 0 with weight 1 lets the frame take all the height the tab row leaves over.
        addView(content, new LayoutParams(LayoutParams.MATCH_PARENT, 0, 1));
        tabs = new LinearLayout(context);
        addView(tabs, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
    }

    public EasyNavigationBar titleItems(String[] titleItems) {
        this.titleItems = titleItems;
        return this;
    }

    public EasyNavigationBar normalIconItems(int[] normalIconItems) {
        this.normalIconItems = normalIconItems;
        return this;
    }

    public EasyNavigationBar selectIconItems(int[] selectIconItems) {
        this.selectIconItems = selectIconItems;
        return this;
    }

    public EasyNavigationBar normalTextColor(int normalTextColor) {
        this.normalTextColor = normalTextColor;
        return this;
    }

    public EasyNavigationBar selectTextColor(int selectTextColor) {
        this.selectTextColor = selectTextColor;
        return this;
    }

    public EasyNavigationBar onTabClickListener(OnTabClickListener onTabClickListener) {
        this.onTabClickListener = onTabClickListener;
        return this;
    }

    public EasyNavigationBar fragmentList(List<Fragment> fragmentList) {
        this.fragmentList = fragmentList;
        return this;
    }

    public EasyNavigationBar fragmentManager(FragmentManager fragmentManager) {
        this.fragmentManager = fragmentManager;
        return this;
    }

    public EasyNavigationBar build() {
        for (int i = 0; i < titleItems.length; i++) {
            LinearLayout tab = new LinearLayout(getContext());
            tab.setOrientation(VERTICAL);
            tab.setGravity(Gravity.CENTER);
            // The icon must be child 0 and the title child 1, because selectTab reads them back by
            // those indexes and casts them.
            tab.addView(new ImageView(getContext()));
            TextView title = new TextView(getContext());
            title.setText(titleItems[i]);
            tab.addView(title);
            final int position = i;
            // 监听返回true时不切换tab
            tab.setOnClickListener(view -> {
                // onTabClickListener is called on every click with no null check, so it must be
                // set before any tab can be tapped.
                if (!onTabClickListener.onTabClickEvent(view, position)) {
                    selectTab(position);
                }
            });
            // A width of 0 with weight 1 gives every tab an equal share of the row.
            tabs.addView(tab, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        }
        // Adds the fragments and shows the first one at once, so the bar is never shown empty.
        selectTab(0);
        return this;
    }

    public void selectTab(int position) {
        FragmentTransaction transaction = fragmentManager.beginTransaction();
        for (int i = 0; i < fragmentList.size(); i++) {
            Fragment fragment = fragmentList.get(i);
            // Fragments are added only on the first pass; later calls only show and hide them, so
            // no fragment is added twice.
            if (!fragment.isAdded()) {
                transaction.add(content.getId(), fragment);
            }
            if (i == position) {
                transaction.show(fragment);
            } else {
                transaction.hide(fragment);
            }
            LinearLayout tab = (LinearLayout) tabs.getChildAt(i);
            ((ImageView) tab.getChildAt(0)).setImageResource(i == position ? selectIconItems[i] : normalIconItems[i]);
            ((TextView) tab.getChildAt(1)).setTextColor(i == position ? selectTextColor : normalTextColor);
        }
        // Commits synchronously, so the new tab is visible when selectTab returns, and it does not
        // throw if the activity state was already saved.
        transaction.commitNowAllowingStateLoss();
    }

    public interface OnTabClickListener {
        boolean onTabClickEvent(View view, int position);
    }
}
