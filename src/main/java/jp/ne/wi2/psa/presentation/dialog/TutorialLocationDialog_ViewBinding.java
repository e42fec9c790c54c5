/*
 * Binds the location dialog's single positive button to onPositiveButtonClick through a debouncing
 * listener; unbind removes it and throws if called twice.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

/**
 * Holds only one view, since the layout has no close button to bind.
 */
public class TutorialLocationDialog_ViewBinding implements Unbinder {
  private TutorialLocationDialog target;

  private View positiveButtonView;

  public TutorialLocationDialog_ViewBinding(final TutorialLocationDialog target, View source) {
    this.target = target;

    View view;
    view = Utils.findRequiredView(source, R.id.positive_button, "method 'onPositiveButtonClick'");
    positiveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPositiveButtonClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Null target means unbind already ran.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    positiveButtonView.setOnClickListener(null);
    positiveButtonView = null;
  }
}
