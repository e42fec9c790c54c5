/*
 * Keeps one process-wide list of SSID/BSSID pairs, each stamped with an end date, and answers
 * whether a given pair is still listed. Entries are only appended; stale ones are dropped at the
 * start of each isUnstableNetwork call, so a lookup only sees entries whose end date is under
 * three minutes old.
 */
package jp.ne.wi2.psa.background.model;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;

/**
 * 前後3分で不安定回線として認識されているネットワークを持つクラス
 */
public class UnstableNetworkInfoBean {
    /**
     * Created lazily on first getInstance call; the method is synchronized so two threads cannot
     * each build an instance.
     */
    private static UnstableNetworkInfoBean unstableNetworkInfoBean;
    /**
     * Duplicates are allowed, since addNetworkInfo never checks for an existing pair; only
     * removeOldNetworkInfo shrinks it.
     */
    private ArrayList<NetworkInfoBean> networkList = null;

    public static synchronized UnstableNetworkInfoBean getInstance() {
        if (unstableNetworkInfoBean == null) {
            //インスタンスがまだ作成されていない場合作成
            unstableNetworkInfoBean = new UnstableNetworkInfoBean();
        }
        return unstableNetworkInfoBean;
    }

    private UnstableNetworkInfoBean() {
        //プライベートコンストラクタ
        networkList = new ArrayList<>();
    }

    public void addNetworkInfo(String ssid, String bssid, Date endDate) {
        NetworkInfoBean bean = new NetworkInfoBean(ssid, bssid, endDate);

        networkList.add(bean);
    }

    public boolean isUnstableNetwork(String ssid, String bssid) {

        //溜まったリストの中から古い物を消す
        this.removeOldNetworkInfo();

        for (NetworkInfoBean network : networkList) {
            // Calls equals on the arguments, so ssid and bssid must be non-null, and a match needs
            // both SSID and BSSID equal.
            if (ssid.equals(network.getSSID()) &&
                    bssid.equals(network.getBSSID())) {
                //listにないか確認
                return true;
            }
        }

        //ない場合はそのまま
        return false;
    }

    private void removeOldNetworkInfo() {
        // 3分前の時刻
        Date nowDate = new Date(System.currentTimeMillis() - 180000L);

        //要注意ネットワークから古い物を消す
        for (Iterator<NetworkInfoBean> it = networkList.iterator(); it.hasNext(); ) {
            // Removing through the iterator rather than the list avoids a
            // ConcurrentModificationException during the loop.
            NetworkInfoBean network = it.next();

            if (network.getDate().before(nowDate)) {
                //現在時刻前、endDateが3分前より前のものは削除
                it.remove();
            }
        }
    }

}
