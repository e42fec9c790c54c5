/*
 * Holds an app review response: a display value, an NG reason and a cause message with its title,
 * read from snake_case keys into camelCase fields.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

public class AppReviewVo extends BaseApiResponseVo {

    public String display;
    public String ngReason;
    public String causeMessage;
    public String causeMessageTitle;

    /**
     * The fields are public and not final, so callers can read or overwrite them directly; the
     * getters return their current values.
     */
    public AppReviewVo(JSONObject jsonObject) {
        super(jsonObject);
        display = JsonUtil.getString(jsonObject, "display");
        ngReason = JsonUtil.getString(jsonObject, "ng_reason");
        causeMessage = JsonUtil.getString(jsonObject, "cause_message");
        causeMessageTitle = JsonUtil.getString(jsonObject, "cause_message_title");
    }

    public String getDisplay() {
        return this.display;
    }

    public String getNgReason() {
        return this.ngReason;
    }

    public String getCauseMessage() {
        return this.causeMessage;
    }

    public String getCauseMessageTitle() {
        return this.causeMessageTitle;
    }
}
