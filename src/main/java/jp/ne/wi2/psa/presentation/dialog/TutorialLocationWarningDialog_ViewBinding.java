/*
 * Wires the close button in the dialog's inflated view to its onPositiveButtonClick and removes
 * that wiring on unbind.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class TutorialLocationWarningDialog_ViewBinding implements Unbinder {
  private TutorialLocationWarningDialog target;

  private View view2131296449;

  public TutorialLocationWarningDialog_ViewBinding(TutorialLocationWarningDialog target,
                                                   View source) {
    this.target = target;

    View view;
    // findRequiredView fails with an exception if the layout has no view with this id.
    view = Utils.findRequiredView(source, R.id.colose_button, "method 'onPositiveButtonClick'");
    view2131296449 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPositiveButtonClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target is cleared first, so a second unbind throws instead of touching the view again.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296449.setOnClickListener(null);
    view2131296449 = null;
  }
}
