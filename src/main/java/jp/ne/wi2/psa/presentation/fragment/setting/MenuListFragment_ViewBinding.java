/*
 * Binds the menu_disaster_option view to the mDisasterOption field of a MenuListFragment and
 * clears it on unbind; findRequiredViewAsType throws if the view is missing or of another type.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.view.HighlightLinearLayout;

public class MenuListFragment_ViewBinding implements Unbinder {
  private MenuListFragment target;

  public MenuListFragment_ViewBinding(MenuListFragment target, View source) {
    this.target = target;

    target.mDisasterOption = Utils.findRequiredViewAsType(source, R.id.menu_disaster_option, "field 'mDisasterOption'", HighlightLinearLayout.class);
  }

  @Override
  public void unbind() {
    MenuListFragment target = this.target;
    // A second unbind throws, because the first one set target to null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    this.target = null;

    target.mDisasterOption = null;
  }
}
