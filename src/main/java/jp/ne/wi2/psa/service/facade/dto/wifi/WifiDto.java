/*
 * Holds a list of traffic entries, each an SSID, a traffic count and a yyyy-MM-dd date string,
 * with a comparator that orders entries by that date, oldest first.
 */
package jp.ne.wi2.psa.service.facade.dto.wifi;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.service.facade.dto.base.BaseDto;

@JsonIgnoreProperties(ignoreUnknown = true)
public class WifiDto extends BaseDto {

    public static class WifiComparator implements Comparator<TrafficInfoDto> {
        @Override
        public int compare(TrafficInfoDto wifiDto1, TrafficInfoDto wifiDto2) {
            SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
            // Both dates start as the current time, so after a failed parse any date not yet
            // parsed stays at now; if the first parse throws, the second is never tried.
            Date date1 = new Date(), date2 = new Date();
            try {
                // A null date counts as now, so it sorts after past dates.
                date1 = wifiDto1.getDate() == null ? new Date() : format.parse(wifiDto1.getDate());
                date2 = wifiDto2.getDate() == null ? new Date() : format.parse(wifiDto2.getDate());
            } catch (ParseException e) {
                Log.e("WifiDto", e.getMessage());
            }

            return date1.compareTo(date2);
        }
    }

    public static class TrafficInfoDto {
        public String ssid;
        public long wifi_traffic;
        public String date;

        public TrafficInfoDto(String ssid, long traffic, String date) {
            this.ssid = ssid;
            this.wifi_traffic = traffic;
            this.date = date;
        }

        public String getDate() {
            return date;
        }
    }

    public List<TrafficInfoDto> traffic_info;

    public WifiDto(List<TrafficInfoDto> traffic_info) {
        this.traffic_info = traffic_info;
    }

}
