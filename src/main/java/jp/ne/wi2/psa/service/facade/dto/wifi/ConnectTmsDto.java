/*
 * Carries an ip and a connection string as public fields, both set by the one constructor; Jackson
 * ignores unknown properties when reading it.
 */
package jp.ne.wi2.psa.service.facade.dto.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ConnectTmsDto extends BaseDto {
    public String ip;
    public String connection;
    public ConnectTmsDto(String ip, String connection){
        this.ip = ip;
        this.connection = connection;
    }
}
