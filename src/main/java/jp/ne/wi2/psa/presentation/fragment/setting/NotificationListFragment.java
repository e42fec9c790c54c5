/*
 * Shows the notice list screen and routes each notice to the right destination. onCreateView wires
 * the header back button and the mark-all-read button, then initNoticeList fetches every notice,
 * fills the ListView through one of the two setNotificationList overloads, and updates the unread
 * badge on HomeActivity and the menu list. Tapping a row does one of two things: it fetches the
 * notice detail through getNoticeInfo, which branches on the action type, or it marks the row read
 * locally. The fields activity and accessor must be assigned before initNoticeList runs, and
 * notificationList is replaced on each load and shared by the badge count and the click handlers.
 * A fragment given to setPushFragment is shown once by forPushNotification at the end of view
 * creation.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Context;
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
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.adapter.NotificationListAdapter;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.NoticeInfoVo;
import jp.ne.wi2.psa.service.logic.vo.api.NoticeListVo;
import jp.ne.wi2.psa.service.logic.vo.api.SessionIdVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * 通知リスト画面
 */
public class NotificationListFragment extends Fragment {

	private HomeActivity activity;
	private ListView listView;
	private TextView textView;
	private NotificationListAdapter adapter;
	private ApiAccessorImpl accessor;
	/**
	 * Holds the fragment queued by setPushFragment; forPushNotification shows it and then sets
	 * this back to null, so it is shown at most once.
	 */
	private Fragment pushFragment = null;
	// 通知リスト
	private ArrayList<NoticeListVo.NoticeVo> notificationList;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View root = inflater.inflate(
				R.layout.fragment_notification_list, container, false);
		listView = (ListView) root.findViewById(R.id.notification_list_list_view);
		textView = (TextView) root.findViewById(R.id.notification_list_none);

		// This local shadows the textView field, so the field keeps the empty-list view found
		// above while the local only sets the header title.
		CustomTextView textView = (CustomTextView) root.findViewById(R.id.notification_header)
				.findViewById(R.id.header_title);
		textView.setText(R.string.notification_list);
		root.findViewById(R.id.notification_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View v) {
				getFragmentManager().popBackStack();
			}
		});

		// Both fields are assigned before initNoticeList because the request and all of its
		// callbacks dereference them.
		accessor = ApiAccessorImpl.getInstance();
		activity = (HomeActivity) getActivity();

		initNoticeList();

		((Button) root.findViewById(R.id.notification_list_readed)).setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View v) {
				ReproHelper.shared().track(REvent.Notice.ACTION_NOTIFY_READED);
				CustomProgressDialog.show(activity);

				// On success the FIRST_NOTIFICATION_READ preference becomes "1" and the whole list
				// is fetched again, so the read flags and the badge reflect the server state.
				accessor.callAllNoticeReaded(new MainThreadCallback() {
					@Override
					public void onFail(Exception e) {
						CustomProgressDialog.dismissDialog();
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.communication_error)).show();
					}

					@Override
					public void onSuccess(JSONObject jsonResult) {
						CustomProgressDialog.dismissDialog();
						SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
						editor.putString("FIRST_NOTIFICATION_READ", "1");
						editor.commit();
						initNoticeList();
					}
				});

			}
		});

		// プッシュ通知の機能を実装
		forPushNotification();
		return root;
	}

	/**
	 * NoticeList取得
	 */
	private void initNoticeList() {

		// The progress dialog is shown before each request and dismissed first in both callbacks.
		CustomProgressDialog.show(activity);

		accessor.callGetNoticeListAll(new MainThreadCallback() {

			@Override
			public void onFail(Exception e) {
				CustomProgressDialog.dismissDialog();
				CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.communication_error)).show();
				// On a network failure the no-argument overload installs the list of an empty
				// NoticeListVo, so the adapter and click handler still refer to the same list.
				setNotificationList();
			}

			@Override
			public void onSuccess(JSONObject jsonResult) {
				CustomProgressDialog.dismissDialog();
				NoticeListVo vo = new NoticeListVo(jsonResult);

				// Both "200" and "204" use the parsed response; any other status shows an error
				// and falls back to the empty list.
				switch (vo.getStatusCode()) {
					case "200":
						setNotificationList(vo);
						break;
					case "204":
						setNotificationList(vo);
						break;
					default:
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_notice_other)).show();
						setNotificationList();
						break;
				}

				// 0:未読 1:既読
				int count = 0;
				// A read flag of "0" counts as unread; for flags "0", "1", "0" the badge becomes
				// 2. The badge and the menu list are updated only when a list was set.
				if (notificationList != null) {
					for (NoticeListVo.NoticeVo item : notificationList) {
						if ("0".equals(item.getRead_flg())) {
							count++;
						}
					}
					activity.setUnreadMessageBadge(count);
					MenuListFragment.fragment.updateMenuList();
				}
			}
		});
	}

    /**
     * 通知リスト画面設定
     */
    private void setNotificationList() {
		//リスト
		NoticeListVo vo = new NoticeListVo();
		// The click handler indexes notificationList by row position, so it is taken from the same
		// VO that is handed to the adapter, keeping positions aligned.
		notificationList = vo.getNoticeList();
		adapter = new NotificationListAdapter(PSAApp.getContext());
		adapter.setNotificationList(vo);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, final View view, int position, long id) {
                // The tapped row is disabled for 1000 ms to drop repeated taps; the Handler is
                // created on the click thread and re-enables the row there.
                view.setEnabled(false);
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        view.setEnabled(true);
                    }
                }, 1000);
				ReproHelper.shared().track(REvent.Notice.ACTION_NOTICE_DETAIL);

                // 案内通知
				if (!notificationList.get(position).getPre_flg()) {
					// メッセージ詳細を取得
					getNoticeInfo(notificationList.get(position).getNotice_id());

				} else {
					// Notices with the flag set have no detail request; they are marked read
					// locally with readAsMark and the list is redrawn, with no server call.
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
					editor.putString("FIRST_NOTIFICATION_READ", "1");
					editor.commit();
					// 既読にする
					notificationList.get(position).readAsMark();
					adapter.notifyDataSetChanged();
				}
            }
        });
	}


	/**
	 * Same wiring as the empty-list overload but built from server data, and its click handler has
	 * no one-second tap guard.
	 */
	private void setNotificationList(final NoticeListVo noticeListVo) {
		notificationList = noticeListVo.getNoticeList();
		adapter = new NotificationListAdapter(PSAApp.getContext());
		adapter.setNotificationList(noticeListVo);
		listView.setAdapter(adapter);

		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, final View detailView, int position, long id) {
				ReproHelper.shared().track(REvent.Notice.ACTION_NOTICE_DETAIL);

				// 案内通知
				if (!notificationList.get(position).getPre_flg()) {
					// メッセージ詳細を取得
					getNoticeInfo(notificationList.get(position).getNotice_id());

				} else {
					SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
					editor.putString("FIRST_NOTIFICATION_READ", "1");
					editor.commit();
					// 既読にする
					notificationList.get(position).readAsMark();
					adapter.notifyDataSetChanged();
				}
			}
		});
	}

	/**
	 * 通知詳細を取得し、アクション種別に応じて遷移
	 */
	private void getNoticeInfo(final String noticeId) {

		CustomProgressDialog.show(activity);

		// Only the first element of the returned notice list is used; an empty list shows the
		// "none" error.
		accessor.callGetNoticeInfo(noticeId, new MainThreadCallback() {
            @Override
			public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.communication_error)).show();
            }

			@Override
			public void onSuccess(JSONObject jsonResult) {
				CustomProgressDialog.dismissDialog();
				NoticeInfoVo vo = new NoticeInfoVo(jsonResult);
				switch (vo.getStatusCode()) {
					case "200":
						if (vo.getNoticeInfoList().size() > 0) {
							ArrayList<NoticeInfoVo.Notice> infoVos = vo.getNoticeInfoList();
							NoticeInfoVo.Notice noticeInfo = infoVos.get(0);
							Bundle extra = new Bundle();
							Fragment gotoFragment = new NotificationDetailFragment();
							extra.putString("NOTICE_ACTION_TYPE", noticeInfo.getActionType());
							// Action types: "1" and "5" open NotificationDetailFragment with time,
							// title, body and URL; "2" opens the URL in an external app; "3" goes
							// to HomeActivity.moveInternalURL; "4" goes through moveSessionUrl;
							// any other value does nothing.
							switch (noticeInfo.getActionType()) {
								case "1":
								case "5":
									extra.putString("NOTICE_INFO_TIME", noticeInfo.getDeliverydate());
									extra.putString("NOTICE_INFO_TITLE", noticeInfo.getTitle());
									extra.putString("NOTICE_INFO_BODY", noticeInfo.getMessage());
									extra.putString("NOTICE_INFO_URL", noticeInfo.getUrl());
									gotoFragment.setArguments(extra);
									displayFragment(gotoFragment);
									break;
								case "2":
									openUrl(noticeInfo.getUrl());
									break;
								case "3":
									activity.moveInternalURL(noticeInfo.getUrl());
									break;
								case "4":
									moveSessionUrl(noticeInfo.getUrl());
									break;
								default:
									break;
							}
						} else {
							CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_notice_none)).show();
						}
						break;
					// Status "400" gives the same "no notice" message as a 200 response with an
					// empty list.
					case "400":
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_notice_none)).show();
						break;
					default:
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_notice_other)).show();
						break;
				}
			}
		});
	}

	/**
	 * プッシュ通知の機能を実装するためプッシュ通知フラグメントを設定
	 * @param fragment プッシュ通知から表示するフラグメント
	 */
	public void setPushFragment(Fragment fragment) {
		pushFragment = fragment;
	}

	/**
	 * Replaces the menu container with the queued fragment and adds the transaction to the back
	 * stack, so back returns here.
	 */
	public void forPushNotification() {
		// プッシュ通知の機能を実装
		if(pushFragment != null) {
			getActivity()
					.getSupportFragmentManager()
					.beginTransaction()
					.replace(R.id.menu_container, pushFragment)
					.addToBackStack(null)
					.commit();
			pushFragment = null;
		}
	}

	/**
	 * First fetches a session ID; on "200" the URL is rewritten by SessionIdVo.getSessionIdUrl and
	 * opened externally, and any other status shows a communication error.
	 */
	private void moveSessionUrl(final String url) {

		CustomProgressDialog.show(activity);

		accessor.callGetSessionIdApi(new MainThreadCallback() {
			@Override
			public void onFail(Exception e) {
				CustomProgressDialog.dismissDialog();
				CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.communication_error)).show();
			}

			@Override
			public void onSuccess(JSONObject jsonResult) {
				CustomProgressDialog.dismissDialog();
				SessionIdVo vo = new SessionIdVo(jsonResult);
				switch (vo.getStatus_code()) {
					case "200":
						openUrl(vo.getSessionIdUrl(url));
						break;
					default:
						CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.communication_error)).show();
						break;
				}
			}
		});
	}

	private void openUrl(String url) {
		// Hands the URL to whichever app handles ACTION_VIEW for it.
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public void onDetach() {
		super.onDetach();
	}

	private void displayFragment(Fragment fragment) {
		// Enter slides in from the right with no exit animation; on pop, no enter animation (0)
		// and the leaving fragment slides out to the right.
		getActivity().getSupportFragmentManager()
				.beginTransaction()
				.setCustomAnimations(R.anim.slide_in_right, R.anim.no_anim, 0, R.anim.slide_out_right)
				.replace(R.id.menu_container, fragment)
				.addToBackStack(null)
				.commit();
	}
}
