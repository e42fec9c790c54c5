/*
 * Builds a fixed troubleshooting screen for when no Wi-Fi connection can be made. The shared
 * header gets a title and a back button that pops the parent back stack, and six method entries
 * are built in memory. Each entry pairs a method string with a list of drawable images: one image
 * each, except the third entry, which gets two. The ordered list goes to
 * CheckWhenNoWifiConnectionListAdapter for an ExpandableListView, whose child-click listener opens
 * an external URL for one fixed group and child position.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;
import java.util.List;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.adapter.CheckWhenNoWifiConnectionListAdapter;
import jp.ne.wi2.psa.adapter.bean.CheckWhenNoWifiConnectionBean;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextView;

/**
 * Wi-Fiに接続できない時の確認方法を表示するためのFragment
 */
public class CheckWhenNoWifiConnectionFragment extends Fragment {

    /**
     * Everything is rebuilt on each call and nothing is kept in fields, so nothing carries over
     * when the view is recreated.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View view = inflater.inflate(R.layout.fragment_check_when_no_wifi_connection, container, false);

        // Each lookup is scoped to the header container first, so header_title and
        // header_back_button resolve to the views inside that container rather than to the first
        // match in the whole layout.
        CustomTextView headerTxt = view.findViewById(R.id.fragment_check_when_no_wifi_connection_header)
                .findViewById(R.id.header_title);
        headerTxt.setText(R.string.check_when_no_wifi_connection_title);
        View headerBack = view.findViewById(R.id.fragment_check_when_no_wifi_connection_header)
                .findViewById(R.id.header_back_button);
        headerBack.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // getParentFragmentManager throws when the fragment is not attached, so a click
                // that arrives after removal is ignored instead of crashing.
                if (isAdded()) {
                    getParentFragmentManager().popBackStack();
                }
            }
        });

        // Each image list is created separately and passed to exactly one bean below. The third
        // list holds two images, 03_1 then 03_2, and the others hold one.
        List<CheckWhenNoWifiConnectionBean.Image> methodOneImages = new ArrayList<>();
        CheckWhenNoWifiConnectionBean.Image methodOneImage1 = new CheckWhenNoWifiConnectionBean.Image();
        methodOneImage1.setImage(ResourceUtil.getDrawable(R.drawable.troubleshoot_01));
        methodOneImages.add(methodOneImage1);

        List<CheckWhenNoWifiConnectionBean.Image> methodTwoImages = new ArrayList<>();
        CheckWhenNoWifiConnectionBean.Image methodTwoImage1 = new CheckWhenNoWifiConnectionBean.Image();
        methodTwoImage1.setImage(ResourceUtil.getDrawable(R.drawable.troubleshoot_02));
        methodTwoImages.add(methodTwoImage1);

        List<CheckWhenNoWifiConnectionBean.Image> methodThreeImages = new ArrayList<>();
        CheckWhenNoWifiConnectionBean.Image methodThreeImage1 = new CheckWhenNoWifiConnectionBean.Image();
        CheckWhenNoWifiConnectionBean.Image methodThreeImage2 = new CheckWhenNoWifiConnectionBean.Image();
        methodThreeImage1.setImage(ResourceUtil.getDrawable(R.drawable.troubleshoot_03_1));
        methodThreeImage2.setImage(ResourceUtil.getDrawable(R.drawable.troubleshoot_03_2));
        methodThreeImages.add(methodThreeImage1);
        methodThreeImages.add(methodThreeImage2);

        List<CheckWhenNoWifiConnectionBean.Image> methodFourImages = new ArrayList<>();
        CheckWhenNoWifiConnectionBean.Image methodFourImage1 = new CheckWhenNoWifiConnectionBean.Image();
        methodFourImage1.setImage(ResourceUtil.getDrawable(R.drawable.troubleshoot_04));
        methodFourImages.add(methodFourImage1);

        List<CheckWhenNoWifiConnectionBean.Image> methodFiveImages = new ArrayList<>();
        CheckWhenNoWifiConnectionBean.Image methodFiveImage1 = new CheckWhenNoWifiConnectionBean.Image();
        methodFiveImage1.setImage(ResourceUtil.getDrawable(R.drawable.troubleshoot_05));
        methodFiveImages.add(methodFiveImage1);

        List<CheckWhenNoWifiConnectionBean.Image> methodSixImages = new ArrayList<>();
        CheckWhenNoWifiConnectionBean.Image methodSixImage1 = new CheckWhenNoWifiConnectionBean.Image();
        methodSixImage1.setImage(ResourceUtil.getDrawable(R.drawable.troubleshoot_06));
        methodSixImages.add(methodSixImage1);

        // Beans are added in order, method1 through method6, and passed to the adapter in that
        // order. The click listener's position check assumes the third bean sits at index 2, so
        // inserting or reordering entries changes which group opens the link.
        List<CheckWhenNoWifiConnectionBean> checkWhenNoWifiConnectionBeans = new ArrayList<>();

        CheckWhenNoWifiConnectionBean checkWhenNoWifiConnectionBean1 = new CheckWhenNoWifiConnectionBean();
        checkWhenNoWifiConnectionBean1.setMethod(ResourceUtil.getString(R.string.check_when_no_wifi_connection_method1));
        checkWhenNoWifiConnectionBean1.setImageList(methodOneImages);
        checkWhenNoWifiConnectionBeans.add(checkWhenNoWifiConnectionBean1);

        CheckWhenNoWifiConnectionBean checkWhenNoWifiConnectionBean2 = new CheckWhenNoWifiConnectionBean();
        checkWhenNoWifiConnectionBean2.setMethod(ResourceUtil.getString(R.string.check_when_no_wifi_connection_method2));
        checkWhenNoWifiConnectionBean2.setImageList(methodTwoImages);
        checkWhenNoWifiConnectionBeans.add(checkWhenNoWifiConnectionBean2);

        CheckWhenNoWifiConnectionBean checkWhenNoWifiConnectionBean3 = new CheckWhenNoWifiConnectionBean();
        checkWhenNoWifiConnectionBean3.setMethod(ResourceUtil.getString(R.string.check_when_no_wifi_connection_method3));
        checkWhenNoWifiConnectionBean3.setImageList(methodThreeImages);
        checkWhenNoWifiConnectionBeans.add(checkWhenNoWifiConnectionBean3);

        CheckWhenNoWifiConnectionBean checkWhenNoWifiConnectionBean4 = new CheckWhenNoWifiConnectionBean();
        checkWhenNoWifiConnectionBean4.setMethod(ResourceUtil.getString(R.string.check_when_no_wifi_connection_method4));
        checkWhenNoWifiConnectionBean4.setImageList(methodFourImages);
        checkWhenNoWifiConnectionBeans.add(checkWhenNoWifiConnectionBean4);

        CheckWhenNoWifiConnectionBean checkWhenNoWifiConnectionBean5 = new CheckWhenNoWifiConnectionBean();
        checkWhenNoWifiConnectionBean5.setMethod(ResourceUtil.getString(R.string.check_when_no_wifi_connection_method5));
        checkWhenNoWifiConnectionBean5.setImageList(methodFiveImages);
        checkWhenNoWifiConnectionBeans.add(checkWhenNoWifiConnectionBean5);

        CheckWhenNoWifiConnectionBean checkWhenNoWifiConnectionBean6 = new CheckWhenNoWifiConnectionBean();
        checkWhenNoWifiConnectionBean6.setMethod(ResourceUtil.getString(R.string.check_when_no_wifi_connection_method6));
        checkWhenNoWifiConnectionBean6.setImageList(methodSixImages);
        checkWhenNoWifiConnectionBeans.add(checkWhenNoWifiConnectionBean6);

        ExpandableListView expandableListView = view.findViewById(R.id.fragment_check_when_no_wifi_connection_list);
        // The adapter receives the complete list once and nothing here changes it afterwards, so
        // no change notification is needed.
        ExpandableListAdapter listAdapter = new CheckWhenNoWifiConnectionListAdapter(checkWhenNoWifiConnectionBeans);
        expandableListView.setAdapter(listAdapter);

        // Returning false in every case leaves the click unconsumed, so the list's default
        // child-click handling still runs.
        expandableListView.setOnChildClickListener((parent, v, groupPosition, childPosition, id) -> {
            // Group index 2 is the third bean (method3, the only one with two images), and child
            // index 1 is the second child in that group. Only this exact pair opens the
            // url_au_wifi_spot_usage address through an ACTION_VIEW intent; any other child click
            // does nothing here.
            if (groupPosition == 2 && childPosition == 1) {
                Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse(ResourceUtil.getString(R.string.url_au_wifi_spot_usage)));
                startActivity(intent);
            }
            return false;
        });

        return view;
    }
}
