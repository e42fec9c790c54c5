/*
 * Wires the positive button in the VPN dialog's inflated view to its onPositiveButtonClick and
 * removes that wiring on unbind.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class TutorialVpnDialog_ViewBinding implements Unbinder {
  private TutorialVpnDialog target;

  private View view2131296995;

  public TutorialVpnDialog_ViewBinding(TutorialVpnDialog target, View source) {
    this.target = target;

    View view;
    // Fails with an exception if the layout has no positive_button.
    view = Utils.findRequiredView(source, R.id.positive_button, "method 'onPositiveButtonClick'");
    view2131296995 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPositiveButtonClick(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296995.setOnClickListener(null);
    view2131296995 = null;
  }
}
