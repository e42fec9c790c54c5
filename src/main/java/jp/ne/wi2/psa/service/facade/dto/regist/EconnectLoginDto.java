/*
 * Carries a single state string for a login request, ignoring unknown JSON properties.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

@JsonIgnoreProperties(ignoreUnknown = true)
public class EconnectLoginDto {

    /**
     * state
     */
    public String state;

}
