/*
 * Holds URL strings read from a JSON response, skipping unknown properties. The fields are
 * package-private and have no accessors.
 */
package jp.ne.wi2.psa.service.facade.dto;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SessionUrlDto {

    /** URL */
    String url;

    /** 決済方法登録画面のURL */
    String cardupdate;

    /** 登録済み決済方法を設定するURL */
    String cardsettlement;

    /** パスワード設定のURL */
    String passregist;

    /** URLタイプ */
    String url_type;

}
