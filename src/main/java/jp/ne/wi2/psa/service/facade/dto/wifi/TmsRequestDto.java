/*
 * Holds a daily string and a monthly block whose only field is base_day; setMonthly creates that
 * block on first use and then overwrites base_day.
 */
package jp.ne.wi2.psa.service.facade.dto.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TmsRequestDto extends BaseDto {
    String daily;
    MonthlyData monthly;

    private class MonthlyData {
        String base_day;

    }

    public void setMonthly(String data){
        if (monthly == null){
            monthly = new MonthlyData();
        }
        monthly.base_day = data;
    }
}
