/*
 * Supplies the main screen's pager with a new fragment for each page and a tab title for each
 * page, both chosen by a position from 0 to 3 that TITLES defines. For page 2, getItem checks the
 * current server URL and the signed-in user's partner id at the moment the page is created.
 * ServerConfig and TariffManager.userInfo therefore need to be filled before the pager asks for
 * that page.
 */
package com.ua.obvalin.rnet;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.ua.obvalin.rnet.account.AccountFragment;
import com.ua.obvalin.rnet.account.HomeFragment;
import com.ua.obvalin.rnet.account.MediaFragment;
import com.ua.obvalin.rnet.account.MovieListFragment;
import com.ua.obvalin.rnet.account.TvChannelFragment;
import com.ua.obvalin.rnet.api2.TariffManager;
import com.ua.obvalin.rnetmplayer.R;

/**
 * The four pages of the main screen, in the order of its titles: home, TV channels, the media
 * portal and the account. The media portal is the movie server's list where the home page's movie
 * row uses the movie server (backend-a with partner id 0), and the media server's elsewhere. The
 * tabs show the same titles as MainActivity's toolbar, in the app's language.
 */
public class MainPagerAdapter extends FragmentPagerAdapter {

    /**
     * The length of this array is the page count, so a new page needs both a title here and a case
     * in getItem.
     */
    private static final int[] TITLES = {R.string.main, R.string.tv, R.string.mediaportal, R.string.userinfo};

    public MainPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return new HomeFragment();
            case 1:
                return new TvChannelFragment();
            case 2:
                // The URL check is an exact string match, so a URL that differs only by case or a
                // trailing slash gets MediaFragment.
                if (ServerConfig.getBaseUrl().equals("http://backend-a.example/") && TariffManager.userInfo.getPartnerId() == 0) {
                    return new MovieListFragment();
                }
                return new MediaFragment();
            // Every position other than 0, 1 and 2 lands here, including positions out of range.
            default:
                return new AccountFragment();
        }
    }

    @Override
    public int getCount() {
        return TITLES.length;
    }

    @Override
    public CharSequence getPageTitle(int position) {
        // Titles come from AppUtils' localized resources rather than the pager's context, and
        // TITLES[position] throws for any position outside 0 to 3.
        return AppUtils.getLocalizedResources(MainApplication.getInstance()).getString(TITLES[position]);
    }
}
