/*
 * Binds the help-link, system Wi-Fi settings and close buttons to onWiFiSettingsUrl,
 * onOsWiFiSettings and onClose. The constructor throws if any of the three views is missing from
 * the layout, so all three must stay in it. unbind clears all three listeners and references and
 * refuses to run twice.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

/**
 * Binds the help link, OS settings and close buttons to their dialog handlers.
 */
public class TutorialEapSettingsDialog_ViewBinding implements Unbinder {
  /**
   * Cleared to null by unbind, which marks the binding as spent.
   */
  private TutorialEapSettingsDialog target;

  private View wifiSettingUrlView;

  private View osWifiSettingsView;

  private View closeButtonView;

  public TutorialEapSettingsDialog_ViewBinding(final TutorialEapSettingsDialog target, View source) {
    this.target = target;

    View view;
    // The third argument only names the handler in the exception that is thrown when the view is
    // absent.
    view = Utils.findRequiredView(source, R.id.wifi_setting_url, "method 'onWiFiSettingsUrl'");
    wifiSettingUrlView = view;
    // On top of this debounce, the handler also disables the view for 3000 ms, which blocks taps
    // that come later.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWiFiSettingsUrl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.os_wifi_settings, "method 'onOsWiFiSettings'");
    osWifiSettingsView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOsWiFiSettings(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.close_button, "method 'onClose'");
    closeButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onClose(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // A second unbind throws instead of silently doing nothing.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    wifiSettingUrlView.setOnClickListener(null);
    wifiSettingUrlView = null;
    osWifiSettingsView.setOnClickListener(null);
    osWifiSettingsView = null;
    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
  }
}
