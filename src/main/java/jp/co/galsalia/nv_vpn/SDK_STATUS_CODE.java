package jp.co.galsalia.nv_vpn;

/**
 * VPN SDKの状態コード.
 *
 * VPN本体(extension)は状態を int 値(intValue)で VPNService へ通知し、VPNService は valueOf(int) で戻す.
 */
public enum SDK_STATUS_CODE {
    /** 切断済み */
    DISCONNECTED(0),
    /** 接続中 */
    CONNECTING(1),
    /** 接続済み */
    CONNECTED(2),
    /** 切断中 */
    DISCONNECTING(3),
    /** VPN利用許諾の確認中 */
    PREPARE(4),
    /** VPN利用許諾が得られた */
    PREPARE_OK(5),
    /** VPN利用許諾が拒否された */
    PREPARE_CANCEL(6),
    /** VPN利用許諾済み */
    PREPARED(7),
    /** VPN利用許諾が取り消された */
    REVOKED(8);

    /**
     * Matches the declaration order 0 to 8, but notifications carry this value, so reordering the
     * constants must not change it.
     */
    private final int value;

    SDK_STATUS_CODE(final int value) {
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
     * int 値から状態コードを取得する.
     * @param value int 値
     * @return 状態コード
     * @throws IllegalArgumentException 該当する状態コードがない場合
     */
    public static SDK_STATUS_CODE valueOf(final int value) {
        for (SDK_STATUS_CODE code : values()) {
            if (code.value == value) {
                return code;
            }
        }
        // Any int outside 0 to 8 throws; a caller decoding a notification has to expect this.
        throw new IllegalArgumentException("Unknown status code: " + value);
    }
}
