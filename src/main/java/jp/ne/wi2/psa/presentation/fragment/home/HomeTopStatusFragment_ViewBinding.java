/*
 * Binds views from a fragment's layout to the fragment's fields, sends banner clicks to the
 * fragment's handler methods, and undoes all of it in unbind. The constructor looks up each view
 * by id in the given source view and assigns it straight into the target's fields. Most banners
 * also get a click listener, and their views are kept in this object's own fields. That way unbind
 * can remove each listener after the target's fields are cleared. Construction must come first,
 * and unbind may run only once per instance.
 */
package jp.ne.wi2.psa.presentation.fragment.home;

import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

/**
 * The target must already be inflated: each required lookup fails if its id is missing from the
 * source layout.
 */
public class HomeTopStatusFragment_ViewBinding implements Unbinder {
  /**
   * Non-null from construction until unbind. unbind sets it to null, so it also records whether
   * the bindings are still live.
   */
  private HomeTopStatusFragment target;

  /**
   * Kept only so unbind can detach the click listener. The target's field drops its own reference
   * to the same view at that point.
   */
  private View banner2View;
  private View banner3View;
  private View banner6View;
  private View banner7View;
  private View banner8View;
  private View banner9View;
  private View banner10View;
  private View banner11View;
  private View banner12View;
  private View banner13View;
  private View banner15View;
  private View banner17View;
  private View banner20View;

  /**
   * Plain views (the VPN state block and trial-plan block) are bound first, then each clickable
   * banner in id order. An exception from any lookup stops the constructor, leaving the later
   * fields unassigned.
   */
  public HomeTopStatusFragment_ViewBinding(final HomeTopStatusFragment target, View source) {
    this.target = target;

    target.mHomeVpnStateBackground = Utils.findRequiredViewAsType(source, R.id.home_vpn_state_background, "field 'mHomeVpnStateBackground'", LinearLayout.class);
    target.mHomeVpnState = Utils.findRequiredViewAsType(source, R.id.home_vpn_state, "field 'mHomeVpnState'", TextView.class);
    target.mHomeVpnStateSwitch = Utils.findRequiredViewAsType(source, R.id.home_vpn_state_switch, "field 'mHomeVpnStateSwitch'", Switch.class);
    target.mHomePlanTrial = Utils.findRequiredViewAsType(source, R.id.home_plan_trial, "field 'mHomePlanTrial'", LinearLayout.class);
    target.mHomePlanTrialDay = Utils.findRequiredViewAsType(source, R.id.home_plan_trial_day, "field 'mHomePlanTrialDay'", TextView.class);
    // Reused for each clickable banner: the same View instance goes to the target field, to the
    // private field and to the listener registration.
    View view;
    // The description string names both the field and the handler, so a missing view can be traced
    // to either one.
    view = Utils.findRequiredView(source, R.id.banner2, "field 'mBanner2' and method 'onBanner2Click'");
    // castView checks that the view found is an ImageView before it is stored in the target.
    target.mBanner2 = Utils.castView(view, R.id.banner2, "field 'mBanner2'", ImageView.class);
    banner2View = view;
    // ButterKnife's DebouncingOnClickListener drops further clicks that arrive before the current
    // one finishes. A fast double tap therefore calls the handler once.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        // The view passed to the handler is the view that was clicked, so handlers receive their
        // own banner view.
        target.onBanner2Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner3, "field 'mBanner3' and method 'onBanner3Click'");
    target.mBanner3 = Utils.castView(view, R.id.banner3, "field 'mBanner3'", ImageView.class);
    banner3View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner3Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner6, "field 'mBanner6' and method 'onBanner6Click'");
    target.mBanner6 = Utils.castView(view, R.id.banner6, "field 'mBanner6'", ImageView.class);
    banner6View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner6Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner7, "field 'mBanner7' and method 'onBanner7Click'");
    target.mBanner7 = Utils.castView(view, R.id.banner7, "field 'mBanner7'", ImageView.class);
    banner7View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner7Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner8, "field 'mBanner8' and method 'onBanner8Click'");
    target.mBanner8 = Utils.castView(view, R.id.banner8, "field 'mBanner8'", ImageView.class);
    banner8View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner8Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner9, "field 'mBanner9' and method 'onBanner9Click'");
    target.mBanner9 = Utils.castView(view, R.id.banner9, "field 'mBanner9'", ImageView.class);
    banner9View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner9Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner10, "field 'mBanner10' and method 'onBanner10Click'");
    target.mBanner10 = Utils.castView(view, R.id.banner10, "field 'mBanner10'", ImageView.class);
    banner10View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner10Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner11, "field 'mBanner11' and method 'onBanner11Click'");
    target.mBanner11 = Utils.castView(view, R.id.banner11, "field 'mBanner11'", ImageView.class);
    banner11View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner11Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner12, "field 'mBanner12' and method 'onBanner12Click'");
    target.mBanner12 = Utils.castView(view, R.id.banner12, "field 'mBanner12'", ImageView.class);
    banner12View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner12Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner13, "field 'mBanner13' and method 'onBanner13Click'");
    target.mBanner13 = Utils.castView(view, R.id.banner13, "field 'mBanner13'", ImageView.class);
    banner13View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner13Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner15, "field 'mBanner15' and method 'onBanner15Click'");
    target.mBanner15 = Utils.castView(view, R.id.banner15, "field 'mBanner15'", ImageView.class);
    banner15View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner15Click(clicked);
      }
    });
    // Banner 16 is bound as a field only. It gets no click listener and no private reference, so
    // unbind only nulls the target field.
    target.mBanner16 = Utils.findRequiredViewAsType(source, R.id.banner16, "field 'mBanner16'", ImageView.class);
    view = Utils.findRequiredView(source, R.id.banner17, "field 'mBanner17' and method 'onBanner17Click'");
    target.mBanner17 = Utils.castView(view, R.id.banner17, "field 'mBanner17'", ImageView.class);
    banner17View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner17Click(clicked);
      }
    });
    view = Utils.findRequiredView(source, R.id.banner20, "field 'mBanner20' and method 'onBanner20Click'");
    target.mBanner20 = Utils.castView(view, R.id.banner20, "field 'mBanner20'", ImageView.class);
    banner20View = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View clicked) {
        target.onBanner20Click(clicked);
      }
    });
  }

  /**
   * Releases every reference the constructor created, so the fragment's fields no longer hold
   * views from a destroyed layout.
   */
  @Override
  public void unbind() {
    HomeTopStatusFragment target = this.target;
    // A second call fails here, before any field is touched. Clearing twice is therefore reported,
    // not ignored.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    // Cleared first, so an exception later in this method still leaves the binding marked as
    // cleared.
    this.target = null;

    // The order matches the constructor, including mBanner16, which has no listener to remove.
    target.mHomeVpnStateBackground = null;
    target.mHomeVpnState = null;
    target.mHomeVpnStateSwitch = null;
    target.mHomePlanTrial = null;
    target.mHomePlanTrialDay = null;
    target.mBanner2 = null;
    target.mBanner3 = null;
    target.mBanner6 = null;
    target.mBanner7 = null;
    target.mBanner8 = null;
    target.mBanner9 = null;
    target.mBanner10 = null;
    target.mBanner11 = null;
    target.mBanner12 = null;
    target.mBanner13 = null;
    target.mBanner15 = null;
    target.mBanner16 = null;
    target.mBanner17 = null;
    target.mBanner20 = null;

    // Each stored view has its listener set to null before the reference is dropped. This keeps
    // the view from calling back into a target whose bindings are gone.
    banner2View.setOnClickListener(null);
    banner2View = null;
    banner3View.setOnClickListener(null);
    banner3View = null;
    banner6View.setOnClickListener(null);
    banner6View = null;
    banner7View.setOnClickListener(null);
    banner7View = null;
    banner8View.setOnClickListener(null);
    banner8View = null;
    banner9View.setOnClickListener(null);
    banner9View = null;
    banner10View.setOnClickListener(null);
    banner10View = null;
    banner11View.setOnClickListener(null);
    banner11View = null;
    banner12View.setOnClickListener(null);
    banner12View = null;
    banner13View.setOnClickListener(null);
    banner13View = null;
    banner15View.setOnClickListener(null);
    banner15View = null;
    banner17View.setOnClickListener(null);
    banner17View = null;
    banner20View.setOnClickListener(null);
    banner20View = null;
  }
}
