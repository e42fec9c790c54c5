/*
 * Holds the version-check answer: the response code, the required app version and the update type.
 * They are read once into public final fields, which callers access directly with no getters.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * バージョン取得API(feature/version)レスポンスVO
 */
public class VersionVo extends BaseApiResponseVo {

    /** レスポンスステータスコード */
    public final String mResponseCode;
    /** 必要なアプリバージョン(例: "1.15.5") */
    public final String mRequiredVersion;
    /** 更新種別。"force"の場合は強制アップデート、それ以外は任意アップデート */
    public final String mUpdateType;

    /**
     * The fields are final, so a newer answer needs a new instance.
     */
    public VersionVo(JSONObject jsonObject) {
        super(jsonObject);
        mResponseCode = JsonUtil.getString(jsonObject, "response_code");
        mRequiredVersion = JsonUtil.getString(jsonObject, "required_version");
        mUpdateType = JsonUtil.getString(jsonObject, "update_type");
    }
}
