/*
 * Request body for an app review. Its only field names the operating system and is preset to
 * "android".
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AppReviewDto extends BaseDto {

    /** OS区分 */
    public String os_type = "android";
}
