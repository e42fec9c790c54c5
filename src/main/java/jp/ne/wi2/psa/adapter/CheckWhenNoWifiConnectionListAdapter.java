/*
 * Expandable list adapter in which each group is a CheckWhenNoWifiConnectionBean showing its
 * method text, and each child is one image from that bean's image list. Counts and items are read
 * straight from the list passed to the constructor, so the list and every bean's image list must
 * be non-null. Views are reused through convertView, and a layout is inflated only when no
 * recycled view is given.
 */
package jp.ne.wi2.psa.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.ImageView;

import java.util.List;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.adapter.bean.CheckWhenNoWifiConnectionBean;
import jp.ne.wi2.psa.view.CustomTextView;

public class CheckWhenNoWifiConnectionListAdapter extends BaseExpandableListAdapter {

    /**
     * Stored by reference from the constructor, not copied.
     */
    List<CheckWhenNoWifiConnectionBean> methodList;

    public CheckWhenNoWifiConnectionListAdapter(List<CheckWhenNoWifiConnectionBean> methodList) {
        this.methodList = methodList;
    }

    @Override
    public int getGroupCount() {
        return methodList.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return methodList.get(groupPosition).getImageList().size();
    }

    @Override
    public Object getGroup(int groupPosition) {
        return methodList.get(groupPosition);
    }

    @Override
    public Object getChild(int groupPosition, int childPosition) {
        return methodList.get(groupPosition).getImageList().get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        // IDs are positions only; with hasStableIds false, the list view does not rely on them
        // across data changes.
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        View view = convertView;
        // A layout is inflated only when nothing is recycled; the text is always set again so a
        // reused row never shows another group's method.
        if (null == view) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.fragment_check_when_no_wifi_connection_methods, parent, false);
        }
        CheckWhenNoWifiConnectionBean method = methodList.get(groupPosition);
        CustomTextView methodsView = view.findViewById(R.id.fragment_check_when_no_wifi_connection_methods_text);
        methodsView.setText((method.getMethod()));

        return view;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        View view = convertView;
        if (null == view) {
            LayoutInflater inflater = (LayoutInflater) parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            view = inflater.inflate(R.layout.fragment_check_when_no_wifi_connection_details, parent, false);
        }
        // The image is reset on every call, so a recycled child view always shows the image for
        // its own position.
        CheckWhenNoWifiConnectionBean.Image image = methodList.get(groupPosition).getImageList().get(childPosition);
        ImageView img = view.findViewById(R.id.fragment_check_when_no_wifi_connection_details_img);
        img.setImageDrawable(image.getImage());

        return view;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }

}
