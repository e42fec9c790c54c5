package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

/**
 * OpenID Connect認証 認証処理開始 Postパラメータ用DTOクラス
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class OidcBeginDto extends BaseDto {

    /** リダイレクトURL */
    public String redirect_uri;

}
