/*
 * Runs the login screen and its three sign-in paths. An email or user ID with a password is
 * checked locally and passed to callLoginApi. An Apple sign-in goes through Firebase's OAuth
 * provider flow and sends the profile's "sub" value to the same callLoginApi. The au ID button
 * calls the OIDC begin API and opens the returned URI outside the app; auIdlogin then reads the
 * "state" and "code" extras from the activity's intent and calls the OIDC login API. A progress
 * dialog goes up before each network call, and the failure branches dismiss it.
 */
package jp.ne.wi2.psa.presentation.activity.login;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Paint;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.Button;
import android.widget.TextView;

import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthWebException;
import com.google.firebase.auth.OAuthProvider;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.filter.PasswordFilter;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.ValidateUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseLoginActivity;
import jp.ne.wi2.psa.service.facade.dto.regist.OidcBeginDto;
import jp.ne.wi2.psa.service.facade.dto.regist.OidcLoginDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomEditText;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

/**
 * A login screen that offers login via email/password and other providers.
 */
public class LoginActivity extends BaseLoginActivity {

	private AutoCompleteTextView mEmailView;
	private CustomEditText mPasswordView;
	private CustomImageButton appleButton;
	private FirebaseAuth firebaseAuth;
	/**
	 * Holds this activity so the anonymous callbacks and the isDestroyed checks in attemptLogin
	 * can refer to it.
	 */
	private Activity activity = this;
	private String LOG_TAG = "LoginActivity";

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// firebaseAuth is only assigned in attemptAppleLogin, so screens where Apple sign-in was
		// never tried skip the sign-out here.
		if (firebaseAuth != null) {
			firebaseAuth.signOut();
			clearFirebaseAuthState();
			firebaseAuth = null;
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (savedInstanceState != null) {
			// Putting the saved bundle back as the intent's extras lets auIdlogin, at the end of
			// onCreate, read "state", "code" and "isUrlScheme" again after the activity is
			// recreated.
			this.setIntent(new Intent().putExtras(savedInstanceState));
		}

		// Set up the login form.
		setContentView(R.layout.activity_login);
		PSAApp.topActivityList.add(LoginActivity.this);

		findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View v) {

				ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_BACK_BUTTON);
				finish();
				overridePendingTransition(R.anim.in_login_back, R.anim.out_login_back);
			}
		});

		mEmailView = (AutoCompleteTextView) findViewById(R.id.email);

		mPasswordView = (CustomEditText) findViewById(R.id.password);
		PasswordFilter[] filters = {new PasswordFilter()};
		mPasswordView.setFilters(filters);

		mPasswordView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			// Counts only 0 and 1 for IME_NULL events, so of two IME_NULL events in a row only the
			// first starts a login and the second just resets the count. For example, the first
			// event goes from 0 to 1 and logs in, and the next goes from 1 to 0 without logging
			// in. A R.id.login action also increments the count.
			private int enterCount = 0;
			@Override
			public boolean onEditorAction(TextView textView, int id, KeyEvent keyEvent) {
				if (id == R.id.login || (id == EditorInfo.IME_NULL && enterCount == 0)) {
					attemptLogin();
					enterCount++;
					return true;
				} else if (id == EditorInfo.IME_NULL && enterCount == 1) {
					enterCount--;
					return true;
				}
				return false;
			}
		});

		CustomImageButton mEmailSignInButton = (CustomImageButton) findViewById(R.id.email_sign_in_button);
		mEmailSignInButton.setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View view) {
				ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_EMAIL);
				attemptLogin();
			}
		});

		Button mForgotButton = (Button) findViewById(R.id.forgot);
		mForgotButton.setPaintFlags(mForgotButton.getPaintFlags() | Paint.UNDERLINE_TEXT_FLAG);

		//Apple Login
		appleButton = (CustomImageButton) findViewById(R.id.login_from_apple);
		appleButton.setOnClickListener(new CustomOnClickListener () {
			@Override
			public void doClick(View v) {
				ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_APPLE);
				attemptAppleLogin();
			}
		});

		CustomImageButton mAuLoginButton = (CustomImageButton) findViewById(R.id.login_from_auid);
		mAuLoginButton.setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View view) {
				// This dialog is dismissed in callOidcBeginApi's callbacks, before the browser
				// opens or an error shows.
				CustomProgressDialog.show(activity);
				ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_AUID);
				callOidcBeginApi();
			}
		});

		Button mSnsLoginButton = (Button) findViewById(R.id.login_sns);
		mSnsLoginButton.setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View view) {
				snsLogin();
			}
		});

		Button mPartnerLoginButton = (Button) findViewById(R.id.login_partner);
		mPartnerLoginButton.setOnClickListener(new CustomOnClickListener() {
			@Override
			public void doClick(View view) {
				partnerLogin();
			}
		});

		CloseKeyboardMethod.setupUI(findViewById(R.id.login_activity));
		ReproHelper.shared().track(REvent.Login.SCREEN_LOGIN);

		// Runs last, so a launch that carries the au ID redirect extras goes straight on to the
		// OIDC login call.
		auIdlogin();
	}

	// Apple ログインリクエスト
	private void attemptAppleLogin() {
		OAuthProvider.Builder provider = OAuthProvider.newBuilder("apple.com");
		// Asks for the provider's sign-in page in Japanese.
		provider.addCustomParameter("locale", "ja");

		// Keeping the instance in the field is what makes onDestroy sign out later.
		firebaseAuth = FirebaseAuth.getInstance();
		firebaseAuth.startActivityForSignInWithProvider(this, provider.build())
				.addOnSuccessListener(
						authResult -> {
							Log.d(LOG_TAG, "appleLogin:success" + authResult);
							CustomProgressDialog.show(this);
							Log.d(LOG_TAG, "attemptAppleLogin:success " + (String) authResult.getAdditionalUserInfo().getProfile().get("sub"));
							// Apple's "sub" profile claim is the credential, sent with type "sns"
							// and identifier "apple" instead of an email and password.
							callLoginApi("sns", "apple",(String)authResult.getAdditionalUserInfo().getProfile().get("sub"));
						}
				)
				.addOnFailureListener(this, e -> {
					Log.e(LOG_TAG, "attemptAppleLogin: " + String.valueOf(e));
					// When a previous provider web flow is still being shown, the Firebase state
					// is signed out so a later tap can start again. Every failure still shows the
					// communication error.
					if (e instanceof FirebaseAuthWebException && ((FirebaseAuthWebException) e).getErrorCode().equals("ERROR_WEB_CONTEXT_ALREADY_PRESENTED")) {
						clearFirebaseAuthState();
					}
					CustomAlertDialog.createDefaultDialog(this,ResourceUtil.getString(R.string.communication_error)).show();
				});
	}

	/**
	 * Catches anything signOut throws and only logs it, so onDestroy and the Apple failure
	 * listener carry on.
	 */
	private void clearFirebaseAuthState(){
		try {
			if(firebaseAuth != null){
				firebaseAuth.signOut();
			}
		}catch (Exception e){
			Log.e(LOG_TAG,e.getMessage());
		}
	}

	@Override
	public void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// The base implementation does not replace getIntent(), so the new intent is set here
		// before auIdlogin() reads it.
		setIntent(intent);
		// Handles an au ID redirect delivered to an already running instance.
		auIdlogin();
	}

	/**
	 *
	 * au IDを使ってログイン
	 */
	private void auIdlogin() {
		Intent intent = getIntent();
		String state = intent.getStringExtra("state");
		String code = intent.getStringExtra("code");
		// Defaults to false, so ordinary launches without the redirect extras do nothing here.
		boolean isUrlScheme = intent.getBooleanExtra("isUrlScheme", false);
		if ((isUrlScheme)) {
			CustomProgressDialog.show(activity);
			// Both values are required. If either is missing, the progress dialog just shown is
			// dismissed at once and a retry-later alert appears.
			if (state != null && code != null) {
				callOidcLoginApi(state, code);
			} else {
				CustomProgressDialog.dismissDialog();
				// mCustomAlertDialog is inherited from BaseLoginActivity, not declared here.
				mCustomAlertDialog = CustomAlertDialog.createDefaultDialog(this,ResourceUtil.getString(R.string.error_connection_retry_after_while));
				mCustomAlertDialog.show();
			}
		}
	}

	/**
	 * SNS
	 */
	private void snsLogin() {
		Intent intent = new Intent(getApplicationContext(), SnsLoginActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * 業務提携
	 */
	private void partnerLogin() {
		Intent intent = new Intent(getApplicationContext(), PartnerLoginActivity.class);
		startActivity(intent);
		overridePendingTransition(0, 0);
	}

	/**
	 * Attempts to sign in the account specified by the login form.
	 * If there are form errors (invalid email, missing fields, etc.), the
	 * errors are presented and no actual login attempt is made.
	 */
	private void attemptLogin() {
		// Reset errors.
		mEmailView.setError(null);
		mPasswordView.setError(null);

		// Store values at the time of the login attempt.
		String email = mEmailView.getText().toString();
		String password = mPasswordView.getText().toString();

		// Checks run in order: empty input; text containing "@" that is not a valid email;
		// isRightPassword; then letters and digits only. The first three share one message and the
		// last has its own. Input without "@" skips the email check and counts as a user ID. For
		// example, "abc@" is rejected, while "user01" passes on to the password checks.
		if (TextUtils.isEmpty(email)) {
			CustomAlertDialog.createDefaultDialog(this,ResourceUtil.getString(R.string.invalid_user_password)).show();
			return;
		} else if(!ValidateUtil.isEmail(email) && email.contains("@")){
			CustomAlertDialog.createDefaultDialog(this,ResourceUtil.getString(R.string.invalid_user_password)).show();
			return;
		} else if(!ValidateUtil.isRightPassword(password)){
			CustomAlertDialog.createDefaultDialog(this,ResourceUtil.getString(R.string.invalid_user_password)).show();
			return;
		}else if (!password.matches("[0-9a-zA-Z]+")){
			CustomAlertDialog.createDefaultDialog(this.activity, ResourceUtil.getString(R.string.error_invalid_password)).show();
			return;
		}

		// Decides the login type. A valid email is sent as "email", and any other input that got
		// this far, which has no "@", is sent as "user_id".
		if(ValidateUtil.isEmail(email)) {
			// The progress dialog is only shown while the activity is alive, but callLoginApi runs
			// either way.
			if (this.activity != null && this.activity.isDestroyed() == false) {
				CustomProgressDialog.show(this.activity);
			}
			callLoginApi("email", email, password);
		} else {
			if (this.activity != null && this.activity.isDestroyed() == false) {
				CustomProgressDialog.show(this.activity);
			}
			callLoginApi("user_id", email, password);
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Only delegates to the base class. Firebase's provider sign-in reports through its own
		// listeners, not through this result.
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * パスワードを忘れた時は、パスワードリセットのページを開く
	 */
	public void actionRemind(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(ResourceUtil.getString(R.string.url_password_reset_request_input)));
		startActivity(intent);
	}

	private Activity getActivity() {
		return this;
	}

  private void callOidcBeginApi() {
	  ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
	  OidcBeginDto oidcBeginDto = new OidcBeginDto();
	  // The redirect URI comes from resources, so the address the OIDC flow returns to is set
	  // there.
	  oidcBeginDto.redirect_uri = getString(R.string.url_authcomplete_app);
	  apiAccessor.callOidcBeginApi(oidcBeginDto, new MainThreadCallback() {
		@Override
		public void onFail(Exception exception) {
			Log.d(LOG_TAG, "OidcBegin Fail");
			CustomProgressDialog.dismissDialog();
			CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_server2)).show();
        }

		@Override
		public void onSuccess(JSONObject jsonObject) {
			String responseCode = JsonUtil.getString(jsonObject,"response_code");
			Log.d(LOG_TAG, "OidcBegin response_code:" + responseCode);
			// response_code is compared as a string. Only "200" opens the returned URI, and any
			// other code shows error_server2.
			switch (responseCode) {
				case "200": {
					String uri = JsonUtil.getString(jsonObject, "uri");
					Uri webpage = Uri.parse(uri);

					Intent webIntent = new Intent(Intent.ACTION_VIEW, webpage);
					// Dismissed before startActivity so the dialog is not left behind the browser.
					CustomProgressDialog.dismissDialog();
					startActivity(webIntent);
					break;
				}
				default:
				{
					CustomProgressDialog.dismissDialog();
					CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_server2)).show();
					break;
				}
			}
        }
      });
    }

  	private void callOidcLoginApi(String state, String code) {
		ApiAccessorImpl apiAccessor = ApiAccessorImpl.getInstance();
		OidcLoginDto oidcLoginDto = new OidcLoginDto();
		oidcLoginDto.state = state;
		oidcLoginDto.code = code;
		// Called only from auIdlogin, with the redirect's state and code.
		apiAccessor.callOidcLoginApi(oidcLoginDto, new MainThreadCallback() {
			@Override
			public void onFail(Exception exception) {
				Log.d(LOG_TAG, "OidcLogin Fail");
				CustomProgressDialog.dismissDialog();
				CustomAlertDialog.createDefaultDialog(LoginActivity.this.activity, ResourceUtil.getString(R.string.error_server2)).show();
			}

			@Override
			public void onSuccess(JSONObject jsonObject) {
				String responseCode = JsonUtil.getString(jsonObject, "response_code");
				Log.d(LOG_TAG, "OidcLogin response_code:" + responseCode);
				switch (responseCode) {
					// The progress dialog stays up here because callGetAccountInfoApi from the
					// base class continues the login.
					case "200":
						callGetAccountInfoApi();
                            break;
					// 400 and 401 both mean bad credentials, 402 means an expired session, and any
					// code not listed falls to the default server error.
					case "400":
					case "401":
						CustomProgressDialog.dismissDialog();
						CustomAlertDialog.createDefaultDialog(activity,ResourceUtil.getString(R.string.invalid_user_password)).show();
						break;
					case "402":
						CustomProgressDialog.dismissDialog();
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_session_expired)).show();
						break;
					case "403": // 認証エラー回数制限超過
						CustomProgressDialog.dismissDialog();
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_many_failed)).show();
						break;
					case "404": // auIDに紐付くユーザーアカウントが存在しない
						CustomProgressDialog.dismissDialog();
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.failed_auid_login) ).show();
						break;
					case "412": // 登録上限台数超過
						CustomProgressDialog.dismissDialog();
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.failed_limit_device_registration)).show();
						break;
					default:
						// The catch-all also dismisses the dialog, so every non-200 code ends with
						// the progress dialog closed.
						CustomProgressDialog.dismissDialog();
						CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_server2)).show();
						break;
				}
			}
		});
	}
}
