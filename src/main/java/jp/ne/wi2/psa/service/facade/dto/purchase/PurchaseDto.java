/*
 * Carries an in-app purchase for sending to the server: the receipt with its signature, a type and
 * the product identifier, as public fields named after their JSON keys.
 */
package jp.ne.wi2.psa.service.facade.dto.purchase;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class PurchaseDto extends BaseDto {

    public String receipt;
    public String signature;
    public String type;
    public String product_id;
}
