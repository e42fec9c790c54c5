package jp.ne.wi2.psa.common.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.preference.PreferenceManager;

import java.util.Date;

import jp.ne.wi2.psa.PSAApp;

/**
 * Process-wide singleton holding in-memory connection and premium state, plus helpers over the
 * default shared preferences.
 */
public class MyStatus {

	// インスタンス
	static MyStatus instance;

	// 接続しているSSID
	private String connectedSsid = "";

	// プレミアムの判定
	private boolean premium = false;

	// プレミアムの有効期限
	private Date expireDate = null;


	/**
	 * Reads the application context when the instance is first built, so PSAApp must already be
	 * set up before getInstance is first called.
	 */
	private final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

    // インスタンスの取得
	public synchronized static MyStatus getInstance() {
		if ( instance == null ) {
			instance = new MyStatus();
		}
		return instance;
	}

	/**
	 * 接続中SSIDを返します
	 * @return ssid
	 */
	public String getConnectedSsid(){
		return connectedSsid;
	}
	
	/**
	 * 引数で指定されたSSIDと接続中SSIDを比較します
	 * @param targetSsid 比較対象のSSID
	 * @return true : 一致 、 false : 不一致
	 */
	public boolean isSameSsid(String targetSsid){
		//接続中のSSIDがダブルクォーテーションで囲われていれば除去
		String ssid = WifiUtil.trimQuote(connectedSsid);
		// Quotes are trimmed on both sides, so "\"ssid\"" equals ssid.
		targetSsid = WifiUtil.trimQuote(targetSsid);
		return ssid.equals(targetSsid);
	}
	
	/**
	 * 接続しているSSIDをセットします。
	 * 引数のSSIDが今までと同じSSIDなのかどうかを検査して返します。
	 * @param ssid 接続しているSSID
	 * @return true : 今までと同じSSID、false : 今までと違うSSID
	 */
	public boolean setConnedSsid( String ssid ){
		//対象の SSID が接続中の SSID と同一かどうか検査する
		boolean result = connectedSsid.equals(WifiUtil.trimQuote(ssid));
		// 接続中の SSID を変更する
		connectedSsid = WifiUtil.trimQuote(ssid);
		return result;
	}

	/**
	 * プレミアムのステータスを返します
	 * @return true : プレミアム、false : 無料会員
	 */
	public boolean isPremium(){
		//premium フラグが false のとき（無料会員のとき）、false を返す
		if ( false  == premium ){
			// Nothing in this class sets premium to true or sets expireDate. Any code that turns
			// premium on must also set expireDate, or the check below throws NullPointerException.
			return false;
		}

		// プレミアムの有効期限をチェックし、有効期限が切れていた場合、
		// premium フラグを false にして無料会員に変更する
		if ( new Date().getTime() > expireDate.getTime() ) {
			// Expiry is sticky in memory: once cleared, premium stays false until set again.
			premium = false;
			return false;
		} else {
			return true;
		}
	}

	/**
	 * インターネットに接続しているか否かを返します
	 * @return true : 接続中 false : 非接続
	 */
	public boolean isInternetConnected() {
		ConnectivityManager manager = (ConnectivityManager) PSAApp.getContext().getSystemService(Context.CONNECTIVITY_SERVICE);
		final NetworkInfo netInfo = manager.getActiveNetworkInfo();

		// Counts connecting as connected, so this can be true before traffic actually flows.
		if ( netInfo != null && netInfo.isConnectedOrConnecting() ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * VPN_DIALOG_AGREE　(VPN利用同意情報)を取得します
	 * @return true：同意済み false：未同意
	 */
	public boolean isAcceptedVpn() {
		boolean agreeVpn = pref.getBoolean("VPN_DIALOG_AGREE", false);
		return agreeVpn;
	}

	/**
	 * 暗号ROLEに TMS を使うかどうかを返します。
	 * ROLE_TMS_MST の値をチェックし、TMS を使う場合、true を返し、使わない場合は false を返します。
	 * 　@return true：利用 false：未利用
	 */
	public boolean isUseTms() {
		boolean roleTms = pref.getBoolean("ROLE_TMS_MST", false);
		return roleTms;
	}

	/**
	 * プロファイルを解析できるかどうかを返します。
	 * Android 10 以下の場合は常に true、それ以外は WIFI_TUTORIAL_11_AGREE の値を返します。
	 * @return true　利用可能　false 利用不可能
	 */

	public boolean parseProfileFile() {
		// Q is API 29; on that level and below the user agreement is not needed.
		if (android.os.Build.VERSION.SDK_INT <= Build.VERSION_CODES.Q) {
			return true;
		}
		else {
			boolean profile11agree = pref.getBoolean("WIFI_TUTORIAL_11_AGREE",false);
			return profile11agree;
		}

	}

	public void setParseProfile(boolean flag){
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("WIFI_TUTORIAL_11_AGREE", flag);
		// commit is synchronous and writes to disk on the calling thread.
		editor.commit();
	}


	public void setNeedPostNotificationsPermission(boolean flag) {

		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("POST_NOTIFICATIONS_AGREE", flag);
		editor.commit();
	}

	/**
	 * 第三世代以降VPNを使うかどうかを返します。
	 * ROLE_VPN_MST の値をチェックし、VPN を使う場合、true を返し、使わない場合は false を返します。
	 * 　@return true：利用 false：未利用
	 */
	public boolean isUseVpnMst() {
		boolean roleVpn = pref.getBoolean("ROLE_VPN_MST", false);
		return roleVpn;
	}

	/**
	 * VPNを使うかどうかを返します。
	 * ROLE_SECURE_WIFI_MST の値をチェックし、VPN を使う場合、true を返し、使わない場合は false を返します。
	 * 　@return true：利用 false：未利用
	 */
	public boolean isUseVpn() {
		// Secure Wi-Fi 暗号機能のロールを取得
		final String role = getRoleSecureWiFi();


		// Secure Wi-Fiの機能が、「1」もしくは「2」の場合、trueを返す。
		if ( role.equals("2") ) {
			return true;
		} else if ( role.equals("1") ) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Secure Wi-Fiの暗号機能タイプを取得します。
	 * 
	 * @return Secure Wi-Fi暗号機能
	 */
	public String getRoleSecureWiFi() {
		return pref.getString("ROLE_SECURE_WIFI_MST", "3");
	}

	/**
	 * モバイルデータを節約するかどうかを返します。
	 * "SETTING_MOBILE_DATA_SAVE" の値をチェックし、モバイルデータを節約する場合、trueを返します。
	 * @return true 省データモードが有効の時 false 無効
	 */
	public boolean isSaveMobile() {
		if ( isUseTms()  ) {
			// The saving flag is honoured only when TMS is in use, and it defaults to on.
			boolean res = pref.getBoolean("SETTING_MOBILE_DATA_SAVE", true);
			return res;
		} else {
			return false;
		}
	}

	/**
	 * Wi-Fiを暗号化する場合を返します。
	 * VPNを利用中、自動でVPNを利用、もしくは、強制VPNを利用中の場合true
	 * @return true：暗号化 false：非暗号化
	 */
	public boolean isEncryptWifi() {
		// The VPN role is checked first; the auto and force settings count only when the role
		// allows VPN.
		if(isUseVpn()  &&  ( isAutoEncryptWifi() || isForceVpn() ) ){
			return true;
		}else{
			return false;
		}
	}

	/**
	 * 「Auto」-「自動でVPNを利用。(推奨)」を選択しているかを返します。
	 * @return true：選択 false：未選択
	 */
	public boolean isAutoEncryptWifi() {
		boolean auto = pref.getBoolean("SETTING_AUTO_ENCRYPTION", true);
		return auto;
	}

	/**
	 * 「Manual」-「自動でVPNを利用」の設定を保存します。
	 * @param flag true：自動でVPNを利用 false：自動でVPNを利用しない
	 */
	public void setAutoEncryptWifi(boolean flag) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("SETTING_AUTO_ENCRYPTION", flag);
		if (flag) {
			//設定:常にVPNを利用(「Manual」-「自動でVPNを利用」をONにしたとき、「Manual」-「常にVPNを利用」をOFF)
			editor.putBoolean("SETTING_FORCE_VPN", false);
		}
		editor.commit();
	}

	/**
	 * 「Manual」-「常にVPNを利用」を選択しているかを返します。
	 * @return true：選択 false：未選択
	 */
	public boolean isForceVpn() {
		boolean force = pref.getBoolean("SETTING_FORCE_VPN", false);
		return force;
	}

	/**
	 * 「Manual」-「常にVPNを利用」の設定を保存します。
	 * @param flag true：常にVPNを利用 false：常にVPNを利用しない
	 */
	public void setForceVpn(boolean flag) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("SETTING_FORCE_VPN", flag);
		editor.commit();
	}


	/**
	 * wi2スポットに接続できるかどうかを返します。
	 * @param ssid 接続先SSID
	 * @return true:接続OK false:接続不可
	 */
	public boolean canConnectWi2(String ssid) {

		String status = pref.getString("ACCOUNT_STATUS", "");

		// SSIDとアカウント状態により、接続可否を判断する
		if (WifiUtil.isAvailableSSID(ssid, status)) {
			return true;
		}
		return false;
	}

	/**
	 * OpenRoamingに接続できるかどうかを返します。
	 * @return true:接続OK false:接続不可
	 */
	public boolean canConnectPasspoint() {

		String rolePasspoint = pref.getString("ROLE_OPEN_ROAMING_MST", "1");

		// ロールを確認
		if (rolePasspoint.equals("2")) {
			return true;
		}
		return false;
	}

	public String getAccessToken() {
		// Reads a fresh preferences handle instead of the cached pref field; both go to the same
		// default preferences.
		return PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).getString("ACCESS_TOKEN", "");
	}

	public String getAccountUserId() {
		return PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).getString("ACCOUNT_USER_ID", "");
	}

	/**
	 * ユーザーがログアウトしているかどうかをチェックします。
	 * 
	 * <p> WIFI_USERNAME が空の場合、またはアカウント状態が "5" の場合、
	 * ログインしていないものと判定されます。</p>
	 * 
	 * <pre>
	 * boolean isLogout = isNotLoggedIn();
	 * </pre>
	 * 
	 * @return true：ログアウトしている false：ログインしている
	 */
	public boolean isNotLoggedIn() {

		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

		String username = pref.getString("WIFI_USERNAME", "");
		String status = pref.getString("ACCOUNT_STATUS", "");

		// An empty username wins over any status value; status "5" means logged out even with a
		// username saved.
		if ("".equals(username)) {
			return true;
		} else if ("5".equals(status)) {
			return true;
		} else {
			return false;
		}

	}

	/**
	 * 引数に指定された値を eap_au_wifi 対応
	 * フラグとして preference に保存します
	 * @param flag true:eap_au_wifi対応 false:eap_au_wifi非対応
	 */
	public void setEapAuWiFiExist(boolean flag) {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
		SharedPreferences.Editor editor=pref.edit();
		editor.putBoolean("EAP_AU_WIFI_EXIST", flag);
		editor.commit();
	}

	/**
	 * eap_au_wifi 接続対応のフラグを取得します
	 * @return true : eap_au_wifi対応
	 */
	public boolean getEapAuWiFiExist() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
		return pref.getBoolean("EAP_AU_WIFI_EXIST", false);
	}
	
	/**
	 * VPN接続状態を設定します。
	 * @param flag true:接続 false:未接続
	 */
	public void setVpnConnectedStatus(boolean flag) {
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("BF_VP_STATUS", flag);
		editor.commit();
	}

	/**
	 * VPN接続状態を取得します。
	 * @return true : 接続 false : 未接続
	 */
	public boolean getVpnConnectedStatus() {
		// The default is true, so an unset status reads as connected.
		return pref.getBoolean("BF_VP_STATUS", true);
	}

	/**
	 * 分析への参加許可フラグを取得します。
	 * @return true : 分析許可あり　false : 分析許可なし
	 */
	public boolean  permissionAnalysis() {
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

		String accountPermissionAnalysis = pref.getString("ACCOUNT_PERMISSION_ANALYSIS", "");
		// Only the string "1" grants permission; a missing key gives "" and so false.
		if("1".equals(accountPermissionAnalysis)){
			return true;
		}else{
			return false;
		}
	}
}
