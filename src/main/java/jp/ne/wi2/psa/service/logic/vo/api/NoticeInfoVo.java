/*
 * Parses a notice list response. Each element of the notice_detail array becomes a Notice with a
 * title, delivery date, action type, message and URL, kept in the order getObjectList returns
 * them. The top-level response_code is kept alongside the list.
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
public class NoticeInfoVo extends BaseApiResponseVo {

    /**
     * お知らせ情報のリスト
     */
    private ArrayList<Notice> noticeInfoList = new ArrayList<>();
    //レスポンスステータスコード
    private String statusCode;

    /**
     * お知らせ情報のリスト
     *
     * @return
     */
    public ArrayList<Notice> getNoticeInfoList() {
        // Returns the field itself; because the list is created at its declaration, it is empty
        // rather than null when there are no notices.
        return noticeInfoList;
    }

    /**
     * レスポンスステータスコード
     *
     * @return
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * コンストラクター
     *
     * @param jsonObject
     */
    public NoticeInfoVo(JSONObject jsonObject) {
        super(jsonObject);
        List<JSONObject> noticeList = JsonUtil.getObjectList(jsonObject, "notice_detail");
        // The status code comes from the top-level response_code, not from any notice element.
        this.statusCode = JsonUtil.getString(jsonObject, "response_code");
        for (JSONObject notice : noticeList) {
            // Notice is an inner class, so each entry is created within this instance.
            this.noticeInfoList.add(new Notice(notice));
        }
    }

    /**
     * お知らせを表すクラス
     */
    public class Notice extends BaseApiResponseVo {
        //タイトル
        private String title;
        //お知らせ配信日時
        private String deliverydate;
        //アクションタイプ
        private String actionType;
        //内容
        private String message;
        //URL
        private String url;

        /**
         * コンストラクター
         *
         * @param jsonObject
         */
        public Notice(JSONObject jsonObject) {
            // No super call is written, so BaseApiResponseVo's no-argument constructor runs and
            // this notice's JSON is not passed to the base class.
            this.title = JsonUtil.getString(jsonObject, "title");
            this.deliverydate = JsonUtil.getString(jsonObject, "deliverydate");
            // Every hyphen is replaced, so a date in the form yyyy-MM-dd is stored as yyyy/MM/dd.
            // replaceAll treats "-" as a regex, but a lone hyphen matches itself. A time part
            // without hyphens is left as it was.
            this.deliverydate = this.deliverydate.replaceAll("-", "/");
            this.actionType = JsonUtil.getString(jsonObject, "action_type");
            this.message = JsonUtil.getString(jsonObject, "message");
            this.url = JsonUtil.getString(jsonObject, "url");
        }

        /**
         * タイトル
         *
         * @return
         */
        public String getTitle() {
            return title;
        }

        /**
         * お知らせ配信日時
         *
         * @return
         */
        public String getDeliverydate() {
            // Returns the slash form made in the constructor, not the text the server sent.
            return deliverydate;
        }

        /**
         * アクションタイプ
         *
         * @return
         */
        public String getActionType() {
            return actionType;
        }

        /**
         * 内容
         *
         * @return
         */
        public String getMessage() {
            return message;
        }

        /**
         * URL
         *
         * @return
         */
        public String getUrl() {
            return url;
        }
    }
}
