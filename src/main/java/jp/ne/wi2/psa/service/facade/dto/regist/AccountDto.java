/*
 * Carries account registration and update data. The nested SNS and permission objects are created
 * with each instance, so callers can set their fields directly. The Integer fields stay null until
 * set, while the int fields default to 0.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountDto extends BaseDto {

    /** メールアドレス */
    public String email;

    /** パスワード */
    public String password;

    /** SNS情報 */
    public SnsDto sns = new SnsDto();

    /** 権限情報 */
    public PermissionDto permission = new PermissionDto();

    /** ユーザーグループID */
    public int service_id;
    /** 生年月日 yyyyMMdd */
    public String birthday;

    /** メニューID */
    public int menuId;

    /** 性別 */
    public String gender;

    /**
     * ユーザー認証コード<br/>
     */
    public String code;

    /** メール配信設定フラグ 0：受け取らない、1：受け取る */
    public Integer email_permission;

    /** メールアドレス変更フラグ */
    public Integer email_conf_flag;

    /** 新メールアドレス */
    public String temp_email;

    /**
     * 権限情報
     */
    public class PermissionDto {
        public Integer advertisement;
        public Integer analysis;
    }

    /**
     * This is a non-static inner class, like PermissionDto, so each instance is bound to an
     * enclosing AccountDto, as the sns field initializer creates it.
     */
    public class SnsDto {

        /** SNSタイプ */
        public String type;

        /** SNS token */
        public String token;
    }
}
