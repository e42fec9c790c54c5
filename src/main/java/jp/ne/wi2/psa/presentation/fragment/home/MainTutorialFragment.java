/*
 * Shows one full-screen tutorial image inside the main screen's tutorial. The page index passed to
 * init decides which drawable id goes into the fragment arguments, and onCreateView reads that id
 * back into the ImageView.
 */
package jp.ne.wi2.psa.presentation.fragment.home;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;

import jp.ne.wi2.psa.R;

/**
 * Main画面チュートリアルFragment
 */
public class MainTutorialFragment extends Fragment {

  /**
   * Bundle key shared by init and onCreateView.
   */
  public static final String IMAGE_RESOURCE = "image_resource";

  /**
   * Indices 0 to 3 map to the four tutorial drawables. For any other value nothing is put, and
   * Bundle.getInt then returns its default, 0.
   */
  public static MainTutorialFragment init(int val) {
    final MainTutorialFragment truitFrag = new MainTutorialFragment();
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
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    View root = inflater.inflate(R.layout.fragment_top_tutorial, container, false);
    ImageView topTutorial = (ImageView) root.findViewById(R.id.top_tutorial);
    int res;
    try {
      // If this read throws ArrayIndexOutOfBoundsException, the first tutorial image is used
      // instead.
      res = getArguments().getInt(IMAGE_RESOURCE);
    } catch (ArrayIndexOutOfBoundsException e) {
      res = R.drawable.app_tutorial_1_2;
    }
    topTutorial.setImageResource(res);
    return root;
  }
}
