/*
 * Shows the about-this-app tutorial as a four-page ViewPager under a header whose back button pops
 * this fragment off the back stack. The pager is created hidden. displayPager makes it visible,
 * either right away when the transition has no animation resource or when the transition animation
 * ends, so the pages never appear mid-transition. The child fragments are built up front by the
 * inner adapter and placed through the child fragment manager.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Context;
import android.os.Bundle;
import android.os.Parcelable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * 本アプリについてTutorialFragment
 */
public class AppTutorialFragment extends Fragment implements ViewPager.OnPageChangeListener {
  /**
   * Tag used for every log line this fragment writes.
   */
  private static final String LOG_TAG = "AppTutorialFragment";

  /**
   * Set in onCreateView. displayPager relies on it, so it must run after the view has been
   * created.
   */
  ViewPager pager;

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {

    View layout = inflater.inflate(R.layout.fragment_app_tutorial, container, false);

    View indicator = layout.findViewById(R.id.app_tutorial_header);
    CustomTextView title = (CustomTextView) indicator.findViewById(R.id.header_title);
    title.setText(R.string.about_app_function);
    View backButton = indicator.findViewById(R.id.header_back_button);
    backButton.setOnClickListener(new CustomOnClickListener() {
      @Override
      public void doClick(View v) {
        // Returns to the back stack entry that existed before this fragment was added.
        getFragmentManager().popBackStack();
      }
    });

    // FragmentManager
    FragmentManager fm = getChildFragmentManager();
    // ViewPager に PagerAdapter を指定
    AppTutorialPagerAdapter adapter = new AppTutorialPagerAdapter(fm);

    // Kept GONE until displayPager runs, from onCreateAnimation or from its animation listener.
    pager = (ViewPager) layout.findViewById(R.id.app_tutorial_view_pager);
    pager.setVisibility(View.GONE);
    pager.setAdapter(adapter);
    pager.addOnPageChangeListener(this);
    //オフスクリーンの設定
    pager.setOffscreenPageLimit(4);

    return layout;
  }

  @Override
  public void onDestroyView() {
    super.onDestroyView();
  }

  @Override
  public void onPageScrollStateChanged(int state) {
    // ステートが変化する時に呼ばれる(IDLE->DRAGGING, DRAGGING->SETTLING, SETTLING->IDLE など)
  }

  /**
   * Logs every scroll frame, so it runs many times during a single swipe.
   */
  @Override
  public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
    // ページがスクロールされた時に呼ばれる
    Log.d(LOG_TAG, "onPageScrolled position=" + position + "positionOffset=" + positionOffset);
  }

  @Override
  public void onPageSelected(int position) {
    // 表示されるページが変化した時に呼ばれる
    Log.d(LOG_TAG, "onPageSelected() position=" + position);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onStart() {
    super.onStart();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onResume() {
    super.onResume();
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onAttach(Context context) {
    super.onAttach(context);
  }

  /**
   * Serves four pages from child fragments that are created once in the constructor, not on demand
   * in getItem.
   */
  private class AppTutorialPagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Index i holds the page for tutorial index i, 0 to 3.
     */
    ArrayList<AppTutorialInnerFragment> fragments = new ArrayList<>();

    public AppTutorialPagerAdapter(FragmentManager fm) {
      super(fm);
      // The bound 4 must match getCount and the four cases in AppTutorialInnerFragment.init.
      for (int i = 0; i < 4; i++) {
        fragments.add(AppTutorialInnerFragment.init(i));
      }
    }

    @Override
    public Fragment getItem(int position) {
      // Valid for positions 0 to 3 only. The same instance is returned every time it is asked for.
      return fragments.get(position);
    }

    @Override
    public int getCount() {
      return 4;
    }

    @Override
    public CharSequence getPageTitle(int position) {
      // Pages carry no titles.
      return "";
    }

    @Override
    public Parcelable saveState() {
      // Returning null means the adapter saves no page state, so nothing is restored from it on
      // recreation.
      return null;
    }

  }

  /**
   * Runs for both entering and exiting transitions. Either path ends by making the pager visible.
   */
  @Override
  public Animation onCreateAnimation(int transit, boolean enter, int nextAnim) {
    // A zero nextAnim means no animation resource, so the default transition is used and
    // onAnimationEnd never runs. In that case the pager is shown right away.
    if (nextAnim == 0) {
      displayPager();
      return null;
    }

    // Loads the transition resource so a listener can be attached before it is handed back to the
    // framework.
    Animation animation = AnimationUtils.loadAnimation(getActivity(), nextAnim);
    animation.setAnimationListener(new Animation.AnimationListener() {

      @Override
      public void onAnimationStart(Animation animation) {
        Log.d(LOG_TAG, "Animation started.");
      }

      @Override
      public void onAnimationRepeat(Animation animation) {
        Log.d(LOG_TAG, "Animation repeating.");
      }

      @Override
      public void onAnimationEnd(Animation animation) {
        Log.d(LOG_TAG, "Animation ended.");
        // The hidden pager is made visible once the animation ends.
        displayPager();
      }
    });

    return animation;

  }

  /**
   * Only changes visibility, so calling it more than once does no harm. pager must already be set.
   */
  public void displayPager() {
    pager.setVisibility(View.VISIBLE);
  }

}
