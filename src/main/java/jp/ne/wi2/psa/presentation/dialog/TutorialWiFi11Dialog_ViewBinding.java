/*
 * Wires the five clickable views in the Wi-Fi tutorial dialog (close, Wi-Fi settings link,
 * OpenRoaming terms link, agree and skip) to the matching handlers, each through its own
 * DebouncingOnClickListener, and removes all of them on unbind. One field keeps each view so that
 * unbind can clear its listener.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class TutorialWiFi11Dialog_ViewBinding implements Unbinder {
  private TutorialWiFi11Dialog target;

  private View view2131296445;

  private View view2131297339;

  private View view2131297338;

  private View view2131296995;

  private View view2131297337;

  public TutorialWiFi11Dialog_ViewBinding(TutorialWiFi11Dialog target, View source) {
    this.target = target;

    // The same local is reused for each lookup, and each result is stored in its own field before
    // the next lookup.
    View view;
    // Every lookup fails with an exception if its id is missing, including views that
    // onCreateDialog has set to GONE.
    view = Utils.findRequiredView(source, R.id.close_button, "method 'onPositiveButtonClick'");
    view2131296445 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPositiveButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_setting_url, "method 'onWiFiSettingsUrl'");
    view2131297339 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWiFiSettingsUrl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_setting_openroaming_term_url, "method 'onOpenRoamingTermsUrl'");
    view2131297338 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenRoamingTermsUrl(p0);
      }
    });
    // positive_button goes to onAgreementButton, which stores the OpenRoaming agreement before the
    // shared exit steps.
    view = Utils.findRequiredView(source, R.id.positive_button, "method 'onAgreementButton'");
    view2131296995 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAgreementButton(p0);
      }
    });
    // The skip view goes to onOpenRoamingSkip, which runs the shared exit steps without storing
    // any agreement.
    view = Utils.findRequiredView(source, R.id.wifi_setting_openroaming_skip, "method 'onOpenRoamingSkip'");
    view2131297337 = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenRoamingSkip(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // target is cleared first, so a second unbind throws before any view is touched.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    // Each of the five views loses its listener and its reference, so no handler can reach the
    // dialog after unbind.
    view2131296445.setOnClickListener(null);
    view2131296445 = null;
    view2131297339.setOnClickListener(null);
    view2131297339 = null;
    view2131297338.setOnClickListener(null);
    view2131297338 = null;
    view2131296995.setOnClickListener(null);
    view2131296995 = null;
    view2131297337.setOnClickListener(null);
    view2131297337 = null;
  }
}
