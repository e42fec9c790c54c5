/*
 * Holds the parsed form of the markup API's JSON reply: a success flag and the rendered HTML taken
 * from results.message.rendered_html. parse is lenient. A missing or non-boolean success reads as
 * false, and any missing level of the HTML path leaves html null instead of throwing, so callers
 * check both success and isBlank.
 */
package io.repro.android.message.markup;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class MarkupResponse implements Serializable {

    public boolean success;
    public MarkupData data = new MarkupData();

    public static MarkupResponse parse(JSONObject json) {
        MarkupResponse response = new MarkupResponse();
        response.success = json.optBoolean("success", false);
        try {
            response.data.body.html = json.getJSONObject("results").getJSONObject("message").getString("rendered_html");
        } catch (JSONException e) {
            response.data.body.html = null;
        }
        return response;
    }

    public static class MarkupData implements Serializable {
        public MarkupBody body = new MarkupBody();

        public static class MarkupBody implements Serializable {
            public String html;

            /**
             * Treats null, empty and whitespace-only html alike; a string of spaces and newlines
             * counts as blank.
             */
            public boolean isBlank() {
                return html == null || html.trim().length() == 0;
            }
        }
    }
}
