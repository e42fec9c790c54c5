/*
 * Stores two switches as the strings "on" or "off" instead of booleans, in the public fields tms
 * and vpn.
 */
package jp.ne.wi2.psa.service.facade.dto.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class SettingDto extends BaseDto {
    public String tms;
    public String vpn;

    /**
     * For example, SettingDto(true, false) gives tms "on" and vpn "off".
     */
    public SettingDto(boolean tms, boolean vpn){
        this.tms = tms  ? "on" : "off";
        this.vpn = vpn  ? "on" : "off";
    }
}
