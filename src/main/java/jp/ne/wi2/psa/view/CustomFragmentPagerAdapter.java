package jp.ne.wi2.psa.view;

import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.fragment.WebViewAreaFragment;
import jp.ne.wi2.psa.presentation.fragment.home.HomeTopStatusFragment;
import jp.ne.wi2.psa.presentation.fragment.setting.MenuFragment;

/**
 * The three Home tabs: 0 Wi-Fi area (web page), 1 Home status, 2 Menu. getItem returns the same
 * fragment for a position every time, the one the pager actually shows, so callers can cast and
 * call it.
 */
public class CustomFragmentPagerAdapter extends FragmentPagerAdapter {

    private static final int TAB_AREA = 0;
    private static final int TAB_HOME = 1;
    private static final int TAB_MENU = 2;

    /**
     * One slot per tab; the array length is also the tab count.
     */
    private final Fragment[] fragments = new Fragment[3];

    public CustomFragmentPagerAdapter(FragmentManager fm) {
        super(fm);
    }

    @Override
    public Fragment getItem(int position) {
        // A position outside 0 to 2 throws ArrayIndexOutOfBoundsException here, so the switch
        // default is only reached for 2.
        if (fragments[position] == null) {
            switch (position) {
                case TAB_AREA:
                    fragments[position] = WebViewAreaFragment.newInstance(
                            ResourceUtil.getString(R.string.url_wifi_area));
                    break;
                case TAB_HOME:
                    fragments[position] = new HomeTopStatusFragment();
                    break;
                case TAB_MENU:
                default:
                    fragments[position] = new MenuFragment();
                    break;
            }
        }
        return fragments[position];
    }

    /**
     * After the activity is recreated the pager reuses the fragments the FragmentManager restored
     * instead of calling getItem; those are kept so getItem returns them.
     */
    @Override
    public Object instantiateItem(ViewGroup container, int position) {
        Fragment fragment = (Fragment) super.instantiateItem(container, position);
        // Replaces any instance getItem made earlier with the one the pager actually attached, so
        // the Init methods reach the visible fragment rather than an unattached copy.
        fragments[position] = fragment;
        return fragment;
    }

    @Override
    public int getCount() {
        return fragments.length;
    }

    /**
     * Area tab opened: the page goes back to the start of the area map.
     */
    public void InitArea() {
        // May create the fragment if the pager has not yet; it then has no view and nothing is
        // loaded.
        Fragment fragment = getItem(TAB_AREA);
        if (fragment instanceof WebViewAreaFragment) {
            CanScrollWebView webView = ((WebViewAreaFragment) fragment).getWebView();
            // getView() is null before the fragment's view exists or after it is destroyed;
            // loading is skipped then.
            if (webView != null && fragment.getView() != null) {
                webView.loadUrl(ResourceUtil.getString(R.string.url_wifi_area));
            }
        }
    }

    /**
     * Home tab opened: the status screen starts over.
     */
    public void InitHome() {
        Fragment fragment = getItem(TAB_HOME);
        if (fragment instanceof HomeTopStatusFragment) {
            ((HomeTopStatusFragment) fragment).sendMessageInitHome();
        }
    }

    /**
     * Menu tab opened: the menu goes back to its list and reloads the account.
     */
    public void InitMenu() {
        Fragment fragment = getItem(TAB_MENU);
        if (fragment instanceof MenuFragment) {
            ((MenuFragment) fragment).sendMessageInitMenu();
        }
    }

    /**
     * Home shown again (swipe, permission granted): its status is read again.
     */
    public void homeRefresh() {
        Fragment fragment = getItem(TAB_HOME);
        if (fragment instanceof HomeTopStatusFragment) {
            ((HomeTopStatusFragment) fragment).sendMessageRefreshHome();
        }
    }
}
