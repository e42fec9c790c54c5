/*
 * Reads the track-send-judge answer into a response code and up to three send judges, one each for
 * Wi-Fi scan, connect and disconnect events. createJudge builds a Judge only when the key holds a
 * JSON object and returns null otherwise, so callers must null-check each getter. A Judge holds
 * three values: whether to send, the monthly send cap and the send cycle.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * Wi-Fi分析項目送信判定API(feature/track_send_judge)レスポンスVO
 * <p>
 * Each judge ("scan", "connect", "disconnect") is null when the answer does not carry it, so
 * WiFiLog keeps its stored settings for that event type.
 */
public class TrackSendJudgeVo extends BaseApiResponseVo {

    //レスポンスステータスコード
    private final String responseCode;
    //Wi-Fiスキャン
    private final Judge scanJudge;
    //Wi-Fi接続
    private final Judge connectJudge;
    //Wi-Fi切断
    private final Judge disconnectJudge;

    /**
     * The three judges are built independently, so a missing event type leaves the other two
     * intact.
     */
    public TrackSendJudgeVo(JSONObject jsonObject) {
        super(jsonObject);
        responseCode = JsonUtil.getString(jsonObject, "response_code");
        scanJudge = createJudge(jsonObject, "scan");
        connectJudge = createJudge(jsonObject, "connect");
        disconnectJudge = createJudge(jsonObject, "disconnect");
    }

    private static Judge createJudge(JSONObject jsonObject, String name) {
        // A null answer gives null. So do a missing key and a key whose value is not an object,
        // such as "scan": true, because optJSONObject returns null in both cases.
        if (jsonObject == null || jsonObject.optJSONObject(name) == null) {
            return null;
        }
        return new Judge(JsonUtil.getObject(jsonObject, name));
    }

    public String getResponseCode() {
        return responseCode;
    }

    public Judge getScanJudge() {
        return scanJudge;
    }

    public Judge getConnectJudge() {
        return connectJudge;
    }

    public Judge getDisconnectJudge() {
        return disconnectJudge;
    }

    /**
     * イベント種別ごとの送信判定
     */
    public static class Judge {
        //送信するか
        private final boolean isSend;
        //月あたりの最大送信回数
        private final long maxSendCount;
        //送信サイクル(この回数に1回送信)
        private final long sendCycle;

        Judge(JSONObject jsonObject) {
            isSend = JsonUtil.getBoolean(jsonObject, "is_send");
            maxSendCount = JsonUtil.getLong(jsonObject, "max_send_count", 0L);
            sendCycle = JsonUtil.getLong(jsonObject, "send_cycle", 0L);
        }

        public boolean isSend() {
            return isSend;
        }

        public long getMaxSendCount() {
            return maxSendCount;
        }

        public long getSendCycle() {
            return sendCycle;
        }
    }
}
