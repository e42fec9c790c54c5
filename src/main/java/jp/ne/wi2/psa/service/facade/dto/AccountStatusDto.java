/*
 * Builds the query string that chooses which account fields a status request returns, and can also
 * hold an email or an SNS type and token pair. Only the no-argument and list constructors fill the
 * field-name array that GenerateParameter joins. The email and SNS constructors leave that array
 * unset. Unknown JSON properties are ignored when an instance is read.
 */
package jp.ne.wi2.psa.service.facade.dto;

import android.text.TextUtils;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountStatusDto {

    /** email */
    private String email;

    /** SNSタイプ */
    private String snsType;

    /** アクセストークン */
    private String token;

    /** フィールド */
    private String[] array;

    /**
     * コンストラクタ
     * @param email メールアドレス
     */
    public AccountStatusDto(String email) {
        this.email = email;
    }

    /**
     * SNSタイプとトークンのコンストラクタ
     * @param snsType SNSタイプ
     * @param token トークン
     */
    public AccountStatusDto(String snsType, String token) {
        this.snsType = snsType;
        this.token = token;
    }
    /**
     * コンストラクタ
     */
    public AccountStatusDto() {
        // Default selection of twenty field names, used when the caller names none.
        array = new String[]{"status", "user_id", "cancellation", "period", "payment_type",
                "email", "sns", "birthday", "gender", "permission", "service_domain",
                "menu_id", "del_flg", "plan_name", "agreement_info", "past_sales_agree",
                "trial_limit", "banner_type", "unread_message", "is_password"};
    }

    /**
     * コンストラクタ
     * @param fields フィールドリスト
     */
    public AccountStatusDto(List<String> fields) {
        // Copies the list into a new array of the same length, so later changes to the list do not
        // change the generated parameter.
        array = fields.toArray(new String[fields.size()]);
    }

    /**
     * パラメータ生成
     * @return String
     */
    public String GenerateParameter() {
        // Joins the names with commas and no spaces. For example, a list of "status" and "email"
        // gives "?fields=status,email", and an empty list gives "?fields=" with nothing after it.
        return String.format("?fields=%s", TextUtils.join(",", array));
    }
}
