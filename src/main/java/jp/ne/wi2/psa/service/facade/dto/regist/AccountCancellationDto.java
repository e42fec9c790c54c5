/*
 * Carries a cancellation request as two strings, a mode and a cancellation category, ignoring
 * unknown JSON properties.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class AccountCancellationDto extends BaseDto {

    /** モード */
    public String mode;

    /** 解約区分 */
    public String type;
}
