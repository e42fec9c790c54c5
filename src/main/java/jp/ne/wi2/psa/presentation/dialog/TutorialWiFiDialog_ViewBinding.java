/*
 * Wires five views in the dialog's layout (close, Wi-Fi settings link, OpenRoaming terms link,
 * agreement button and OpenRoaming skip) to the dialog's handler methods. It keeps each view in a
 * field so unbind can detach its listener. The constructor expects a view tree that contains all
 * five ids. After unbind, the target and every view field are null.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

/**
 * Binds the five click targets of TutorialWiFiDialog to their handlers and releases them on
 * unbind.
 */
public class TutorialWiFiDialog_ViewBinding implements Unbinder {
  /**
   * Non-null between construction and unbind; unbind uses null here to detect a second call and
   * throw.
   */
  private TutorialWiFiDialog target;

  private View closeButtonView;

  private View wifiSettingUrlView;

  private View openRoamingTermUrlView;

  private View positiveButtonView;

  private View openRoamingSkipView;

  public TutorialWiFiDialog_ViewBinding(final TutorialWiFiDialog target, View source) {
    this.target = target;

    View view;
    // The close button runs the same handler as a positive click; there is no separate close
    // handler. findRequiredView throws, naming this method in the message, if source lacks the id.
    view = Utils.findRequiredView(source, R.id.close_button, "method 'onPositiveButtonClick'");
    closeButtonView = view;
    // The debouncing listener ignores a second tap that arrives right after the first, so each
    // handler runs once per tap.
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onPositiveButtonClick(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_setting_url, "method 'onWiFiSettingsUrl'");
    wifiSettingUrlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onWiFiSettingsUrl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_setting_openroaming_term_url, "method 'onOpenRoamingTermsUrl'");
    openRoamingTermUrlView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenRoamingTermsUrl(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.positive_button, "method 'onAgreementButton'");
    positiveButtonView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onAgreementButton(p0);
      }
    });
    view = Utils.findRequiredView(source, R.id.wifi_setting_openroaming_skip, "method 'onOpenRoamingSkip'");
    openRoamingSkipView = view;
    view.setOnClickListener(new DebouncingOnClickListener() {
      @Override
      public void doClick(View p0) {
        target.onOpenRoamingSkip(p0);
      }
    });
  }

  @Override
  public void unbind() {
    // Clearing target first means any later unbind call fails instead of touching views that are
    // already null.
    if (target == null) throw new IllegalStateException("Bindings already cleared.");
    target = null;

    closeButtonView.setOnClickListener(null);
    closeButtonView = null;
    wifiSettingUrlView.setOnClickListener(null);
    wifiSettingUrlView = null;
    openRoamingTermUrlView.setOnClickListener(null);
    openRoamingTermUrlView = null;
    positiveButtonView.setOnClickListener(null);
    positiveButtonView = null;
    openRoamingSkipView.setOnClickListener(null);
    openRoamingSkipView = null;
  }
}
