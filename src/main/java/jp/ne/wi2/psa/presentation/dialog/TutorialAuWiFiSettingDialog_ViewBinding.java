/*
 * Connects three views of the tutorial dialog's layout, the help link, the Wi-Fi settings button
 * and the close button, to the matching handlers. Each connection uses a debouncing click
 * listener, and each handler is called with the tapped view. The constructor does all three
 * lookups in order and fails on the first id missing from the layout. unbind removes all three
 * listeners and clears the references. The target field doubles as the marker that bindings are
 * live, so unbind works only once.
 */
package jp.ne.wi2.psa.presentation.dialog;

import android.view.View;

import butterknife.Unbinder;
import butterknife.internal.DebouncingOnClickListener;
import butterknife.internal.Utils;

import jp.ne.wi2.psa.R;

public class TutorialAuWiFiSettingDialog_ViewBinding implements Unbinder {

    private TutorialAuWiFiSettingDialog target;

    private View wifiSettingUrlView;
    private View osWifiSettingsView;
    private View closeButtonView;

    public TutorialAuWiFiSettingDialog_ViewBinding(
            final TutorialAuWiFiSettingDialog target, View view) {
        this.target = target;

        this.wifiSettingUrlView =
                Utils.findRequiredView(view, R.id.wifi_setting_url, "method 'onWiFiSettingsUrl'");
        // Debouncing drops rapid repeat taps. The handler itself then disables the view for 3000
        // ms.
        this.wifiSettingUrlView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onWiFiSettingsUrl(v);
                    }
                });
        this.osWifiSettingsView =
                Utils.findRequiredView(view, R.id.os_wifi_settings, "method 'onOsWiFiSettings'");
        this.osWifiSettingsView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onOsWiFiSettings(v);
                    }
                });
        // The close handler reads the checkbox and dismisses, so this id must be present for the
        // dialog to be closable.
        this.closeButtonView =
                Utils.findRequiredView(view, R.id.close_button, "method 'onClose'");
        this.closeButtonView.setOnClickListener(
                new DebouncingOnClickListener() {
                    @Override
                    public void doClick(View v) {
                        target.onClose(v);
                    }
                });
    }

    @Override
    public void unbind() {
        // The bindings are already gone when target is null, and a second call throws.
        if (this.target == null) {
            throw new IllegalStateException("Bindings already cleared.");
        } else {
            this.target = null;

            // Each listener is detached before its reference is cleared, so none of the views
            // keeps the dialog reachable.
            this.wifiSettingUrlView.setOnClickListener(null);
            this.wifiSettingUrlView = null;

            this.osWifiSettingsView.setOnClickListener(null);
            this.osWifiSettingsView = null;

            this.closeButtonView.setOnClickListener(null);
            this.closeButtonView = null;
        }
    }
}
