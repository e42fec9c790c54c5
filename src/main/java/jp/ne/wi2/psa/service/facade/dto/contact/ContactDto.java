/*
 * Carries an inquiry as public fields whose snake_case names are the JSON keys. The fields hold
 * the user's message and category, when and where the problem happened with its SSID, and the OS,
 * model, carrier and app details of the device.
 */
package jp.ne.wi2.psa.service.facade.dto.contact;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class ContactDto extends BaseDto {

    public String user_id;
    public String email;
    public String contact_item;
    public String contact_text;
    public String use_date;
    public String use_place;
    public String use_ssid;
    public String os_type;
    public String os_version;
    public String model;
    public String carrier;
    public String app_version;
    public String other_device_info;
}
