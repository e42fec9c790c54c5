/*
 * Carries one token string for a login request, and unknown JSON properties are ignored.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class GakuninLoginDto {

    public String token;
}
