/*
 * Holds the session-URL answer: its response code and a URL that carries a logged-in session. Both
 * values are read once in the constructor.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * セッションURL取得API(account/sessionurl)レスポンスVO
 */
public class SessionUrlVo extends BaseApiResponseVo {

    //レスポンスステータスコード
    private String status_code;
    //ログイン済みセッション付きのURL
    private String url;

    /**
     * Both values are never null: a missing key reads as "".
     */
    public SessionUrlVo(JSONObject jsonObject) {
        // The base constructor takes the answer but reads nothing from it, so every field comes
        // from the lines below.
        super(jsonObject);
        status_code = JsonUtil.getString(jsonObject, "response_code");
        url = JsonUtil.getString(jsonObject, "url");
    }

    public String getStatus_code() {
        return status_code;
    }

    public String getUrl() {
        return url;
    }
}
