package jp.ne.wi2.psa.service.logic.vo.api;

import android.net.Uri;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * セッションID取得API(feature/session)レスポンスVO
 */
public class SessionIdVo extends BaseApiResponseVo {

    //レスポンスステータスコード
    private String status_code;
    //セッションID
    private String session_id;

    public SessionIdVo(JSONObject jsonObject) {
        super(jsonObject);
        status_code = JsonUtil.getString(jsonObject, "response_code");
        // Read once here; every URL built later uses this same id.
        session_id = JsonUtil.getString(jsonObject, "session_id");
    }

    public String getStatus_code() {
        return status_code;
    }

    /**
     * 指定URLにセッションIDを付与したURLを返す.
     * <p>
     * The id is added as the query parameter "session_id" (encoded), after any query the URL
     * already has, e.g. "https://host/page?a=1" gives "https://host/page?a=1&amp;session_id=xyz".
     *
     * @param url 遷移先URL
     * @return セッションID付きURL
     */
    public String getSessionIdUrl(String url) {
        // appendQueryParameter adds and never replaces, so a URL that already holds session_id
        // ends with two of them. An empty id still adds "session_id=".
        return Uri.parse(url).buildUpon()
                .appendQueryParameter("session_id", session_id)
                .build()
                .toString();
    }
}
