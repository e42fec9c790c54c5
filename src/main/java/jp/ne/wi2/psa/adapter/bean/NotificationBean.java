package jp.ne.wi2.psa.adapter.bean;

/**
 * フリーWi-Fi利用履歴の1件.
 * <p>
 * Stored as a Gson JSON list under FREE_WIFI_HISTORY, so the field names are the stored keys.
 */
public class NotificationBean {

    //ID
    private int id;
    //タイトル(SSID)
    private String title;
    //接続日時 "yyyy/MM/dd HH:mm:ss"
    private String time;
    //既読フラグ
    private boolean readedFlg;
    //詳細URL(日本語)
    private String jaLpUrl;
    //詳細URL(デフォルト)
    private String defaultLpUrl;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Kept as text in the format above; turning it into a date is left to the reader.
     */
    public String getTime() {
        return time;
    }

    public void setTime(String time) {
        this.time = time;
    }

    public void setReadedFlg(boolean readedFlg) {
        this.readedFlg = readedFlg;
    }

    /**
     * The Japanese and the default URL are stored separately; either is null when unset.
     */
    public String getJaLpUrl() {
        return jaLpUrl;
    }

    public void setJaLpUrl(String jaLpUrl) {
        this.jaLpUrl = jaLpUrl;
    }

    public String getDefaultLpUrl() {
        return defaultLpUrl;
    }

    public void setDefaultLpUrl(String defaultLpUrl) {
        this.defaultLpUrl = defaultLpUrl;
    }
}
