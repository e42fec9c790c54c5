package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

/**
 * OpenID Connect認証 認証実行 Postパラメータ用DTOクラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcLoginDto extends BaseDto {

    /** state */
    public String state;

    /** 認証コード */
    public String code;
}
