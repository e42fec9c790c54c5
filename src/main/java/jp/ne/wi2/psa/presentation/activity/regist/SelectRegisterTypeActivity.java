/*
 * Drives the account-registration screen, which offers registration by e-mail or by signing in
 * with LINE, Twitter through Firebase, Google, Yahoo YConnect or Facebook. Every SNS path ends in
 * the same chain: the provider token is packed into an ImmediateBillingAcoutnDto and sent by
 * registToken, loginCallBack maps the response code, checkClinentStatus fetches account info,
 * callServiceApi loads the role master, and callSettingApi posts settings before opening
 * RegistActivity or HomeActivity. The e-mail path instead shows a confirm dialog whose result
 * triggers sendRegisterMail. Provider results arrive through onActivityResult, Firebase task
 * listeners, the Facebook callback, or, for Yahoo, a relaunch of this activity with an ACTION_VIEW
 * intent parsed in onCreate. Yahoo state and nonce, and flags for later screens, are shared
 * through SharedPreferences.
 */
package jp.ne.wi2.psa.presentation.activity.regist;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;

import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;

import com.facebook.CallbackManager;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.facebook.login.widget.LoginButton;
import com.google.android.gms.auth.api.Auth;
import com.google.android.gms.auth.api.signin.GoogleSignInAccount;
import com.google.android.gms.auth.api.signin.GoogleSignInOptions;
import com.google.android.gms.auth.api.signin.GoogleSignInResult;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthWebException;
import com.google.firebase.auth.OAuthCredential;
import com.google.firebase.auth.OAuthProvider;
import com.google.firebase.crashlytics.FirebaseCrashlytics;
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import io.repro.android.Repro;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.UUID;

import jp.co.weltalin.yconnect.YConnectImplicit;
import jp.co.weltalin.yconnect.core.api.ApiClientException;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.consts.RUserProfile;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.AppsFlyerHelper;
import jp.ne.wi2.psa.common.util.DateUtil;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ProfileParser;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.common.util.ValidateUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseActivity;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.presentation.activity.home.TopActivity;
import jp.ne.wi2.psa.presentation.dialog.RegistSendMailCompleteDialog;
import jp.ne.wi2.psa.presentation.dialog.RegistSendMailConfirmDialog;
import jp.ne.wi2.psa.presentation.dialog.RegistSendMailErrorDialog;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.facade.dto.regist.AccountDto;
import jp.ne.wi2.psa.service.facade.dto.regist.ImmediateBillingAcoutnDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.ProfileDto;
import jp.ne.wi2.psa.service.facade.dto.wifi.SettingDto;
import jp.ne.wi2.psa.service.logic.api.FileGetCallback;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.RoleMasterVo;
import jp.ne.wi2.psa.view.CloseKeyboardMethod;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomEditText;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;

import org.json.JSONObject;

/**
 * Implements OnConnectionFailedListener so enableAutoManage can report Google connection failures
 * to onConnectionFailed, and RegistDialogListener so the confirm dialog's choice comes back
 * through onRegistSendMailDialogResult.
 */
public class SelectRegisterTypeActivity extends BaseActivity
        implements GoogleApiClient.OnConnectionFailedListener,
        RegistSendMailConfirmDialog.RegistDialogListener {
    private static final String LOG_TAG = "SelectRegisterTypeActivity";
    /**
     * Created in onCreate before the Facebook callback is registered; onActivityResult must
     * forward matching results to it or that callback never fires.
     */
    private CallbackManager callbackManager;
    /**
     * Built with enableAutoManage, so its connection follows this activity's lifecycle; signIn
     * needs it to build the Google sign-in intent.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Stays null until attemptTwitterLogin runs; clearFirebaseAuthState and onDestroy skip
     * sign-out while it is null.
     */
    private FirebaseAuth firebaseAuth;
    /**
     * This activity, captured for use inside anonymous callbacks for dialogs and isDestroyed
     * checks, so a response that arrives after the screen is gone shows no dialog.
     */
    private Activity m_activity = this;

    /**
     * Read both when the send button validates the address and again in
     * onRegistSendMailDialogResult when the mail is actually sent.
     */
    private CustomEditText mailAddress;
    /**
     * Last validation alert from isRightEmail; kept so onDestroy can dismiss it.
     */
    private AlertDialog customAlertDialog;
    private CustomImageButton twitterButton;

    /**
     * Wires every registration button and, when launched with an ACTION_VIEW intent, completes the
     * Yahoo flow that yahooAuth started. The accessor must be set before any button can fire an
     * API call.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Registers this screen in the app-wide topActivityList kept by PSAApp.
        PSAApp.topActivityList.add(this);

        setContentView(R.layout.activity_select_register_type);
        mailAddress = findViewById(R.id.editText);

        // The back button records the Repro event before closing the screen.
        findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_BACK_BUTTON);
                finish();
            }
        });

        // Assigns the accessor inherited from BaseActivity; registToken, checkClinentStatus,
        // sendRegisterMail and profileRequest go through it, while callSettingApi and
        // callServiceApi fetch ApiAccessorImpl.getInstance() themselves.
        accessor = ApiAccessorImpl.getInstance();
        CustomImageButton sendMailBut = findViewById(R.id.send_button);
        sendMailBut.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                String email = mailAddress.getText().toString();
                // Validation runs first and the confirm dialog opens only for a non-empty,
                // well-formed address; this activity is passed so the alerts can check
                // isDestroyed.
                if (!isRightEmail(email, SelectRegisterTypeActivity.this)) {
                    return;
                }
                RegistSendMailConfirmDialog dialog = new RegistSendMailConfirmDialog();
                dialog.show(getSupportFragmentManager());
            }
        });

        CustomImageButton lineButton = findViewById(R.id.line_button);
        lineButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_LINE);
                // Builds the LINE login intent with only the PROFILE scope; its result returns to
                // onActivityResult under REQUEST_CODE_LINE_LOGIN.
                Intent loginIntent = LineLoginApi.getLoginIntent(
                        v.getContext(),
                        ResourceUtil.getString(R.string.line_channel_id),
                        new LineAuthenticationParams.Builder()
                                .scopes(Arrays.asList(Scope.PROFILE))
                                .build());
                startActivityForResult(loginIntent, REQUEST_CODE_LINE_LOGIN);
            }
        });

        twitterButton = findViewById(R.id.twitter_button);
        twitterButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_TWITTER);
                // Twitter sign-in runs through the Firebase provider flow rather than a request
                // code, so its result never reaches onActivityResult.
                attemptTwitterLogin();
            }
        });

        // requestIdToken makes the sign-in result carry an ID token, which the Google branch of
        // onActivityResult sends as the SNS token.
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(m_activity.getString(R.string.default_web_client_id))
                .build();
        // enableAutoManage(this, this) ties the client to this activity and routes unresolvable
        // connection errors to onConnectionFailed.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();
        CustomImageButton googleButton = findViewById(R.id.google_button);
        googleButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_GOOGLE);
                signIn();
            }
        });

        // Private "yahoo" preferences hold the state and nonce written by yahooAuth and the access
        // token stored after verification; they must persist between leaving for Yahoo and the
        // ACTION_VIEW relaunch.
        final SharedPreferences sharedPreferences = getSharedPreferences("yahoo", Context.MODE_PRIVATE);
        final Intent intent = getIntent();
        final YConnectImplicit yconnect = YConnectImplicit.getInstance();
        // An ACTION_VIEW launch means the Yahoo redirect has come back to this activity, with the
        // response URI in the intent data.
        if (intent.getAction() != null
                   && Intent.ACTION_VIEW.equals(intent.getAction())) {
            Uri uri = intent.getData();
            // The state saved by yahooAuth is handed to parseAuthorizationResponse so the response
            // can be matched against the request that was issued.
            String state = sharedPreferences.getString("state", null);

            try {
                Log.i(LOG_TAG, "Get Response Url and parse it.");
                // The expected redirect URI is the URI scheme and registration host concatenated,
                // the same value yahooAuth passes to init.
                yconnect.parseAuthorizationResponse(uri, ResourceUtil.getString(R.string.yahoo_uri_scheme) + ResourceUtil.getString(R.string.yahoo_scheme_host_regist), state);
                                final String access_token = yconnect.getAccessToken();
                                String id_token = yconnect.getIdToken();
                                // The ID token must carry the nonce stored with this app's request.
                                yconnect.verifyIdToken(id_token, ResourceUtil.getString(R.string.yahoo_client_id), sharedPreferences.getString("nonce", null), access_token, ResourceUtil.getString(R.string.yahoo_max_age));
                                // The verified access token is written back into the "yahoo"
                                // preferences.
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putString("access_token", access_token);
                                editor.apply();

                                // The progress dialog is shown before the DTO is built;
                                // registToken dismisses it as its first step.
                                CustomProgressDialog.show(m_activity);
                                ImmediateBillingAcoutnDto imbillAccountDto = new ImmediateBillingAcoutnDto();
                                imbillAccountDto.sns.type = "yahoo";
                                imbillAccountDto.sns.token = id_token + " " + access_token;
                                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                                imbillAccountDto.service_id = pref.getInt("SERVICE_ID",0);
                                imbillAccountDto.menuId = 0;
                                // REQUEST_PAY defaults to 0 here, as in sendRegisterMail, while
                                // the Facebook, Twitter, LINE and Google paths default to 1.
                                imbillAccountDto.request_pay = pref.getInt("REQUEST_PAY",0);
                                MainThreadCallback callback = loginCallBack();
                                registToken(imbillAccountDto, callback);

            } catch (AuthorizationException ae) {
                // 例外処理（０）：
                // サーバーから認可エラーが返却された場合です。
                ae.printStackTrace();
                Log.e(LOG_TAG, "error=" + ae.getError() + ", error_description=" + ae.getErrorDescription());

                CustomAlertDialog.createDefaultDialog(this,
                        ResourceUtil.getString(R.string.error_authorization));
            } catch (ApiClientException e) {
                // An API client failure is only logged; no dialog is shown and the buttons stay
                // usable.
                Log.e(LOG_TAG, "error=" + e.getError() + ", error_description=" + e.getErrorDescription());
            }
        }
        CustomImageButton yahooButton = findViewById(R.id.yahoo_button);
        yahooButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_YAHOO);
                // The preferences, YConnect instance and launch intent captured in onCreate are
                // passed in, so state and nonce land where the relaunch will read them.
                yahooAuth(sharedPreferences,yconnect,intent);
            }
        });

        // The visible image button only forwards clicks to the SDK LoginButton, whose callback is
        // registered below.
        CustomImageButton facebookButton_new = findViewById(R.id.facebook_dummy_button);
        final LoginButton facebookButton = findViewById(R.id.facebook_button);
        callbackManager = CallbackManager.Factory.create();

        // The LoginButton reports through callbackManager, which fires these callbacks only once
        // onActivityResult hands it the matching result.
        facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {
            @Override
            public void onSuccess(LoginResult loginResult) {
                Log.d(LOG_TAG, "facebook login success");

                //アカウント登録リクエスト
                CustomProgressDialog.show(m_activity);
                ImmediateBillingAcoutnDto imbillAccountDto = new ImmediateBillingAcoutnDto();
                imbillAccountDto.sns.type = "facebook";
                // The Facebook access token string is sent unchanged as the SNS token.
                imbillAccountDto.sns.token = loginResult.getAccessToken().getToken();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                imbillAccountDto.service_id = pref.getInt("SERVICE_ID",0);
                imbillAccountDto.menuId = 0;
                imbillAccountDto.request_pay = pref.getInt("REQUEST_PAY",1);
                MainThreadCallback callback = loginCallBack();
                registToken(imbillAccountDto, callback);
            }

            // Cancel and error only log; no dialog is shown, unlike the LINE and Google paths.
            @Override
            public void onCancel() {
                Log.d(LOG_TAG, "facebook login cancel");

            }

            @Override
            public void onError(FacebookException error) {
                Log.e(LOG_TAG, "facebook login error", error);
            }
        });
 
        facebookButton_new.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_FACEBOOK);
                // performClick starts the SDK login as if its own button had been pressed.
                facebookButton.performClick();
            }
        });

        CloseKeyboardMethod.setupUI(findViewById(R.id.select_register_type));

        // The screen-view event is tracked once per creation, after all listeners are in place.
        ReproHelper.shared().track(REvent.Registration.SCREEN_REGISTRATION);
    }

    /**
     * Runs the Firebase provider sign-in for twitter.com and, on success, registers with the
     * returned OAuth credential. firebaseAuth is assigned here, which is what later lets onDestroy
     * sign out.
     */
    private void attemptTwitterLogin(){
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("twitter.com");

        firebaseAuth = FirebaseAuth.getInstance();
        // The success listener is added without an activity and the failure listener with one; a
        // Tasks listener bound to an activity is removed when that activity stops, so a failure
        // after that shows nothing.
        firebaseAuth.startActivityForSignInWithProvider(this, provider.build())
            .addOnSuccessListener(
                authResult -> {
                    Log.d(LOG_TAG, "twitterLogin:success" + authResult);

                    CustomProgressDialog.show(m_activity);
                    // The cast expects an OAuthCredential, which for this provider carries both an
                    // access token and a secret.
                    OAuthCredential credential = (OAuthCredential) authResult.getCredential();
                    ImmediateBillingAcoutnDto imbillAccountDto = new ImmediateBillingAcoutnDto();
                    imbillAccountDto.sns.type = "twitter";
                    // Token and secret are joined with a dot: token T and secret S give "T.S".
                    imbillAccountDto.sns.token = credential.getAccessToken() + "." + credential.getSecret();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    imbillAccountDto.service_id = pref.getInt("SERVICE_ID",0);
                    imbillAccountDto.menuId = 0;
                    imbillAccountDto.request_pay = pref.getInt("REQUEST_PAY",1);
                    MainThreadCallback callback = loginCallBack();
                    registToken(imbillAccountDto, callback);
            })
            .addOnFailureListener(this,
                    e -> {
                        Log.e(LOG_TAG, "attemptTwitterLogin: "+e);
                        // For the Firebase web error with code ERROR_WEB_CONTEXT_ALREADY_PRESENTED
                        // the session is signed out first; the communication-error alert follows
                        // for every failure.
                        if(e instanceof FirebaseAuthWebException) {
                            if(((FirebaseAuthWebException)e).getErrorCode().equals("ERROR_WEB_CONTEXT_ALREADY_PRESENTED")) {
                                clearFirebaseAuthState();
                            }
                        }
                        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.communication_error)).show();
            });
    }

    /**
     * Signs out of Firebase when a session object exists; any exception is caught and only its
     * message logged, so callers such as onDestroy carry on.
     */
    private void clearFirebaseAuthState(){
        try {
            if (firebaseAuth != null) {
                firebaseAuth.signOut();
            }
        }catch (Exception e) {
            Log.e(LOG_TAG, e.getMessage());
        }
    }

    /**
     * Starts Google sign-in through GoogleSignInApi on mGoogleApiClient; the result returns under
     * RC_SIGN_IN.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, RC_SIGN_IN);
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not
        // be available.
        Log.d(LOG_TAG, "onConnectionFailed:" + connectionResult);
        // Shows a fixed English message rather than a string resource.
        AlertDialog testdialog = CustomAlertDialog.createDefaultDialog(this, "Google Play Services error.");
        testdialog.show();
    }

    /**
     * Request code for LINE login; onActivityResult compares against the literal 1, which equals
     * this value, so both must change together.
     */
    private static final int REQUEST_CODE_LINE_LOGIN = 1;

    /**
     * Request code for Google sign-in, matched in onActivityResult.
     */
    private static final int RC_SIGN_IN = 9001;
    /**
     * Starts a Yahoo YConnect implicit authorization: generates fresh random state and nonce,
     * saves them to the given preferences, then opens the authorization request. The answer comes
     * back as an ACTION_VIEW relaunch handled in onCreate.
     */
    public void yahooAuth(SharedPreferences sharedPreferences, YConnectImplicit yconnect, final Intent intent){
                if (intent.getAction() != null
                        || !Intent.ACTION_VIEW.equals(intent.getAction())) {

                    Log.i(LOG_TAG, "Request authorization.");

                    // Each attempt creates new UUID values that overwrite the stored ones, so only
                    // the most recent request's state and nonce remain for the relaunch to check.
                    String state = UUID.randomUUID().toString();
                    String nonce = UUID.randomUUID().toString();

                    String[] prompts = new String[] { "" };

                    // Requests OpenID together with the profile, email and address scopes.
                    String[] scopes = new String[] { "openid", "profile", "email", "address" };

                    Log.d(LOG_TAG, "state:" + state);
                    Log.d(LOG_TAG, "nonce:" + nonce);

                    // 認可リクエスト情報をSharedPreferenceに保存

                    try {
                        // apply() writes to disk asynchronously but updates the in-memory
                        // preferences at once; an exception here is only logged and the request
                        // still goes ahead.
                        SharedPreferences.Editor editor = sharedPreferences.edit();
                        editor.putString("state", state);
                        editor.putString("nonce", nonce);
                        editor.apply();
                    } catch (Exception e) {
                        Log.e(LOG_TAG, "error=" + e.getMessage());
                    }
                    // init and requestAuthorization are skipped once the activity is destroyed,
                    // because the request is launched from this activity.
                    if(!isDestroyed()) {
                        // The redirect URI built here must equal the one given to
                        // parseAuthorizationResponse in onCreate.
                        yconnect.init(
                                ResourceUtil.getString(R.string.yahoo_client_id),
                                ResourceUtil.getString(R.string.yahoo_uri_scheme) + ResourceUtil.getString(R.string.yahoo_scheme_host_regist),
                                state,
                                "touch",
                                prompts,
                                scopes,
                                nonce,
                                ResourceUtil.getString(R.string.yahoo_bail),
                                ResourceUtil.getString(R.string.yahoo_max_age)
                        );
                        // 認可リクエストを発行します。
                        yconnect.requestAuthorization(this);
                    }
                }
    }


    /**
     * Dispatches results by request code: 64206 goes to the Facebook callbackManager, 1 to LINE
     * and RC_SIGN_IN to Google. The three checks are independent ifs, so a code matching none of
     * them is ignored after the super call.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode == 64206) {
            Log.d(LOG_TAG, "facebook requestCode : " + requestCode);
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
        if (requestCode == 1) {
            // getLoginResultFromIntent turns the returned intent into a response code and, on
            // success, the credential.
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(intent);
            switch (result.getResponseCode()) {

                case SUCCESS:

                    // Login successful
                    LineCredential lineCredential = result.getLineCredential();
                    CustomProgressDialog.show(m_activity);
                    ImmediateBillingAcoutnDto imbillAccountDto = new ImmediateBillingAcoutnDto();
                    imbillAccountDto.sns.type = "line";
                    // The LINE access token string becomes the SNS token.
                    imbillAccountDto.sns.token = lineCredential.getAccessToken().getTokenString();
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                    imbillAccountDto.service_id = pref.getInt("SERVICE_ID",0);
                    imbillAccountDto.menuId = 0;
                    imbillAccountDto.request_pay = pref.getInt("REQUEST_PAY",1);
                    MainThreadCallback callback = loginCallBack();
                    registToken(imbillAccountDto, callback);

                    break;

                // Every non-success case shows an alert only while the activity is alive;
                // NETWORK_ERROR reuses the cancel message and INTERNAL_ERROR the
                // authentication-error message.
                case CANCEL:

                    // Login canceled by user
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.cancel_line_login)).show();
                    }
                    break;

                case SERVER_ERROR:
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.error_line_server)).show();
                    }
                    break;

                case AUTHENTICATION_AGENT_ERROR:
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.error_line_authentication)).show();
                    }
                    break;

                case NETWORK_ERROR:
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.cancel_line_login)).show();
                    }
                    break;

                case INTERNAL_ERROR:
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.error_line_authentication)).show();
                    }
                    break;

                // Any other response code shows the generic LINE failure alert and logs the error
                // data.
                default:
                    // Login FAILED!
                    Log.e(LOG_TAG, "Login FAILED!");
                    if (m_activity != null && !m_activity.isDestroyed()) {
                        CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.failed_line_login)).show();
                    }
                    Log.e(LOG_TAG, result.getErrorData().toString());
            }

        }
        if (requestCode == RC_SIGN_IN) {
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            // isSuccess is false both when the user backs out and when sign-in fails; either way
            // the communication-error alert is shown.
            if (result.isSuccess()) {
                // Google Sign In was successful
                GoogleSignInAccount account = result.getSignInAccount();

                //Google Sign In成功トークンを利用して新規ユーザを追加するためのリクエストを投げる。
                ImmediateBillingAcoutnDto imbillAccountDto = new ImmediateBillingAcoutnDto();
                imbillAccountDto.sns.type = "google";
                // Sends the ID token that requestIdToken in onCreate asked for.
                imbillAccountDto.sns.token = account.getIdToken();
                SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                imbillAccountDto.service_id = pref.getInt("SERVICE_ID",0);
                imbillAccountDto.menuId = 0;
                imbillAccountDto.request_pay = pref.getInt("REQUEST_PAY",1);
                // Here the progress dialog is shown only while the activity is alive, and only
                // after the DTO is built.
                if (m_activity != null && !m_activity.isDestroyed()) {
                    CustomProgressDialog.show(m_activity);
                }
                MainThreadCallback callback = loginCallBack();
                registToken(imbillAccountDto, callback);

            } else {
                // Google Sign In failed, update UI appropriately
                Log.w(LOG_TAG, "Google status:" + result.getStatus().toString() );
                if (m_activity != null && !m_activity.isDestroyed()) {
                    CustomAlertDialog.createDefaultDialog(this,ResourceUtil.getString(R.string.communication_error)).show();
                }
            }
        }
    }

    /**
     * Sends an SNS registration to the subscribe-account API with permission cleared. It first
     * dismisses the progress dialog, so the spinner the caller just showed is closed before the
     * request starts; an exception thrown while starting the call is logged and shown as the
     * token-registration error.
     */
    private void registToken(AccountDto dto, MainThreadCallback callback) {
        CustomProgressDialog.dismissDialog();
        dto.permission = null;
        try {

            accessor.callSubscribeAccountApi(dto, callback);

        } catch (Exception e) {
            Log.e(LOG_TAG, "registToken error", e);
            CustomAlertDialog.createDefaultDialog(this,ResourceUtil.getString(R.string.error_regist_token)).show();

        }
    }
    /**
     * Builds the callback shared by every SNS path: a failure shows the exception's message as an
     * alert, and a response has its response_code handed to SwitchResponseCode.
     */
    private MainThreadCallback loginCallBack() {
        MainThreadCallback callback = new MainThreadCallback() {

            @Override
            public void onFail(Exception e) {
                if (m_activity != null && !m_activity.isDestroyed()) {
                    CustomAlertDialog.createDefaultDialog(m_activity, e.getMessage()).show();

                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                // response_code is read as a string, so codes are compared as text such as "200".
                String resCode = JsonUtil.getString(response, "response_code");
                SwitchResponseCode(resCode);
            }
        };
        return callback;
    }
    //アカウントステータスのチェック
    private void checkClinentStatus(){
        // Names the account fields the account-info API should return; AccountStatusDto carries
        // this list and ClientStatusVo reads the answer.
        ArrayList<String> requestColumns = new ArrayList<>();
        requestColumns.add("status");
        requestColumns.add("service_domain");
        requestColumns.add("user_id");
        requestColumns.add("cancellation");
        requestColumns.add("period");
        requestColumns.add("payment_type");
        requestColumns.add("email");
        requestColumns.add("sns");
        requestColumns.add("birthday");
        requestColumns.add("gender");
        requestColumns.add("permission");
        requestColumns.add("plan_name");
        requestColumns.add("menu_id");
        requestColumns.add("agreement_info");
        requestColumns.add("is_password");
        requestColumns.add("macaddress_regist_max");

        AccountStatusDto dto = new AccountStatusDto(requestColumns);

        // Captured for the isDestroyed check in the failure callback below.
        Activity activity = this;
        MainThreadCallback callback = new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {

                if (activity != null && !activity.isDestroyed()) {
                    // A failed account-info call shows the SSID-setting error text.
                    CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.error_setting_ssid)).show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {


                ClientStatusVo clientStatusVo = new ClientStatusVo(response);

                String resCode = clientStatusVo.getStatus_code();
                // Codes 200 and 201 both count as success; 404 and any other code close this
                // screen and show the alert on TopActivity instead, if it still exists.
                switch (resCode) {
                    case "200":
                    case "201": {
                        // saveAccount runs before the analytics calls; the Crashlytics values
                        // below are read back from default preferences afterwards, with an empty
                        // string or 0 when a key is absent.
                        clientStatusVo.saveAccount();

                        // Uses the type of the first SNS entry, so the response must contain at
                        // least one SNS; an empty list would throw here before any navigation.
                        AppsFlyerHelper.trackEventForRegistration(getApplicationContext(), clientStatusVo.getSns().get(0).getType());

                        // Repro, AppsFlyer and Crashlytics all receive the new user's identity
                        // before the flow continues.
                        Repro.setUserID(clientStatusVo.getUser_id());
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.USER_ID, clientStatusVo.getUser_id());
                        ReproHelper.shared().setUserProfileUserStatus(clientStatusVo.getAccount_status());
                        ReproHelper.shared().setUserProfile(RUserProfile.Keys.BIRTHDAY, clientStatusVo.getBirthday());
                        ReproHelper.shared().setUserProfileGender(clientStatusVo.getGender());
                        ReproHelper.shared().track(REvent.RegisterUser.create(clientStatusVo.getSns().get(0).getType()));
                        //FireBaseCrashlytics
                        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                        FirebaseCrashlytics.getInstance().setUserId(pref.getString("ACCOUNT_USER_ID",""));
                        FirebaseCrashlytics.getInstance().setCustomKey("ServiceID", String.valueOf(pref.getInt("SERVICE_ID", 0)));
                        FirebaseCrashlytics.getInstance().setCustomKey("UserID",  pref.getString("ACCOUNT_USER_ID", ""));
                        FirebaseCrashlytics.getInstance().setCustomKey("PlanType",  String.valueOf(pref.getInt("PLAN_TYPE", 0)));
                        // Account statuses 2, 3, 4 and 5 continue to callServiceApi;
                        // callSettingApi later sends 5 to RegistActivity and the others to
                        // HomeActivity. Any other status ends in loginFailure.
                        switch (clientStatusVo.getAccount_status()) {
                            case "2":
                            case "3":
                            case "4": {
                                callServiceApi(clientStatusVo);
                                break;
                            }
                            case "5": {
                                callServiceApi(clientStatusVo);
                                break;
                            }
                            default: {
                                loginFailure();
                                break;
                            }

                        }

                        break;
                    }
                    case "404": {
                        Log.d(LOG_TAG, "account info: " + "404");
                        // finish() runs before the alert, which is therefore shown on TopActivity
                        // rather than on this closing screen.
                        finish();
                        if (TopActivity.getInstance() != null && !TopActivity.getInstance().isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(TopActivity.getInstance(), ResourceUtil.getString(R.string.error_id_not_found)).show();
                        }
                        break;
                    }

                    default: {
                        Log.d(LOG_TAG, "account info" + resCode);
                        finish();
                        if (TopActivity.getInstance() != null && !TopActivity.getInstance().isDestroyed()) {
                            CustomAlertDialog.createDefaultDialog(TopActivity.getInstance(), ResourceUtil.getString(R.string.error_unknown)).show();
                        }
                        break;
                    }
                }
            }
        };
        accessor.callGetAccountInfoApi(dto, callback);
    }
    /**
     * Maps the subscribe-account response code to the next step: 200 and 201 go on to
     * checkClinentStatus, 412, 400, 404, 500 and 413 each show their own alert, 408 does nothing,
     * and any other code shows the unknown-error alert.
     */
    private void SwitchResponseCode (String code) {
        switch (code){
            case "200":
            {
                    Log.d(LOG_TAG,"200");
                    checkClinentStatus();

                    break;
            }
            case "201": {
                Log.d(LOG_TAG,"201");
                checkClinentStatus();
                break;
            }
            case "412": {
                Log.d(LOG_TAG,"412");
                if(m_activity != null&& !m_activity.isDestroyed())
                {
                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.registered_id)).show();
                }
                break;
            }
            case "400": {
                Log.d(LOG_TAG,"400");
                if(m_activity != null&& !m_activity.isDestroyed())
                {
                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.communication_error)).show();
                }
                break;
            }
            case "404": {
                Log.d(LOG_TAG,"404");
                if(m_activity != null&& !m_activity.isDestroyed())
                {
                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.invalid_user_password)).show();
                }
                break;
            }
            case "500": {
                Log.d(LOG_TAG,"500");
                if(m_activity != null&& !m_activity.isDestroyed())
                {
                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_server)).show();
                }
                break;
            }
            case "413": {
                Log.d(LOG_TAG,"413");
                if(m_activity != null&& !m_activity.isDestroyed())
                {
                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_already_used_id)).show();
                }
                break;
            }
            // 408 only logs: no alert and no retry, so the user is left on this screen.
            case "408": {
                Log.d(LOG_TAG,"408");
                //タイムアウト
                break;
            }
            default: {
                Log.d(LOG_TAG,"Default:"+code);
                if(m_activity != null&& !m_activity.isDestroyed())
                {
                    CustomAlertDialog.createDefaultDialog(m_activity, ResourceUtil.getString(R.string.error_unknown)).show();
                }
                break;
            }
        }
    }
    /**
     * Returns true only for a non-empty address that passes ValidateUtil.isEmail. Empty and
     * malformed input both show the same email_is_not alert and return false; the alert is stored
     * in customAlertDialog and skipped when the given activity is destroyed, though false is still
     * returned.
     */
    public boolean isRightEmail (String mail,Activity activity){
        if(TextUtils.isEmpty(mail))
        {
            if(activity != null&& !activity.isDestroyed())
            {
                customAlertDialog = CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.email_is_not));
                customAlertDialog.show();
            }
            return false;
        }
        else if(!ValidateUtil.isEmail(mail))
        {
            if(activity != null&& !activity.isDestroyed()) {
                customAlertDialog = CustomAlertDialog.createDefaultDialog(activity, ResourceUtil.getString(R.string.email_is_not));
                customAlertDialog.show();
            }
            return false;
        }
        return true;
    }

    // メール送信（本登録通知を飛ばす）
    private void sendRegisterMail (final String mailAddr){
        // Requests a registration mail for the given address through the same subscribe-account
        // API as the SNS paths. On 200 or 201 the address and send time are saved, the confirm
        // dialog is closed and the completion dialog shown; 423, 412 and 413 close the confirm
        // dialog and report their own errors.
        ReproHelper.shared().track(REvent.Registration.ACTION_REGISTRATION_EMAIL);

        ImmediateBillingAcoutnDto dto = new ImmediateBillingAcoutnDto();
        // Sends only the temporary e-mail: sns and permission are nulled, so the request carries
        // no SNS token.
        dto.temp_email = mailAddr;
        dto.permission = null;
        dto.sns = null;
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        dto.service_id = pref.getInt("SERVICE_ID",0);
        dto.menuId = 0;
        // REQUEST_PAY defaults to 0 when unset.
        dto.request_pay = pref.getInt("REQUEST_PAY",0);
        CustomProgressDialog.show(m_activity);

        Activity context = this;
        MainThreadCallback callback = new MainThreadCallback() {

            @Override
            public void onFail(Exception e) {
                // A transport failure leaves the confirm dialog open and shows the retry alert.
                Log.e(LOG_TAG, "send mail failed", e);
                CustomProgressDialog.dismissDialog();
                if(context != null&& !context.isDestroyed()) {

                    CustomAlertDialog.createDefaultDialog(context,ResourceUtil.getString(R.string.error_connection_retry)).show();
                }
            }

            @Override
            public void onSuccess(JSONObject response) {
                String resCode = JsonUtil.getString(response, "response_code");

                boolean mailSendSuccess = false;
                // The 201 case has no break but is last in the switch, so both codes simply set
                // the flag.
                switch (resCode) {
                    case "200":
                        mailSendSuccess = true;
                        break;
                    case "201":
                        mailSendSuccess = true;
                }
                if(mailSendSuccess) {
                    // RegistEmailAddress and RegistDate record which address the mail went to and
                    // when, the time formatted with the pattern yyyy/MM/dd HH:mm:ss.
                    SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext().getApplicationContext());
                    SharedPreferences.Editor editor = pref.edit();
                    editor.putString("RegistEmailAddress", mailAddr);
                    editor.putString("RegistDate", DateUtil.format(new Date(), "yyyy/MM/dd HH:mm:ss"));
                    editor.apply();
                    // The confirm dialog is dismissed before the completion dialog is shown, so
                    // only the latter remains.
                    dismissDialogFragment(RegistSendMailConfirmDialog.TAG);
                    CustomProgressDialog.dismissDialog();
                    RegistSendMailCompleteDialog completeDialog = new RegistSendMailCompleteDialog();
                    completeDialog.show(getSupportFragmentManager());
                } else {
                    switch (resCode) {
                        case "423": {
                            Log.d(LOG_TAG, "423");
                            dismissDialogFragment(RegistSendMailConfirmDialog.TAG);
                            CustomProgressDialog.dismissDialog();
                            // 423 gets its own dialog fragment instead of an alert.
                            RegistSendMailErrorDialog errDialog = new RegistSendMailErrorDialog();
                            errDialog.show(getSupportFragmentManager());
                            break;
                        }

                        case "412": {
                            Log.d(LOG_TAG, "412");
                            dismissDialogFragment(RegistSendMailConfirmDialog.TAG);
                            CustomProgressDialog.dismissDialog();
                            if(context != null&& !context.isDestroyed()) {
                                CustomAlertDialog.createDefaultDialog(context, ResourceUtil.getString(R.string.error_already_mail_address)).show();
                            }
                            break;
                        }
                        case "413": {
                            Log.d(LOG_TAG, "413");
                            dismissDialogFragment(RegistSendMailConfirmDialog.TAG);
                            CustomProgressDialog.dismissDialog();
                            if(context != null&& !context.isDestroyed()) {
                                CustomAlertDialog.createDefaultDialog(context, ResourceUtil.getString(R.string.error_already_used_id)).show();
                            }
                            break;
                        }
                        // Unlisted codes dismiss only the progress dialog; the confirm dialog
                        // stays up so the user can try again.
                        default: {
                            Log.d(LOG_TAG, resCode);
                            CustomProgressDialog.dismissDialog();
                            if(context != null&& !context.isDestroyed()) {
                                CustomAlertDialog.createDefaultDialog(context, ResourceUtil.getString(R.string.error_connection_retry)).show();
                            }
                        }
                    }
                }
            }
        };
        accessor.callSubscribeAccountApi(dto, callback);
    }
    //プロファイルリクエスト
    private void profileRequest()
    {
        // Requests the BASIC profile and, on success, hands it to
        // ProfileParser.parseProfileAsync(true); a failure is only logged. callSettingApi calls
        // this just before starting HomeActivity and does not wait for the result.
        ProfileDto profileDto = new ProfileDto(ProfileDto.ProfileType.BASIC);
        FileGetCallback callback = new FileGetCallback() {
            @Override
            public void onFail(Exception e) {
                Log.d("PostUserProfileFunc", "fail");
            }

            @Override
            public void onSuccess() {
                Log.d("PostUserProfileFunc", "success");
                ProfileParser.parseProfileAsync(true);
            }
        };
        accessor.callSubscribeProfileApi(profileDto,callback);
    }
    //認証ログイン後の処理が失敗した際に表示するアラート(ネットワーク不良などによるAPI接続不良想定)
    private void loginFailure(){
        // Shared end of every failed step after SNS login: closes the progress dialog and shows
        // the unknown-error alert on TopActivity, not on this screen; if TopActivity is gone, only
        // the progress dialog is closed.
        CustomProgressDialog.dismissDialog();
        if(TopActivity.getInstance() != null && !TopActivity.getInstance().isDestroyed()) {
            CustomAlertDialog.createDefaultDialog(TopActivity.getInstance(), ResourceUtil.getString(R.string.error_unknown)).show();
        }
    }
        //設定API呼び出し
    private void callSettingApi(final ClientStatusVo clientStatusVo, final boolean tmsFlg, final boolean vpnFlg)
    {
        // Posts the TMS and VPN settings; only a 200 response moves on. Failures, non-200
        // responses and an exception while building the SettingDto or starting the call all end in
        // loginFailure.
        MainThreadCallback callback = new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {

                Log.e("SelectRegisterTypeActivity->callSettingApi()", "FAIL", e);
                loginFailure();
            }

            @Override
            public void onSuccess(JSONObject response) {
                String resCode = JsonUtil.getString(response, "response_code");
                if ("200".equals(resCode)) {
                    Log.d("SelectRegisterTypeActivity->callSettingApi()",String.format("SETTING[TMS] = [%s]", tmsFlg));
                    Log.d("SelectRegisterTypeActivity->callSettingApi()",String.format("SETTING[VPN] = [%s]", vpnFlg));
                    // saveAccount is called again here, once the setting has succeeded and before
                    // the next screen is chosen.
                    clientStatusVo.saveAccount();
                    Intent intent;
                    //会員属性が"5"の場合のみRegistActivityに遷移
                    if("5".equals(clientStatusVo.getAccount_status()))
                    {
                        // Account status 5 goes to RegistActivity without a profile request.
                        intent = new Intent(getApplication(), RegistActivity.class);
                    } else {
                        // Every other status requests the profile first; that request runs on its
                        // own while HomeActivity starts.
                        profileRequest();
                        intent = new Intent(getApplication(), HomeActivity.class);
                    }
                    startActivity(intent);
                    // TopActivity is finished as well, so neither it nor this screen remains under
                    // the new one.
                    if (TopActivity.getInstance() != null) {
                        TopActivity.getInstance().finish();
                    }
                    CustomProgressDialog.dismissDialog();
                    finish();
                }
                else {
                    Log.w("SelectRegisterTypeActivity->callSettingApi()", String.format("API RESPONSE = [%s]", resCode));
                    loginFailure();
                }
            }
        };

        try {
            SettingDto dto = new SettingDto(tmsFlg, vpnFlg);
            ApiAccessorImpl.getInstance().callPostSetting(dto, callback);
        }
        catch(Exception e) {
            Log.e("SelectRegisterTypeActivity->callSettingApi()", "JSON", e);
            loginFailure();
        }
    }
    /**
     * Loads the role master for the account's service and menu IDs, stores the TMS, VPN, secure
     * Wi-Fi and OpenRoaming roles in default preferences, then calls callSettingApi.
     */
    private void callServiceApi(final ClientStatusVo clientStatusVo) {
        int service_id = clientStatusVo.getService_id();
        int menu_id = clientStatusVo.getMenu_id();
        Log.d("SelectRegisterTypeActivity->callServiceApi()", String.format("{ Account[SERVICE_ID]=%s, Account[MENU_ID]=%s }", service_id, menu_id));
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
        SharedPreferences.Editor editor = pref.edit();
        // Both mobile-data-save flags are reset to false first; commit writes them synchronously,
        // so if the role request fails they stay false.
        editor.putBoolean("SETTING_MOBILE_DATA_SAVE", false);
        editor.putBoolean("SETTING_MOBILE_DATA_SAVE_MST", false);
        editor.commit();
        MainThreadCallback callback = new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                Log.e("SelectRegisterTypeActivity->callServiceApi()", "FAIL", e);
                loginFailure();
            }

            @Override
            public void onSuccess(JSONObject response) {
                RoleMasterVo roleMasterVo = new RoleMasterVo(response);

                String resCode = roleMasterVo.getResponseCode();
                if ("200".equals(resCode)) {
                    // A 200 response whose count is 0 or less is still treated as a failure.
                    if (0 >= roleMasterVo.getCount()) {
                        Log.w("SelectRegisterTypeActivity->callServiceApi()", "SERVICE COUNT = [0]");
                        loginFailure();
                    } else {
                        Log.d("SelectRegisterTypeActivity->callServiceApi()", String.format("{ tms_init_value=%s }", roleMasterVo.getInitTms()));
                        // The role master's initial TMS value seeds both the setting and its
                        // master copy: getInitTms true writes true to SETTING_MOBILE_DATA_SAVE and
                        // SETTING_MOBILE_DATA_SAVE_MST.
                        boolean tmsFlg = roleMasterVo.getInitTms();
                        SharedPreferences pref2 = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                        SharedPreferences.Editor editor2 = pref2.edit();
                        editor2.putBoolean("SETTING_MOBILE_DATA_SAVE", tmsFlg);
                        editor2.putBoolean("SETTING_MOBILE_DATA_SAVE_MST", tmsFlg);
                        editor2.putBoolean("ROLE_TMS_MST", roleMasterVo.useTms());
                        editor2.putBoolean("ROLE_VPN_MST", roleMasterVo.useVpn());
                        editor2.putString("ROLE_SECURE_WIFI_MST", roleMasterVo.getSecureWifi());
                        editor2.putString("ROLE_OPEN_ROAMING_MST", roleMasterVo.getOpenRoaming());
                        editor2.commit();
                        // VPN is passed as true here; only the TMS flag comes from the role
                        // master.
                        callSettingApi(clientStatusVo,tmsFlg, true);
                    }
                }
                else {
                    Log.w("SelectRegisterTypeActivity->callServiceApi()", String.format("API RESPONSE = [%s]", resCode));
                    loginFailure();
                }
            }
        };
        try {
            ApiAccessorImpl.getInstance().callMasterRoleApi(service_id, menu_id, callback);
        }
        catch(Exception e) {
            Log.e("SelectRegisterTypeActivity->callServiceApi()", "JSON", e);
            loginFailure();
        }
    }

    // ダイアログを消す
    private void dismissDialogFragment(final String tag) {
        // Looks the fragment up by tag; nothing happens if none is attached or it is not a
        // DialogFragment.
        Fragment dlg = getSupportFragmentManager().findFragmentByTag(tag);
        if (dlg instanceof DialogFragment) {
            ((DialogFragment)dlg).dismiss();
        }
    }


    /**
     * Result 1 means the user confirmed: a progress dialog is shown and the mail is sent with the
     * field's current text. Any other result just closes the confirm dialog.
     */
    @Override
    public void onRegistSendMailDialogResult(DialogFragment dialog, int result) {
        if (result != 1) {
            dismissDialogFragment(RegistSendMailConfirmDialog.TAG);
        } else {
            CustomProgressDialog.show(m_activity);
            sendRegisterMail(mailAddress.getText().toString());
        }
    }

    // アクティビティ終了時の処理
    @Override
    public void onDestroy() {
        // Closes the last validation alert so it is not left attached to the destroyed activity.
        if(customAlertDialog != null) {
            customAlertDialog.dismiss();
        }
        // Signs the Firebase session out and then nulls the field, which makes any later
        // clearFirebaseAuthState call a no-op.
        if(firebaseAuth != null) {
            firebaseAuth.signOut();
            clearFirebaseAuthState();
            firebaseAuth = null;
        }
        super.onDestroy();
    }
}
