// Stand-in for the Repro SDK (io.repro.android, not served): only the members the first-commit
// SDK files call.
package io.repro.android.message.panel;

import org.json.JSONObject;

/**
 * The panel of a control-group variant: users in the control group are counted as reached but
 * are shown nothing, so the panel has only the shared fields.
 */
public class ControlGroupPanel extends MessagePanel {
    ControlGroupPanel(JSONObject json, boolean dismissible) {
        super(json, dismissible);
    }
}
