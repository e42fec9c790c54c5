/*
 * Carries a login request as a type plus two generic credential strings. Their meaning depends on
 * the type: an email or token in param1, and a password in param2.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class LoginDto extends BaseDto {

    /** ログイン認証種別 */
    public String type;

    /** 認証情報(email/token) */
    public String param1;

    /** 認証情報(password) */
    public String param2;
}
