package jp.ne.wi2.psa.service.logic.vo.base;

import org.json.JSONObject;

/**
 * APIレスポンスVOの基底クラス.
 * <p>
 * Each VO is built from the JSONObject that MainThreadCallback hands to onSuccess (the answer body
 * plus "response_code" and, when the Date header parses, "response_time"). Subclasses read their
 * own keys from it with JsonUtil; nested row classes use the no-argument constructor.
 */
public abstract class BaseApiResponseVo {

    /**
     * 行データなど、レスポンス全体を持たないVO用.
     */
    protected BaseApiResponseVo() {
    }

    /**
     * @param jsonObject APIレスポンス
     */
    protected BaseApiResponseVo(JSONObject jsonObject) {
    }
}
