/*
 * Turns a device list response into DeviceInfoVo entries, one per element of the "list" array and
 * kept in the order getObjectList returns them, together with the top-level response_code.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * リストで返ってきたJSONを画面側で扱いやすいようにまとめたクラスです
 */
public class DeviceInfoListVo extends BaseApiResponseVo {

    private String LOG_TAG = "DeviceInfoListVo";

    /**
     * デバイス情報のリスト
     */
    private ArrayList<DeviceInfoVo> deviceInfoList = new ArrayList<>();
    //レスポンスステータスコード
    private String statusCode;

    /**
     * コンストラクター
     * @param jsonObject
     */
    public DeviceInfoListVo(JSONObject jsonObject) {
        super(jsonObject);
        List<JSONObject> deviceList = JsonUtil.getObjectList(jsonObject, "list");
        statusCode = JsonUtil.getString(jsonObject, "response_code");
        // deviceInfoList is initialised at its declaration, so it is empty rather than null when
        // the loop adds nothing.
        for (JSONObject deviceInfo : deviceList) {
            deviceInfoList.add(new DeviceInfoVo(deviceInfo));
        }
    }

    /**
     * デバイス情報のリスト
     * @return
     */
    public ArrayList<DeviceInfoVo> getDeviceInfoList() {
        // Returns the field itself, so callers that add or remove entries change this object's
        // list.
        return deviceInfoList;
    }

    /**
     * レスポンスステータスコード
     * @return
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * リクエストレスポンスを表すクラス
     */
    public class DeviceInfoVo extends BaseApiResponseVo {

        //レスポンスのクライアントID
        private String id;
        //デバイスID
        private String device_id;

        /**
         * コンストラクター
         * @param jsonObject
         */
        public DeviceInfoVo(JSONObject jsonObject) {
            // Reads only id and device_id. No super call is written, so BaseApiResponseVo's
            // no-argument constructor runs and this entry's JSON is not passed to the base class.
            this.id = JsonUtil.getString(jsonObject, "id");
            this.device_id = JsonUtil.getString(jsonObject, "device_id");
        }

        /**
         * デフォルトコンストラクター
         */
        public DeviceInfoVo() {
        }

        /**
         * レスポンスのクライアントID
         * @return
         */
        public String getId() {
            return id;
        }

        /**
         * デバイスID
         * @return
         */
        public String getDeviceId() {
            return device_id;
        }
    }
}
