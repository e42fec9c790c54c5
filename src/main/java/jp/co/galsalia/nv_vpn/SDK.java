package jp.co.galsalia.nv_vpn;

import jp.co.galsalia.nv_vpn_sdk.VPNService;

/**
 * VPN SDK提供クラス.
 *
 *
 */
public class SDK extends VPNService {
}
