package org.drarerel.wifiauth.httplib;

import java.util.ArrayList;

/**
 * APIログ制御操作管理IF.
 *
 */
public interface IApiLogInterFace {
    /**
     * Shared constants for implementations; this interface itself does not use them.
     */
    String LOG_FILE_NAME = "connection_info.log";
    String LOG_TAG = "httplib";
    /**
     * INFOログ情報保存 メソット.
     * 
     * @param message : ログ内容
     */
    public void info(String message);

    /**
     * Debugログ情報保存 メソット.
     * 
     * @param message : ログ内容
     */
    public void debug(String message);

    /**
     * log情報保存 メソット.
     * 
     * @param tag : Tag
     * @param message : message
     * @param debugType : 保存なのか表示なのか
     */
    public void save(String tag, String message, boolean debugType);

    /**
     * 保存したlogを読み出し.
     * 
     * @return 保存したlog
     */
    public ArrayList<String> load();

    /**
     * 保存されてるログを削除.
     * 
     * @return 削除結果
     */
    public boolean deleteLog();
}
