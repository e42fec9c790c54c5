/*
 * Supplies the tutorial pager with the page count given by the caller, builds each page with
 * MainTutorialFragment.init from its position, and gives every page an empty title.
 */
package jp.ne.wi2.psa.presentation.activity.home;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

import jp.ne.wi2.psa.presentation.fragment.home.MainTutorialFragment;

public class TopActivityAdapter extends FragmentPagerAdapter {

	private int PAGE_COUNT;

	/**
	 * ページャービューのアダプタクラス
	 *
	 *
	 */
	public TopActivityAdapter(FragmentManager fm, int pageCount) {
		super(fm);
		PAGE_COUNT = pageCount;
	}

	@Override
	public Fragment getItem(int position) {
		return MainTutorialFragment.init(position);
	}

	@Override
	public int getCount() {
		return PAGE_COUNT;
	}

	@Override
	public CharSequence getPageTitle(int position) {
		return "";
	}

}
