/*
 * Runs the entry screen: a four-page tutorial pager with login and sign-up buttons, plus device
 * registration started from onCreate. The static isTap flag gates both buttons and the back key so
 * one action runs at a time, and onResume, sign-up failures and dialog buttons clear it. Sign-up
 * chains three API calls, from subscribeClientId to accountServiceJudge to popupPlaneName, before
 * actionSignIn opens plan selection. A progress dialog is shown on tap and dismissed at every end
 * of that chain. registDevice registers or updates the FCM token and calls itself again after
 * failures until its attempt budget is spent. Reaching the last page the first time opens
 * TutorialDialog and records that in preferences.
 */
package jp.ne.wi2.psa.presentation.activity.home;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.viewpager.widget.ViewPager;

import com.appsflyer.AppsFlyerLib;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.messaging.FirebaseMessaging;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.background.receiver.BootBroadcastReceiver;
import jp.ne.wi2.psa.background.service.TotalTrafficService;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.DeviceUtil;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.MyStatus;
import jp.ne.wi2.psa.common.util.PermissionUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.WifiUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.presentation.activity.login.LoginActivity;
import jp.ne.wi2.psa.presentation.activity.regist.SelectPlanActivity;
import jp.ne.wi2.psa.presentation.dialog.TutorialEapSettingsDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialOppoSettingFaqDialog;
import jp.ne.wi2.psa.presentation.dialog.TutorialWriteSettingsDialog;
import jp.ne.wi2.psa.service.facade.dto.regist.DeviceDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.MasterVo;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

public class TopActivity extends BaseActivity implements ViewPager.OnPageChangeListener {

	private final String TAG = this.getClass().getSimpleName();

	private static String LOG_TAG = TopActivity.class.getSimpleName();

	/**
	 * Static Context holding the most recently created instance; onCreate sets it, and the sign-up
	 * progress dialog, the plan message dialog and onPageSelected read it.
	 */
	private static Context context;
	/**
	 * Static, so it is shared by every instance. True once a button or the back key has been
	 * handled; onResume, sign-up failures and plan dialog buttons set it back to false.
	 */
	private static boolean isTap;
	/**
	 * Mirrors the isTutorial flag in the TopActivity preferences file; once true, onPageSelected
	 * no longer opens TutorialDialog.
	 */
	private boolean isTutorial;
	/**
	 * Last error dialog shown by this screen; onDestroy dismisses it so the dialog window does not
	 * outlive the activity.
	 */
	private AlertDialog customAlertDialog;
	private Activity m_activity;
	/**
	 * Registration attempts left. registDevice decrements it before each try, so a start of 5
	 * gives five API calls; the sixth call finds 0 and shows the finish dialog instead.
	 */
	private int registDeviceIdTryCount;
	/**
	 * Request code linking goWriteSettings to the check in onActivityResult.
	 */
	private static final int CODE_WRITE_SETTINGS_PERMISSION = 101;

	public static TopActivity instance;

	public TopActivity(){
		this.isTutorial = false;
		this.m_activity = this;
		this.registDeviceIdTryCount = 5;
		// Static reference to the most recently constructed instance, handed out by getInstance.
		this.instance = this;
	}

	public static TopActivity getInstance(){return instance;}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent keyEvent) {

		// With isTap already set, the back key returns false without calling super, so the default
		// back handling there does not run; the first press sets the flag and passes through.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (isTap) {
				return false;
			}
			isTap = true;
		}
		return super.onKeyDown(keyCode, keyEvent);
	}

	/**
	 * Walks the view tree depth first, dropping images so their drawables can be released.
	 * ImageButtons lose their image directly. For other ImageViews, findViewById on a view without
	 * children matches only the view itself, so only an ImageView whose own id is one of the four
	 * tutorial ids gets cleared.
	 */
	public void cleanupView(View view) {
		if (view == null) {
			return;
		}
		if (view instanceof ImageButton) {
			((ImageButton)view).setImageDrawable(null);
		} else if  (view instanceof ImageView) {
			ImageView top_tutorial = null;	// チュートリアル 01
			top_tutorial =  view.findViewById(R.id.top_tutorial);
			ImageView top_tutorial2 = null;	// チュートリアル 02
			top_tutorial2 =  view.findViewById(R.id.top_tutorial2);
			ImageView top_tutorial3 = null;	// チュートリアル 03
			top_tutorial3 =  view.findViewById(R.id.top_tutorial3);
			ImageView top_tutorial4 = null;	// チュートリアル 04
			top_tutorial4 =  view.findViewById(R.id.top_tutorial4);
			if (top_tutorial != null) {
				top_tutorial.setImageDrawable(null);
			}
			if (top_tutorial2 != null) {
				top_tutorial2.setImageDrawable(null);
			}
			if (top_tutorial3 != null) {
				top_tutorial3.setImageDrawable(null);
			}
			if (top_tutorial4 != null) {
				top_tutorial4.setImageDrawable(null);
			}
		}

		view.refreshDrawableState();

		// Children are visited after their parent; views that are not groups end the recursion
		// here.
		if (view instanceof ViewGroup) {
			ViewGroup gr = (ViewGroup)view;
			int c = gr.getChildCount();
			for (int i = 0; i < c; i++) {
				View childView = gr.getChildAt(i);
				cleanupView(childView);
			}
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestFeature has to run before setContentView, because Android throws once content has
		// been added to the window.
		this.getWindow().requestFeature(Window.FEATURE_CONTENT_TRANSITIONS);

		setContentView(R.layout.activity_main);

		PSAApp.topActivityList.add(this);

		context = this;
		SharedPreferences pref = getSharedPreferences("TopActivity", Context.MODE_PRIVATE);
		// Restores whether the last-page tutorial dialog was already shown on an earlier run.
		isTutorial = pref.getBoolean("isTutorial", false);

		// ログインボタン
		CustomImageButton login_button = (CustomImageButton)findViewById(R.id.login_button);
		login_button.setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View v) {
				// isTap blocks a second tap on either button until onResume clears it after
				// returning from LoginActivity.
				if (!isTap) {
					ReproHelper.shared().track(REvent.Tutorial.ACTION_TUTORIAL_LOGIN);
					isTap = true;
					actionLogin();
				}
			}
		});

		// 新規登録ボタン
		CustomImageButton sign_up_button = (CustomImageButton)findViewById(R.id.sign_up_button);
		sign_up_button.setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View v) {
				if (!isTap) {
					isTap = true;
					// The progress dialog stays up across the whole sign-up chain; each failure
					// branch and the success branch of popupPlaneName dismiss it.
					CustomProgressDialog.show(context);
					subscribeClientId();
				}
			}
		});

		//make sure Appsflyer can access Android_id
		String androidId = Settings.Secure.getString(this.getContentResolver(),
				Settings.Secure.ANDROID_ID);
		AppsFlyerLib.getInstance().setAndroidIdData(androidId);

		setPager();

		// デバイス登録
		registDevice();

		ReproHelper.shared().track(REvent.Tutorial.SCREEN_TUTORIAL);

		//Write Setting Permission対象
		if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
			// The write-settings prompt appears only when the release string is exactly "6.0";
			// onActivityResult applies the same check.
			if ("6.0".equals(android.os.Build.VERSION.RELEASE)) {
				// android 6でかつ、書き込み可でない場合はダイアログを出して、ユーザに設定を促す。
				if(! Settings.System.canWrite(context)){
					TutorialWriteSettingsDialog.getInstance().show(this.getSupportFragmentManager());
				}
			}
		}

		// Android 13(API 33)以上の場合通知を受け入れる
		if (android.os.Build.VERSION.SDK_INT >= 33) {
			if (!PermissionUtil.checkPostNotificationPermissions(this)) {
				// Request code 3 tags this permission request, and MyStatus records that the
				// notification permission was still missing.
				this.requestPermissions(new String[]{Manifest.permission.POST_NOTIFICATIONS}, 3);
				MyStatus.getInstance().setNeedPostNotificationsPermission(true);
			}
		}

		showOppoDialogIfNeeded();

		BootBroadcastReceiver.stopServices(this);
	}

	/**
	 * 新規登録処理（プラン選択画面へ遷移）
	 */
	public void actionSignIn() {

		Intent selectPlanIntent = new Intent(getApplicationContext(), SelectPlanActivity.class);
		startActivity(selectPlanIntent);
		overridePendingTransition(R.anim.in_tutorial_to_login, R.anim.out_tutorial_to_login);
	}

	/**
	 * ログイン処理
	 */
	public void actionLogin() {

		Intent intent = new Intent(getApplicationContext(), LoginActivity.class);
		startActivity(intent);
		overridePendingTransition(R.anim.in_tutorial_to_login, R.anim.out_tutorial_to_login);
	}

	private void setPager() {
		final ViewPager pager = (ViewPager)findViewById(R.id.view_pager);
		// Four pages, positions 0 to 3; onPageSelected treats position 3 as the last page, so the
		// two values must change together.
		pager.setAdapter(new TopActivityAdapter(TopActivity.this.getSupportFragmentManager(), 4));
		pager.addOnPageChangeListener(this);
		// A limit of 4 is at least the page count minus one, so every page fragment stays alive
		// while the user swipes.
		pager.setOffscreenPageLimit(4);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Clears the tap guard so the buttons and the back key work again after returning from
		// another screen or dialog activity.
		isTap = false;

		Context context = getApplicationContext();
		//端末内に該当するネットワーク設定が存在する場合、ダイアログを表示させる
		if(WifiUtil.existsNetworkSetting(context) == true){
			TutorialEapSettingsDialog eapSettingsDialog = new TutorialEapSettingsDialog();
			eapSettingsDialog.show(this.getSupportFragmentManager());
		}else{
			Fragment fragment = getSupportFragmentManager().findFragmentByTag(TutorialEapSettingsDialog.TAG);
			if(fragment != null) {
				FragmentTransaction transaction = getSupportFragmentManager().beginTransaction().remove(fragment);
				transaction.commit();
			}
		}
	}

	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		Log.d(TAG, "onPageScrolled position=" + position + "positionOffset=" + positionOffset);
	}

	public void onPageSelected(int position) {

		Log.d(TAG, "onPageSelected() position=" + position);

		if (!isTutorial) {

			// Page 3 is the last of the four pages. Reaching it the first time opens the
			// auto-closing TutorialDialog once per install.
			if (position == 3) {

				// 初回チュートリアル表示フラグをTrueに設定
				Context context = this.context;
				SharedPreferences data = context.getSharedPreferences("TopActivity", Context.MODE_PRIVATE);

				SharedPreferences.Editor editor = data.edit();
				editor.putBoolean("isTutorial", true);
				// apply writes asynchronously; setting the field at once keeps later page changes
				// from opening the dialog a second time.
				editor.apply();
				isTutorial = true;
				Intent intent = new Intent(getApplicationContext(), TutorialDialog.class);
				startActivity(intent);
				overridePendingTransition(R.anim.in_tutorial_to_dialog, R.anim.out_tutorial_to_dialog);
			}
		}
	}

	public void onPageScrollStateChanged(int state) {
	}


	/**
	 * Fetches the FCM token and builds a DeviceDto from the token, the location permissions, GPS
	 * state and notification state. It sends that to the subscribe API until a registration has
	 * succeeded, and to the update API after that. Each call spends one attempt; once none remain,
	 * it shows a dialog from createDefaultFinishDialog and stops.
	 */
	private void registDevice(){
		final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()) ;
		if (registDeviceIdTryCount > 0) {
			registDeviceIdTryCount -= 1;
		}
		else {
			customAlertDialog = CustomAlertDialog.createDefaultFinishDialog(
					m_activity, ResourceUtil.getString(R.string.connection_error));
			customAlertDialog.show();
			return;
		}

		final ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
		// Shared by both device APIs. Only 201 records the registration; 200 and 404 just log, and
		// 400, 412 and any other code show an error dialog while the activity is still alive.
		final MainThreadCallback callback = new MainThreadCallback() {
			@Override
			public void onSuccess(JSONObject message) {
				String responseCode = JsonUtil.getString(message, "response_code");
				switch (responseCode) {
					case "200":
						Log.d(TAG, "200");
						break;
					case "201":
						Log.d(TAG,"201");
						Log.d(TAG, "complete register token");
						//レスポンスコードをShared Preferencesに保存（端末登録情報更新API初回コールかどうかを判断するフラグとして使用）
						SharedPreferences.Editor editor =
								PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
						// commit writes synchronously, so later registDevice calls already read
						// true and choose the update API.
						editor.putBoolean("REGIST_DEVICE_ID",true);
						editor.commit();
						break;
					case "400":
						Log.d(TAG,"400");
						// The callback can run after the activity is destroyed, so the dialog is
						// shown only while it is still alive.
						if (m_activity != null && m_activity.isDestroyed() == false) {
							customAlertDialog = CustomAlertDialog.createDefaultDialog(
									m_activity, ResourceUtil.getString(R.string.communication_error));
							customAlertDialog.show();
						}
						break;
					case "404" :
						Log.d(TAG, "404");
						break;
					case "412" :
						Log.d(TAG, "412");
						if (m_activity != null && m_activity.isDestroyed() == false) {
							customAlertDialog = CustomAlertDialog.createDefaultDialog(
									m_activity, ResourceUtil.getString(R.string.error_device_limit));
							customAlertDialog.show();
						}
						break;
					default:
						Log.d(TAG, responseCode);
						if (m_activity != null && m_activity.isDestroyed() == false) {
							customAlertDialog = CustomAlertDialog.createDefaultDialog(
									m_activity, ResourceUtil.getString(R.string.error_unknown));
							customAlertDialog.show();
						}
						break;
				}
			}

			@Override
			public void onFail(Exception e) {
				Log.e(TAG, "not regist token");
				// Retries only while the device has never been registered; failures of the update
				// API are only logged.
				if(pref.getBoolean("REGIST_DEVICE_ID", false) == false ){

					// リトライ回数の上限は registDevice() 側で判定する
					retryRegistDeviceId(200);
				}
			}
		};

		FirebaseMessaging.getInstance().getToken()
				.addOnCompleteListener(new OnCompleteListener<String>() {
					@Override
					public void onComplete(Task<String> task) {

						// Get new FCM registration token
						String token;
						if (task.isSuccessful()) {
							token = task.getResult();
						} else {
							// A failed token fetch does not stop registration; an empty token is
							// sent instead.
							token = "";
						}

						Context context = getApplicationContext();
						String locationService = DeviceDto.getLocationService(
								PermissionUtil.checkCoarseLocationPermissions(context),
								PermissionUtil.checkLocationPermissions(context),
								PermissionUtil.checkBackgroundLocationPermissions(context));
						boolean location = DeviceUtil.isGpsEnabled();
						boolean notification = DeviceUtil.areNotificationsEnabled();

						DeviceDto deviceDto = new DeviceDto(token, locationService, location, notification);

						//PreferenceManagerからREGIST_DEVICE_IDを取得（デバイス登録API経由でデバイス情報を登録済かどうかのフラグ）
						//デバイスIDを未登録であれば、デバイス登録APIをコール
						if( pref.getBoolean("REGIST_DEVICE_ID", false) == false ){
							accessor.callSubscribeDeviceApi(deviceDto, callback);
						}
						//デバイスＩＤを登録済みの場合、端末登録情報更新APIをコール
						else{
							accessor.callUpdateDeviceApi(deviceDto, callback);
						}

					}
				});
	}

	/**
	 * Blocks the calling thread for the given milliseconds, then calls registDevice, which decides
	 * whether an attempt remains. With 200 ms and five attempts, the first call is followed by up
	 * to four retries spaced 200 ms apart, and a fifth failure leads to the finish dialog.
	 */
	private void retryRegistDeviceId(long sleepTimeMsec){
		// リトライ前に待機する
		try {
			Thread.sleep(sleepTimeMsec);
		}catch (Exception e){
			Log.d(TAG, e.getStackTrace().toString());
		}
		registDevice();
	}

	@Override
	protected void onDestroy() {
		// Releases images across the whole layout before the framework tears the activity down.
		View view = findViewById(R.id.activity_main);
		cleanupView(view);

		if(customAlertDialog != null) {
			customAlertDialog.dismiss();
		}

		super.onDestroy();
	}


	/**
	 * クライアントID申請
	 */
	private void subscribeClientId() {

		accessor = ApiAccessorImpl.getInstance();
		accessor.callSubscribeClientIdApi(new MainThreadCallback() {
			@Override
			public void onSuccess(JSONObject message) {
				String responseCode = JsonUtil.getString(message, "response_code");
				switch (responseCode) {
					case "200":
						// FALLTHROUGH
					case "201":
						// アカウント有効性チェック
						accountServiceJudge();
						break;
					default:
						CustomProgressDialog.dismissDialog();
						customAlertDialog = CustomAlertDialog.createDefaultDialog(TopActivity.this, ResourceUtil.getString(R.string.error_unknown));
						customAlertDialog.show();
						android.util.Log.d(LOG_TAG, responseCode);
						isTap = false;
						break;
				}
			}

			@Override
			public void onFail(Exception e) {
				android.util.Log.e(LOG_TAG, String.valueOf(e.getMessage()));
				CustomProgressDialog.dismissDialog();
				customAlertDialog = CustomAlertDialog.createDefaultDialog(TopActivity.this, ResourceUtil.getString(R.string.communication_error));
				customAlertDialog.show();
				isTap = false;
			}
		});
	}

	/**
	 * アカウント有効性チェック
	 */
	private void accountServiceJudge() {

		// On 200 it stores service_id in the default preferences as SERVICE_ID and passes it on as
		// the plan id; any other result ends the chain with a communication error.
		accessor = ApiAccessorImpl.getInstance();
		accessor.callAccountServiceJudgeApi(new MainThreadCallback() {
			@Override
			public void onSuccess(JSONObject message) {
				String responseCode = JsonUtil.getString(message, "response_code");
				switch (responseCode) {
					case "200":
						int serviceId = JsonUtil.getInt(message, "service_id");
						android.content.SharedPreferences.Editor editor =
								android.preference.PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext()).edit();
						editor.putInt("SERVICE_ID",serviceId);
						editor.commit();
						popupPlaneName(serviceId);
						break;
					default:
						Log.d(TAG, responseCode);
						CustomProgressDialog.dismissDialog();
						customAlertDialog = CustomAlertDialog.createDefaultDialog(TopActivity.this, ResourceUtil.getString(R.string.communication_error));
						customAlertDialog.show();
						isTap = false;
						break;
				}
			}

			@Override
			public void onFail(Exception e) {
				CustomProgressDialog.dismissDialog();
				customAlertDialog = CustomAlertDialog.createDefaultDialog(TopActivity.this, ResourceUtil.getString(R.string.communication_error));
				customAlertDialog.show();
				isTap = false;
			}
		});
	}

	/**
	 * プラン名表示
	 */
	private void popupPlaneName(int planId) {

		// Fetches master messages for the plan id with 0 as the second argument. On status 200 it
		// shows message "3" in a dialog whose OK button opens plan selection, or opens plan
		// selection at once when that message is absent.
		accessor = ApiAccessorImpl.getInstance();
		accessor.callMasterMessageApi(planId, 0, new MainThreadCallback() {
			@Override
			public void onSuccess(JSONObject message) {

				MasterVo masterVo = new MasterVo(message);
				switch (masterVo.getStatus_code()) {
					case "200":
						ReproHelper.shared().track(REvent.Tutorial.ACTION_TUTORIAL_NEW_REGISTRATION);
						CustomProgressDialog.dismissDialog();
						if (masterVo.getMessages().containsKey("3")) {
							new AlertDialog.Builder(context)
									.setMessage(masterVo.getMessage("3").getBody())
									.setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok),
											new DialogInterface.OnClickListener() {
												public void onClick(DialogInterface dialog, int which) {
													actionSignIn();
													isTap = false;
												}
											}).setOnCancelListener(new DialogInterface.OnCancelListener() {
										// Cancelling only re-enables the buttons and stays on this
										// screen.
										public void onCancel(DialogInterface dialog) {
											isTap = false;
										}
									}).create().show();
						} else {
							// Here isTap stays true until onResume clears it on return from plan
							// selection.
							actionSignIn();
						}
						break;
					default:
						Log.d(TAG, masterVo.getStatus_code());
						CustomProgressDialog.dismissDialog();
						customAlertDialog = CustomAlertDialog.createDefaultDialog(TopActivity.this, ResourceUtil.getString(R.string.communication_error));
						customAlertDialog.show();
						isTap = false;
						break;
				}
			}

			@Override
			public void onFail(Exception e) {
				CustomProgressDialog.dismissDialog();
				customAlertDialog = CustomAlertDialog.createDefaultDialog(TopActivity.this, ResourceUtil.getString(R.string.communication_error));
				customAlertDialog.show();
				isTap = false;
			}
		});
	}


	/**
	 * Androidバージョン6にて、設定画面から戻ったときに書き込み権限の許可状態を確認する処理
	 *
	 * @param requestCode 要求コード
	 * @param resultCode 結果コード
	 * @param data 結果データ
	 *
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Acts only on the return from goWriteSettings on release "6.0". Once writing is allowed
		// it starts TotalTrafficService; otherwise it shows the write-settings dialog again.
		if(requestCode == CODE_WRITE_SETTINGS_PERMISSION){
			if(android.os.Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
				if ("6.0".equals(android.os.Build.VERSION.RELEASE)) {
					if(Settings.System.canWrite(this)){
						// 許可した場合
						Log.d(LOG_TAG, "CODE_WRITE_SETTINGS_PERMISSION success");
						// サービス起動
						startService(new Intent(PSAApp.getContext(), TotalTrafficService.class));
					}else{
						TutorialWriteSettingsDialog.getInstance().show(this.getSupportFragmentManager());
					}
				}
			}
		}
	}

	/**
	 * Write Settings Permissionのユーザ設定のため、設定画面に遷移する。
	 *
	 */
	public void goWriteSettings(){
		Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
		// The package: URI opens the write-settings page for this app itself rather than a general
		// list.
		intent.setData(Uri.parse("package:" + this.getPackageName()));
		startActivityForResult(intent, CODE_WRITE_SETTINGS_PERMISSION);
	}

	/**
	 * Returns true when the OPPO settings FAQ dialog was shown, which happens on each creation on
	 * such devices.
	 */
	private boolean showOppoDialogIfNeeded(){
		boolean bRet = false;
		if (DeviceUtil.isOppoDevice()){
			TutorialOppoSettingFaqDialog oppoSettingFaqDialog = new TutorialOppoSettingFaqDialog();
			oppoSettingFaqDialog.show(this.getSupportFragmentManager());
			bRet = true;
		}
		return bRet;
	}

}
