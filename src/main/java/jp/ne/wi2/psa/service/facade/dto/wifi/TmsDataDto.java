/*
 * Describes nested usage data in two sections, daily and monthly. Totals are split into mobile and
 * wifi, each with in and out strings. Monthly data holds this month, last month and two months
 * ago, alongside a base_day string.
 */
package jp.ne.wi2.psa.service.facade.dto.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.util.List;

import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class TmsDataDto extends BaseDto {
    DailyData daily;
    MonthlyData monthly;

    private class DailyData {
        /**
         * Hourly entries reuse the DailyData shape, so the type nests into itself.
         */
        List<DailyData> hourly;
        String today;
        TotalData total;
    }

    private class TotalData {
        BaseData mobile;
        BaseData wifi;
    }

    private class BaseData {
        String in;
        String out;
    }

    private class MonthlyData {
        String base_day;
        MonthBase last_month;
        MonthBase this_month;
        String today;
        MonthBase two_month_ago;
    }

    private class MonthBase {
        List<DailyData> daily;
        TotalData total;
    }

    private class DailyBase {
        String key;
        TotalData value;
    }
}
