/*
 * Parses the notice-list API answer into rows, kept in response order, plus the response code. The
 * no-argument constructor gives an empty list with an empty code for error display. Each NoticeVo
 * row reads its own keys and rewrites the delivery date with slashes. readAsMark sets a row's read
 * flag to "1" on the device only, and callers see that change because getNoticeList hands out the
 * live list.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import java.util.ArrayList;

import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * お知らせ一覧取得API(feature/notice)レスポンスVO
 */
public class NoticeListVo extends BaseApiResponseVo {

    /**
     * お知らせのリスト
     */
    private ArrayList<NoticeVo> noticeList = new ArrayList<>();
    //レスポンスステータスコード
    private String statusCode;

    /**
     * 空のお知らせ一覧(通信エラー時などの表示用).
     */
    public NoticeListVo() {
        // The code is empty rather than null, so callers can compare it with equals without a null
        // check.
        this.statusCode = "";
    }

    /**
     * Entries keep the response order of "notice_list".
     *
     * @param jsonObject レスポンス
     */
    public NoticeListVo(JSONObject jsonObject) {
        super(jsonObject);
        this.statusCode = JsonUtil.getString(jsonObject, "response_code");
        for (JSONObject notice : JsonUtil.getObjectList(jsonObject, "notice_list")) {
            this.noticeList.add(new NoticeVo(notice));
        }
    }

    /**
     * お知らせのリスト. The list itself is returned, not a copy.
     */
    public ArrayList<NoticeVo> getNoticeList() {
        return noticeList;
    }

    /**
     * レスポンスステータスコード
     */
    public String getStatusCode() {
        return statusCode;
    }

    /**
     * お知らせ一覧の1行
     */
    public class NoticeVo extends BaseApiResponseVo {
        //お知らせID
        private String notice_id;
        //タイトル
        private String title;
        //お知らせ配信日時
        private String deliverydate;
        //既読フラグ 0:未読 1:既読
        private String read_flg;
        //案内通知フラグ(端末内でのみ既読にする行)
        private boolean pre_flg;

        /**
         * NoticeVo is an inner class, not a static one, so a row can only be created with an
         * enclosing NoticeListVo, as the list constructor does.
         */
        public NoticeVo(JSONObject jsonObject) {
            this.notice_id = JsonUtil.getString(jsonObject, "notice_id");
            this.title = JsonUtil.getString(jsonObject, "title");
            // Shown with slashes, like NoticeInfoVo.Notice: "2020-01-02 10:00" gives "2020/01/02 10:00".
            this.deliverydate = JsonUtil.getString(jsonObject, "deliverydate").replaceAll("-", "/");
            this.read_flg = JsonUtil.getString(jsonObject, "read_flg");
            this.pre_flg = JsonUtil.getBoolean(jsonObject, "pre_flg");
        }

        public String getNotice_id() {
            return notice_id;
        }

        public String getTitle() {
            return title;
        }

        public String getDeliverydate() {
            return deliverydate;
        }

        public String getRead_flg() {
            return read_flg;
        }

        public boolean getPre_flg() {
            return pre_flg;
        }

        /**
         * 既読にする(端末内のみ).
         */
        public void readAsMark() {
            // Only this in-memory row changes, and nothing here sends or stores the flag. A row
            // rebuilt from a new response takes read_flg from the JSON again.
            this.read_flg = "1";
        }
    }
}
