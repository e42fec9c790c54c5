/*
 * Wires the settings button in the dialog's inflated view to its onAppSettings and removes that
 * wiring on unbind.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class TutorialOppoSettingFaqDialog_ViewBinding implements Unbinder {
  private TutorialOppoSettingFaqDialog target;

  private View view2131296351;

  public TutorialOppoSettingFaqDialog_ViewBinding(TutorialOppoSettingFaqDialog target,
      View source) {
    this.target = target;

    View view;
    // Fails with an exception if the layout has no app_setting_button.
    view = Utils.findRequiredView(source, R.id.app_setting_button, "method 'onAppSettings'");
    view2131296351 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAppSettings(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws, because target was already cleared by the first.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    view2131296351.setOnClickListener(null);
    view2131296351 = null;
  }
}
