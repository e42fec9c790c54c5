/*
 * Shows one tutorial image as a page of the about-this-app pager. init maps a page index to a
 * drawable id in the arguments, onCreateView inflates the image layout and shows that drawable,
 * and cleanView clears image drawables on the stored root view. cleanView runs both on the freshly
 * inflated layout and again in onDestroy.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;

/**
 * 本アプリについて を 表示する TutorialFragment
 * */
public class AppTutorialInnerFragment extends Fragment {

  /**
   * Bundle key written by init and read in onCreateView.
   */
  public static final String IMAGE_RESOURCE = "image_resource";
  /**
   * Root of the inflated layout. It is kept so onDestroy can reach the same views through
   * cleanView.
   */
  private View layoutView;

  /**
   * Indices 0 to 3 pick the four tutorial drawables. Any other index leaves the arguments empty,
   * and getInt then reads the default, 0.
   */
  public static AppTutorialInnerFragment init(int val) {
    final AppTutorialInnerFragment truitFrag = new AppTutorialInnerFragment();
    final Bundle args = new Bundle();
    switch (val) {
      case 0:
        args.putInt(IMAGE_RESOURCE, R.drawable.app_tutorial_1_2);
        break;
      case 1:
        args.putInt(IMAGE_RESOURCE, R.drawable.app_tutorial_2);
        break;
      case 2:
        args.putInt(IMAGE_RESOURCE, R.drawable.app_tutorial_3);
        break;
      case 3:
        args.putInt(IMAGE_RESOURCE, R.drawable.app_tutorial_4_2);
        break;
    }
    truitFrag.setArguments(args);
    return truitFrag;
  }

  @Override
  public View onCreateView(LayoutInflater inflater,
                           ViewGroup container, Bundle savedInstanceState) {
    this.layoutView = inflater.inflate(R.layout.fragment_top_tutorial, container, false);
    // Runs before the image is set, so nothing set here is cleared.
    cleanView();
    ImageView topTutorial = (ImageView) layoutView.findViewById(R.id.top_tutorial);
    int res;
    try {
      // ArrayIndexOutOfBoundsException from this read falls back to the first tutorial image.
      res = getArguments().getInt(IMAGE_RESOURCE);
    } catch (ArrayIndexOutOfBoundsException e) {
      res = R.drawable.app_tutorial_1_2;
    }
    BitmapFactory.decodeResource(getResources(), res);
    topTutorial.setImageResource(res);
    return layoutView;
  }

  /**
   * {@inheritDoc}
   */
  @Override
  public void onDestroy() {
    super.onDestroy();
    // Uses the layoutView stored by the most recent onCreateView. It does nothing if no view was
    // ever created.
    cleanView();
  }

  /**
   * 使用した画像リソースの解放を行う
   */
  private void cleanView() {

    // Acts only when the root view itself is an ImageView. In that case each findViewById below
    // can match only the root, because it compares its own id.
    if (layoutView instanceof ImageView) {

      ImageView topTutorial, topTutorial2, topTutorial3, topTutorial4;
      topTutorial = (ImageView) layoutView.findViewById(R.id.top_tutorial);
      topTutorial2 = (ImageView) layoutView.findViewById(R.id.top_tutorial2);
      topTutorial3 = (ImageView) layoutView.findViewById(R.id.top_tutorial3);
      topTutorial4 = (ImageView) layoutView.findViewById(R.id.top_tutorial4);

      // Each lookup gives null when no view has that id, so each clear is guarded separately.
      if (topTutorial != null) {
        topTutorial.setImageDrawable(null);
      }
      if (topTutorial2 != null) {
        topTutorial2.setImageDrawable(null);
      }
      if (topTutorial3 != null) {
        topTutorial3.setImageDrawable(null);
      }
      if (topTutorial4 != null) {
        topTutorial4.setImageDrawable(null);
      }

    }

  }
}
