/*
 * Holds one profile type from a fixed enum whose constants each carry a string key, returned by
 * getString().
 */
package jp.ne.wi2.psa.service.facade.dto.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ProfileDto extends BaseDto {
    public enum ProfileType{
        /**
         * BASIC is the only constant whose key is the empty string.
         */
        BASIC(""),
        EXTENDED("gigazoextended"),
        ECONNECT("econnect"),
        EXTENDED_ECONNECT("econnectextended");

        private final String type;

        ProfileType(String s) {
            this.type = s;
        }

        public String getString() {
            return this.type;
        }
    }

    public ProfileType type;

    public ProfileDto(ProfileType type){
        this.type = type;
    }

}
