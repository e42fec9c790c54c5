/*
 * List adapter showing notice rows (delivery date, title and a read marker) taken from the notice
 * list inside a NoticeListVo. setNotificationList must be called before the list view asks for the
 * count, because notificationList starts null and getCount dereferences it. Rows reuse convertView
 * and inflate a layout only when none is given.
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
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.service.logic.vo.api.NoticeListVo;

public class NotificationListAdapter extends BaseAdapter {

    LayoutInflater layoutInflater = null;
    private ArrayList<NoticeListVo.NoticeVo> notificationList;
    Context context;
    int displayType;

    /**
     * Constructor.
     *
     * @param context コンテキスト
     */
    public NotificationListAdapter(Context context) {
        this.context = context;
        this.layoutInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    public void setNotificationList(NoticeListVo noticeVo) {
        // Keeps the VO's list reference; only the list is kept, not the VO itself.
        this.notificationList = noticeVo.getNoticeList();
    }

    public ArrayList<NoticeListVo.NoticeVo> getNotificationList() {
        return notificationList;
    }

    @Override
    public int getCount() {
        return notificationList.size();
    }

    @Override
    public NoticeListVo.NoticeVo getItem(int position) {
        return notificationList.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Notice IDs are strings. A non-numeric or null ID is logged and falls back to 0, so
        // several rows can share ID 0.
        try {
            return Long.parseLong(notificationList.get(position).getNotice_id());
        } catch (Exception ex) {
            Log.e("", ex.getMessage());
            return 0;
        }
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        if (convertView == null) {
            convertView = layoutInflater.inflate(R.layout.adapter_notification_list_row, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.notification_list_row_time)).setText(notificationList.get(position).getDeliverydate());
        ((TextView) convertView.findViewById(R.id.notification_list_row_title)).setText(notificationList.get(position).getTitle());

        // A read flag of "0" shows the marker. Any other value hides it with INVISIBLE, which
        // keeps the row's layout space. The arrow is GONE in both branches. A null read flag
        // throws here.
        if (notificationList.get(position).getRead_flg().equals("0")) {
            convertView.findViewById(R.id.notification_list_row_readed).setVisibility(View.VISIBLE);
            convertView.findViewById(R.id.notification_list_row_arrow).setVisibility(View.GONE);
        } else {
            convertView.findViewById(R.id.notification_list_row_readed).setVisibility(View.INVISIBLE);
            convertView.findViewById(R.id.notification_list_row_arrow).setVisibility(View.GONE);
        }

        return convertView;
    }
}
