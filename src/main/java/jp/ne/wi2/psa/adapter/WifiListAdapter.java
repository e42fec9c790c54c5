/*
 * Adapter showing NotificationBean entries in the same row layout as the notice list: time and
 * title, with the read marker always hidden. The arrow appears only when an entry has a default or
 * Japanese landing page URL. setWifiList must be called before the list view's first getCount,
 * since wifiList starts null.
 */
package jp.ne.wi2.psa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.adapter.bean.NotificationBean;
import jp.ne.wi2.psa.common.util.StringUtil;

public class WifiListAdapter extends BaseAdapter {
    LayoutInflater layoutInflater = null;
    ArrayList<NotificationBean> wifiList;
    Context context;

    /**
     * Constructor.
     *
     * @param context コンテキスト
     */
    public WifiListAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    /**
     * Stores the given list by reference; despite its name, the parameter is the list of Wi-Fi
     * entries.
     */
    public void setWifiList(ArrayList<NotificationBean> noticeVo) {
        this.wifiList = noticeVo;
    }

    public ArrayList<NotificationBean> getWifiList() {
        return wifiList;
    }

    @Override
    public int getCount() {
        return wifiList.size();
    }

    @Override
    public NotificationBean getItem(int position) {
        return wifiList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return wifiList.get(position).getId();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_notification_list_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.notification_list_row_time)).setText(wifiList.get(position).getTime());
        ((TextView) convertView.findViewById(R.id.notification_list_row_title)).setText(wifiList.get(position).getTitle());
        // Always INVISIBLE here, so a recycled row never shows the marker.
        convertView.findViewById(R.id.notification_list_row_readed).setVisibility(View.INVISIBLE);

        // Either URL is enough: a blank default URL with a set Japanese URL still shows the arrow.
        if (StringUtil.isNotBlank(wifiList.get(position).getDefaultLpUrl()) || StringUtil.isNotBlank(wifiList.get(position).getJaLpUrl())) {
            convertView.findViewById(R.id.notification_list_row_arrow).setVisibility(View.VISIBLE);
        } else {
            convertView.findViewById(R.id.notification_list_row_arrow).setVisibility(View.GONE);
        }

        return convertView;
    }
}
