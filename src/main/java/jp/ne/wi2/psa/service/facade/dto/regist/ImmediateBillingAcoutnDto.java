/*
 * Adds a request_pay int to the inherited account fields. It is 0 when not set.
 */
package jp.ne.wi2.psa.service.facade.dto.regist;

public class ImmediateBillingAcoutnDto extends AccountDto {

    /** 支払い要求 */
    public int request_pay;
}
