/*
 * Parses the client status response and saves part of it to the default SharedPreferences. The
 * account data sits in a nested associative_array object, while the response code sits at the top
 * level. saveAccountStatus writes only the account status and the premium ticket end date,
 * asynchronously. saveAccount writes a wider set synchronously and, when the stored status moves
 * from "3" to "4", also switches on several settings. Fields not saved there, such as email, SNS
 * entries, birthday and gender, are only available through the getters.
 */
package jp.ne.wi2.psa.service.logic.vo.api;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.service.logic.vo.base.BaseApiResponseVo;

import org.json.JSONObject;

/**
 * クライアントステータス取得APIレスポンスVO
 */
public class ClientStatusVo extends BaseApiResponseVo {

    /**
     * Unlike the other account fields, status_code holds the top-level response_code and not
     * anything from associative_array.
     */
    private String       status_code;
    private String       account_status;
    private String       user_id;
    private String       payment;
    private String       agreement;
    private String       period;
    private String       payment_type;
    private String       email;
    /**
     * One SNS entry per element of associative_array's sns array, in the order
     * JsonUtil.getObjectList returns them.
     */
    private List<SNS>    sns;
    private String       birthday;
    private String       gender;
    private String       advertisement;
    private String       analysis;
    private String       email_permission;
    private String       plan_name;
    private String       service_domain;
    private String       ticket_use_end;
    private int          menu_id;
    private int          del_flg;
    private String       agreement_start;
    private int          service_id;
    private int          plan_type;
    private int          trial_limit;
    private int          banner_type;
    private int          unread_message;
    private int          is_password;
    private int          macaddress_regist_max;

    public ClientStatusVo(JSONObject jsonObject){
        super(jsonObject);

        // Every account lookup goes through this nested object; cancellation, agreement_info and
        // permission are sub-objects of it, and each is fetched again for every key read from it.
        JSONObject associative_array = JsonUtil.getObject(jsonObject, "associative_array");
        status_code                  = JsonUtil.getString(jsonObject, "response_code");
        account_status               = JsonUtil.getString(associative_array, "status");
        user_id                      = JsonUtil.getString(associative_array, "user_id");
        payment                      = JsonUtil.getString(JsonUtil.getObject(associative_array, "cancellation"), "payment");
        agreement                    = JsonUtil.getString(JsonUtil.getObject(associative_array, "cancellation"), "agreement");
        period                       = JsonUtil.getString(associative_array, "period");
        payment_type                 = JsonUtil.getString(JsonUtil.getObject(associative_array, "agreement_info"), "payment_type");
        email                        = JsonUtil.getString(associative_array, "email");
        service_domain               = JsonUtil.getString(associative_array, "service_domain");
        menu_id                      = JsonUtil.getInt   (associative_array, "menu_id");
        del_flg                      = JsonUtil.getInt   (associative_array, "del_flg");
        ticket_use_end               = JsonUtil.getString(associative_array, "ticket_use_end");

        // The list is assigned before the loop, so getSns never returns null after construction;
        // SNS is an inner class, so each entry is created inside this instance.
        this.sns = new ArrayList<SNS>();
        for(JSONObject sns : JsonUtil.getObjectList(associative_array, "sns")){
            SNS objSns = new SNS();
            objSns.setType(JsonUtil.getString(sns, "type"));
            objSns.setToken(JsonUtil.getString(sns, "token"));
            this.sns.add(objSns);
        }
        birthday                     = JsonUtil.getString(associative_array, "birthday");
        gender                       = JsonUtil.getString(associative_array, "gender");
        advertisement                = JsonUtil.getString(JsonUtil.getObject(associative_array, "permission"), "advertisement");
        analysis                     = JsonUtil.getString(JsonUtil.getObject(associative_array, "permission"), "analysis");
        email_permission             = JsonUtil.getString(associative_array, "email_permission");
        plan_name                    = JsonUtil.getString(associative_array, "plan_name");
        agreement_start              = JsonUtil.getString(JsonUtil.getObject(associative_array, "agreement_info"), "agreement_start");
        service_id                   = JsonUtil.getInt   (associative_array, "service_id");
        trial_limit                  = JsonUtil.getInt   (associative_array, "trial_limit");
        banner_type                  = JsonUtil.getInt   (associative_array, "banner_type");
        unread_message               = JsonUtil.getInt   (associative_array, "unread_message");
        plan_type                    = JsonUtil.getInt   (associative_array, "plan_type");
        is_password                  = JsonUtil.getInt   (associative_array, "is_password");
        macaddress_regist_max        = JsonUtil.getInt   (associative_array, "macaddress_regist_max");
    }

    /**
     * アカウントステータスをPreferenceに保存
     */
    public void saveAccountStatus() {
        // Nothing is written when the status is blank, so the ticket end date is only updated
        // together with a non-blank status; apply returns at once and writes in the background.
        if (StringUtil.isNotBlank(account_status)) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putString("ACCOUNT_STATUS", account_status);
            editor.putString("ACCOUNT_PREMIUM_TICKET_EXPIRE_DATE", ticket_use_end);
            editor.apply();
        }
    }

    /**
     * クライアントステータス情報をPreferencesに保存する
     */
    public void saveAccount(){
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = prefs.edit();
        // The transition check below reads the stored status through prefs, which does not see
        // this editor's pending writes, so it compares the old value with the new one and must run
        // before the status is put. When nothing was stored, the default "2" is compared, so a
        // first save never triggers it. A blank status skips both the check and the status write.
        if (StringUtil.isNotBlank(account_status)) {

            //保存済みのアカウントステータスが"3"から"4"に変更される場合
            if ("3".equals(prefs.getString("ACCOUNT_STATUS", "2"))
                && "4".equals(account_status)) {
                //モバイルデータ量節約機能をオンにする
                //JCOM、BiC-SIMの場合はオフにする
                if (AccountUtil.isJComAccount() || AccountUtil.isBicSimAccount()) {
                    editor.putBoolean("SETTING_MOBILE_DATA_SAVE", false);
                } else {
                    editor.putBoolean("SETTING_MOBILE_DATA_SAVE", true);
                }
                //リモート暗号化オンオフ機能の自動設定
                editor.putBoolean("SETTING_AUTO_ENCRYPTION", true);
                //全通信暗号化をオンにする
                editor.putBoolean("SETTING_FORCE_VPN", true);
            }

            // The new status is put and also sent to ReproHelper as the user profile status on
            // every non-blank save, not only on the transition.
            editor.putString("ACCOUNT_STATUS", account_status);
            ReproHelper.shared().setUserProfileUserStatus(account_status);
        }
        // user_id and service_domain are written only when non-blank, so a blank response keeps
        // the stored value; payment, agreement and period below are written without a check and
        // replace whatever was stored.
        if (StringUtil.isNotBlank(user_id)) {
            editor.putString("ACCOUNT_USER_ID", user_id);
        }
        editor.putString("ACCOUNT_CANCELLATION_PAYMENT", payment);
        editor.putString("ACCOUNT_CANCELLATION_AGREEMENT", agreement);
        editor.putString("ACCOUNT_PERIOD", period);
        // A blank payment_type is stored as "0"; any other value is stored unchanged.
        if (StringUtil.isBlank(payment_type)) {
            editor.putString("ACCOUNT_PAYMENT_TYPE", "0");
        } else {
            editor.putString("ACCOUNT_PAYMENT_TYPE", payment_type);
        }
        // These ints are written as parsed, with no check, so whatever JsonUtil.getInt yields for
        // a missing key is stored.
        editor.putInt("SERVICE_ID", service_id);
        editor.putInt("PLAN_TYPE", plan_type);
        if (StringUtil.isNotBlank(service_domain)) {
            editor.putString("ACCOUNT_SERVICE_DOMAIN", service_domain);
        }
        editor.putInt("ACCOUNT_MENU_ID", menu_id);
        editor.putInt("ACCOUNT_IS_PASSWORD", is_password);
        editor.putInt("ACCOUNT_MACADDRESS_REGIST_MAX", macaddress_regist_max);
        editor.putString("ACCOUNT_PERMISSION_ANALYSIS", analysis);
        // commit stores the transition settings and the new status in one synchronous write, so a
        // later call sees status "4" as the stored value and does not run the transition again.
        editor.commit();
    }

    public String getStatus_code() {
        return status_code;
    }

    public String getAccount_status() {
        return account_status;
    }

    public String getPayment() {
        return payment;
    }

    public String getAgreement() {
        return agreement;
    }

    public String getPeriod() {
        return period;
    }

    public String getPayment_type() {
        return payment_type;
    }

    public String getEmail() {
        return email;
    }

    /**
     * Returns the list held by this object, not a copy, so a caller's changes show in later calls.
     */
    public List<SNS> getSns() {
        return sns;
    }

    public String getBirthday() {
        return birthday;
    }

    public String getGender() {
        return gender;
    }

    public String getAdvertisement() {
        return advertisement;
    }

    public String getAnalysis() { return analysis; }

    public String getEmailPermission() {
        return email_permission;
    }

    public String getUser_id() {
        return user_id;
    }

    public String getPlan_name() {
        return plan_name;
    }

    public String getService_domain() {
        return service_domain;
    }

    public String getTicket_use_end() {
        return ticket_use_end;
    }

    public int getMenu_id() {
        return menu_id;
    }

    public int getDel_flg() {
        return del_flg;
    }

    public String getAgreement_start() {
        return agreement_start;
    }

    public int getService_id() {
        return service_id;
    }

    public int getPlan_type() {
        return plan_type;
    }

    public int getTrial_limit() {
        return trial_limit;
    }

    public int getBanner_type() {
        return banner_type;
    }

    public int getUnread_message() {
        return unread_message;
    }

    public int getIs_password() {
        return is_password;
    }

    public int getMacaddress_regist_max() {
        return macaddress_regist_max;
    }

    /**
     * As an inner (non-static) class, each instance needs an enclosing ClientStatusVo; the
     * constructor fills it through the setters.
     */
    public class SNS{

        private String type;
        private String token;

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getToken() {
            return token;
        }

        public void setToken(String token) {
            this.token = token;
        }
    }
}
