package jp.co.galsalia.nv_vpn;

/**
 * VPN SDKのエラーコード.
 *
 * CONNECT_ERROR_SYSTEM の int 値は VPNService が状態通知の "code" が無い場合の既定値にも使うため、
 * どの SDK_STATUS_CODE の int 値とも重ならない値にしている.
 */
public enum SDK_ERROR_CODE {
    /** エラーなし */
    CONNECT_ERROR_NONE(0),
    /** 接続パラメータ不正 */
    CONNECT_ERROR_PARAM(1),
    /** VPN利用許諾の拒否 */
    CONNECT_ERROR_CANCEL_PREPARE(2),
    /** システムエラー */
    CONNECT_ERROR_SYSTEM(-1);

    /**
     * These fixed values, not the ordinals, are what travels in notifications, so each must stay
     * distinct and unchanged.
     */
    private final int value;

    SDK_ERROR_CODE(final int value) {
        this.value = value;
    }

    /**
     * 通知用の int 値.
     * @return int 値
     */
    public int intValue() {
        return value;
    }

    /**
     * int 値からエラーコードを取得する.
     * @param value int 値
     * @return エラーコード
     * @throws IllegalArgumentException 該当するエラーコードがない場合
     */
    public static SDK_ERROR_CODE valueOf(final int value) {
        for (SDK_ERROR_CODE code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        // Any value other than 0, 1, 2 or -1 is rejected here rather than mapped to a default.
        throw new IllegalArgumentException("Unknown error code: " + value);
    }
}
