/*
 * Shows the stored free Wi-Fi connection history as a list, newest first, and lets the user open a
 * row's detail page in an external viewer or clear the whole history. The history is a JSON array
 * of NotificationBean kept under the "FREE_WIFI_HISTORY" key of the default shared preferences.
 * onCreateView reads and parses that array, sorts it and hands it to a WifiListAdapter. The same
 * list field then serves item clicks, so row positions index straight into it. The delete button
 * overwrites the stored value and switches the screen to its empty state without rebuilding the
 * adapter.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.adapter.WifiListAdapter;
import jp.ne.wi2.psa.adapter.bean.NotificationBean;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CustomTextButton;
import jp.ne.wi2.psa.view.CustomTextView;

public class FreeWifiHistoryFragment extends Fragment {
    private WifiListAdapter adapter;
    /**
     * Parsed history in display order; list view positions index into it, so it must stay the same
     * list that was given to the adapter.
     */
    private ArrayList<NotificationBean> notificationList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container,
                             Bundle savedInstanceState) {
        ReproHelper.shared().track(REvent.Notice.SCREEN_FREEWIFI_CONNECTLOG);

        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_free_wifi_history, container, false);
        ListView listView = (ListView) view.findViewById(R.id.free_wifi_history_list_view);

        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(jp.ne.wi2.psa.PSAApp.getContext());

        String jsonList = sp.getString("FREE_WIFI_HISTORY", "");
        // The TypeToken keeps the generic element type so Gson builds NotificationBean objects
        // rather than generic maps; if the parse yields no list, the null and size check below
        // treats it like an empty history.
        notificationList = new Gson().fromJson(jsonList, new TypeToken<List<NotificationBean>>() {
        }.getType());

        // タイトル、バックボタン設定
        ((CustomTextView) view.findViewById(R.id.notification_header).findViewById(R.id.header_title)).setText(R.string.free_wifi_history);
        view.findViewById(R.id.notification_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // 1つ前に戻る
                getFragmentManager().popBackStack();
            }
        });

        // リスト設定
        if (notificationList != null && notificationList.size() > 0) {
            // 日付降順にソート
            Collections.sort(notificationList, new Comparator<NotificationBean>() {
                @Override
                public int compare(NotificationBean nb1, NotificationBean nb2) {
                    // The arguments are swapped (nb2 compared against nb1), so the order is
                    // descending and the newest entry lands at position 0.
                    return nb2.getTime().compareTo(nb1.getTime());
                }
            });
            adapter = new WifiListAdapter(getContext());
            adapter.setWifiList(notificationList);
            listView.setAdapter(adapter);

            // リストクリック処理
            listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(final AdapterView<?> parent, final View view, final int position, long id) {
                    // 二重押し出来なくする
                    view.setEnabled(false);
                    // The Handler is created on the main thread during the click, so the re-enable
                    // also runs there 1000 ms later; until then further taps on that row are
                    // ignored.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            view.setEnabled(true);
                        }
                    }, 1000L);

                    // 詳細URLを開く
                    if (StringUtil.isNotBlank(notificationList.get(position).getJaLpUrl())) {
                        // 詳細URL（日本語）
                        Uri uri = Uri.parse(notificationList.get(position).getJaLpUrl());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    } else if (StringUtil.isNotBlank(notificationList.get(position).getDefaultLpUrl())) {
                        // デフォルトの詳細URL
                        Uri uri = Uri.parse(notificationList.get(position).getDefaultLpUrl());
                        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
                        startActivity(intent);
                    }
                }
            });
        } else {
            // With no entries the list is hidden and the none message is shown, the same state
            // that the delete button produces.
            listView.setVisibility(View.GONE);
            view.findViewById(R.id.free_wifi_history_none).setVisibility(View.VISIBLE);
        }

        // 削除ボタン押下処理
        CustomTextButton deleteBtn = (CustomTextButton) view.findViewById(R.id.free_wifi_history_delete);
        deleteBtn.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View deleteBtn) {
                ReproHelper.shared().track(REvent.Notice.ACTION_FREEWIFI_CONNECTLOG_DELETE_HISTORY);

                // 項目非表示
                listView.setVisibility(View.GONE);
                view.findViewById(R.id.free_wifi_history_none).setVisibility(View.VISIBLE);

                // 履歴を削除
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(jp.ne.wi2.psa.PSAApp.getContext());
                SharedPreferences.Editor editor = sp.edit();
                // An empty string is written rather than the key being removed, so the next load
                // finds no entries and takes the empty-state branch; commit writes synchronously,
                // so the clear is stored before the click handler returns.
                editor.putString("FREE_WIFI_HISTORY", "");
                editor.commit();
            }
        });

        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }
}
