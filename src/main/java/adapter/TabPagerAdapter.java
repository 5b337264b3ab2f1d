/*
 * Creates a fresh TokenPageFragment for each tab, with the page count fixed when the adapter is
 * built.
 */
package adapter;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import pager.TokenPageFragment;

/**
 * Pages of the Notes/Coins token picker on the load, unload and send screens: page 0 picks notes,
 * page 1 coins. tabCount is the number of tabs the screen added.
 */
public class TabPagerAdapter extends FragmentStatePagerAdapter {

    private final int tabCount;

    public TabPagerAdapter(Context context, FragmentManager fragmentManager, int tabCount) {
        // With this behavior only the visible page reaches the resumed state; the other pages stay
        // started.
        super(fragmentManager, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT);
        this.tabCount = tabCount;
    }

    @NonNull
    @Override
    public Fragment getItem(int position) {
        // Only position 1 passes true. Position 0, and any other index, passes false.
        return TokenPageFragment.newInstance(position == 1);
    }

    @Override
    public int getCount() {
        return tabCount;
    }
}
