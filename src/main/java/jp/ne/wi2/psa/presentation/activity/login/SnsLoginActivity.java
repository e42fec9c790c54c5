/*
 * Offers sign-in through Twitter, LINE, Facebook, Google and Yahoo, and on success hands the
 * provider's token to callLoginApi with the type "sns" and the provider's name. Button clicks
 * start each provider's flow: LINE and Google through startActivityForResult with request codes 1
 * and 9001, Facebook by registering a callback and clicking a hidden LoginButton, Twitter through
 * Firebase's provider sign-in, and Yahoo by handing off to an external authorization page.
 * onActivityResult routes returns by request code. The Yahoo reply arrives as a VIEW intent
 * handled in onCreate and is checked against the state and nonce saved in the "yahoo" preferences.
 * A progress dialog is shown just before each callLoginApi call.
 */
package jp.ne.wi2.psa.presentation.activity.login;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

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
import com.linecorp.linesdk.LineCredential;
import com.linecorp.linesdk.Scope;
import com.linecorp.linesdk.auth.LineAuthenticationParams;
import com.linecorp.linesdk.auth.LineLoginApi;
import com.linecorp.linesdk.auth.LineLoginResult;

import java.util.Arrays;
import java.util.UUID;

import jp.co.weltalin.yconnect.YConnectImplicit;
import jp.co.weltalin.yconnect.core.oauth2.AuthorizationException;
import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.activity.base.BaseLoginActivity;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomImageButton;
import jp.ne.wi2.psa.view.CustomProgressDialog;

public class SnsLoginActivity extends BaseLoginActivity implements GoogleApiClient.OnConnectionFailedListener {
    private String LOG_TAG = "SnsLoginActivity";

    /**
     * Built in onCreate with auto-management tied to this activity; signIn reads it to produce the
     * Google sign-in intent.
     */
    private GoogleApiClient mGoogleApiClient;
    /**
     * Created in onCreate before any button can be clicked, so onActivityResult can forward
     * Facebook results to it without a null check.
     */
    private CallbackManager callbackManager;

    private CustomImageButton twitterButton;
    /**
     * Set only when a Twitter login is attempted and null otherwise, which is why onDestroy and
     * clearFirebaseAuthState test it first.
     */
    private FirebaseAuth firebaseAuth;

    @Override
    protected void onDestroy() {
        super.onDestroy();

        // Ends the Firebase session opened by a Twitter attempt and drops the reference; skipped
        // when Twitter was never tried.
        if (firebaseAuth != null) {
            firebaseAuth.signOut();
            clearFirebaseAuthState();
            firebaseAuth = null;
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved bundle becomes the extras of a fresh Intent with no action, so
        // the Yahoo return check below is skipped rather than replaying an old authorization
        // response.
        if (savedInstanceState != null) {
            setIntent(new Intent().putExtras(savedInstanceState));
        }
        setContentView(R.layout.activity_login_sns);

        PSAApp.topActivityList.add(this);

        findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_BACK_BUTTON);
                finish();
                // Plays the back-direction login animation in place of the default finish
                // transition.
                overridePendingTransition(R.anim.in_login_back, R.anim.out_login_back);
            }
        });

        // twitter setup
        twitterButton = (CustomImageButton) findViewById(R.id.login_from_twitter);
        twitterButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_TWITTER);
                attemptTwitterLogin();
            }
        });

        // googleplus setup
        GoogleSignInOptions gso = new GoogleSignInOptions.Builder(GoogleSignInOptions.DEFAULT_SIGN_IN)
                .requestIdToken(ResourceUtil.getString(R.string.default_web_client_id))
                .requestEmail()
                .build();

        // Build a GoogleApiClient with access to the Google Sign-In API and the
        // options specified by gso.
        mGoogleApiClient = new GoogleApiClient.Builder(this)
                .enableAutoManage(this, this)
                .addApi(Auth.GOOGLE_SIGN_IN_API, gso)
                .build();

        // These image buttons are the visible triggers; Facebook's own LoginButton is looked up
        // separately and is only clicked from code.
        CustomImageButton lineLoginButton = (CustomImageButton) findViewById(R.id.login_from_line);
        CustomImageButton facebookLoginButton = (CustomImageButton) findViewById(R.id.login_from_facebook);
        CustomImageButton googleLoginButton = (CustomImageButton) findViewById(R.id.login_from_google_plus);
        CustomImageButton yahooLoginButton = (CustomImageButton) findViewById(R.id.login_from_yahoo);


        // line setup
        lineLoginButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_LINE);
                // Request code 1 ties the LINE result to its branch in onActivityResult; only the
                // PROFILE scope is requested.
                Intent loginIntent = LineLoginApi.getLoginIntent(
                        SnsLoginActivity.this,
                        ResourceUtil.getString(R.string.line_channel_id),
                        new LineAuthenticationParams.Builder()
                                .scopes(Arrays.asList(Scope.PROFILE))
                                .build());
                startActivityForResult(loginIntent, 1);
            }
        });

        // facebook setup
        final LoginButton facebookButton = (LoginButton) findViewById(R.id.facebook_button);
        // CallbackManager を登録
        callbackManager = CallbackManager.Factory.create();

        // Each click registers the callback on the hidden LoginButton, then performClick starts
        // the Facebook flow; the outcome comes back through onActivityResult into callbackManager,
        // which invokes this callback.
        facebookLoginButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_FACEBOOK);
                // LoginButton のコールバックハンドラを登録
                facebookButton.registerCallback(callbackManager, new FacebookCallback<LoginResult>() {

                    @Override
                    public void onSuccess(LoginResult loginResult) {
                        Log.d(LOG_TAG, "facebook login success");
                        CustomProgressDialog.show(SnsLoginActivity.this);
                        // Only the access token string is passed on; cancel and error just log,
                        // leaving the user on this screen without a dialog.
                        callLoginApi("sns", "facebook", loginResult.getAccessToken().getToken());
                    }

                    @Override
                    public void onCancel() {
                        Log.d(LOG_TAG, "facebook login cancel");
                    }

                    @Override
                    public void onError(FacebookException e) {
                        Log.d(LOG_TAG, "facebook login error");
                    }

                });
                facebookButton.performClick();
            }
        });

        // google setup
        googleLoginButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_GOOGLE);
                signIn();
            }
        });

        // yahoo setup
        final SharedPreferences sharedPreferences = getSharedPreferences("yahoo", Context.MODE_PRIVATE);
        // The intent that started the activity, or the one rebuilt from the saved state, decides
        // whether this launch is a Yahoo redirect.
        final Intent intent = getIntent();
        final YConnectImplicit yconnect = YConnectImplicit.getInstance();

        // Yahoo IDログイン画面から自アプリに戻ってきた判定を行います。
        if (intent.getAction() != null && Intent.ACTION_VIEW.equals(intent.getAction())) {
            // Uri情報を取得
            Uri uri = intent.getData();
            // OAuth2.0 stateの値をSharedPreferenceから取得
            String savedState = sharedPreferences.getString("state", null);
            try {
                // Parses the redirect URI against the scheme-plus-host redirect and the state
                // saved by yahooAuth; any exception here or in verifyIdToken jumps to the catch
                // blocks, skipping the progress dialog and the login call.
                yconnect.parseAuthorizationResponse(uri, ResourceUtil.getString(R.string.yahoo_uri_scheme) + ResourceUtil.getString(R.string.yahoo_scheme_host_login), savedState);
                String idToken = yconnect.getIdToken();
                String accessToken = yconnect.getAccessToken();
                // The ID token must carry the nonce stored with this app's request.
                yconnect.verifyIdToken(idToken, ResourceUtil.getString(R.string.yahoo_client_id), sharedPreferences.getString("nonce", null), accessToken, ResourceUtil.getString(R.string.yahoo_max_age));
                CustomProgressDialog.show(this);
                // Both tokens travel in one space-separated string, e.g. ID token "aaa" and access
                // token "bbb" give "aaa bbb".
                callLoginApi("sns", "yahoo", idToken + " " + accessToken);
            } catch (AuthorizationException e) {
                e.printStackTrace();
                // Authorization errors log the error code and description; other failures only
                // print the stack trace, and in both cases the screen stays as it is.
                Log.e(LOG_TAG, "error=" + e.getError() + ", error_description=" + e.getErrorDescription());
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        yahooLoginButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                ReproHelper.shared().track(REvent.Login.ACTION_LOGIN_YAHOO);
                // Passes the same preferences, client and launch intent captured above, so state
                // and nonce are written where the return branch reads them.
                yahooAuth(sharedPreferences, yconnect, intent);
            }
        });

        ReproHelper.shared().track(REvent.Login.SCREEN_LOGIN_SNS);
    }

    /**
     * Runs Twitter sign-in through Firebase's generic OAuth provider, which opens its own web flow
     * from this activity; the field is set here so onDestroy can sign the session out.
     */
    private void attemptTwitterLogin() {
        OAuthProvider.Builder provider = OAuthProvider.newBuilder("twitter.com");
        firebaseAuth = FirebaseAuth.getInstance();
        firebaseAuth.startActivityForSignInWithProvider( /* activity= */ this, provider.build())
                .addOnSuccessListener(
                        authResult -> {
                            // Sign-in successful!
                            CustomProgressDialog.show(this);
                            // For this provider the credential is cast to OAuthCredential to read
                            // both the token and the secret.
                            OAuthCredential credential = (OAuthCredential) authResult.getCredential();
                            Log.d(LOG_TAG, "attemptTwitterLogin:success");
                            // Joins token and secret with a dot, e.g. token "t1" and secret "s1"
                            // become "t1.s1".
                            callLoginApi("sns", "twitter", credential.getAccessToken() + "." + credential.getSecret());
                        })
                .addOnFailureListener(this, e -> {
                    Log.e(LOG_TAG, "attemptTwitterLogin: " + e);
                    // When Firebase reports that a web sign-in is already on screen, the session
                    // is signed out first; every failure still ends in the communication error
                    // dialog.
                    if (e instanceof FirebaseAuthWebException) {
                        if (((FirebaseAuthWebException) e).getErrorCode().equals("ERROR_WEB_CONTEXT_ALREADY_PRESENTED")) {
                            clearFirebaseAuthState();
                        }
                    }
                    CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.communication_error)).show();
                });
    }

    /**
     * Signs out quietly: any exception is logged, not thrown, so the failure listener still
     * reaches its dialog.
     */
    private void clearFirebaseAuthState() {
        try {
            if (firebaseAuth != null) {
                firebaseAuth.signOut();
            }
        } catch (Exception exception) {
            Log.e(LOG_TAG, exception.getMessage());
        }
    }


    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);

        // Facebook
        if (requestCode == 64206) {
            Log.d(LOG_TAG, "facebook requestCode : " + requestCode);
            callbackManager.onActivityResult(requestCode, resultCode, intent);
        }
        // LINE
        if (requestCode == 1) {
            // Matches request code 1 from the LINE button; the response code selects either the
            // login call or one of the dialogs.
            LineLoginResult result = LineLoginApi.getLoginResultFromIntent(intent);
            switch (result.getResponseCode()) {
                case SUCCESS:  // ログイン成功
                    LineCredential lineCredential = result.getLineCredential();
                    CustomProgressDialog.show(this);
                    // Passes the LINE access token string.
                    callLoginApi("sns", "line", lineCredential.getAccessToken().getTokenString());
                    break;
                case CANCEL: // ログインをキャンセル
                    CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.cancel_line_login)).show();
                    break;
                case SERVER_ERROR: // LINEサーバーエラー
                    CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.error_line_server)).show();
                    break;
                case NETWORK_ERROR: // ネットワークエラー
                    CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.error_line_network)).show();
                    break;
                case AUTHENTICATION_AGENT_ERROR: // LINEアプリ認証失敗
                    CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.error_line_authentication)).show();
                    break;
                case INTERNAL_ERROR: // 内部エラー
                    // Internal errors reuse the authentication-failure message.
                    CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.error_line_authentication)).show();
                    break;
                // Any other response code shows the generic failure message and logs the error
                // data.
                default:
                    Log.e(LOG_TAG, "Login FAILED!");
                    CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.failed_line_login)).show();
                    Log.e(LOG_TAG, result.getErrorData().toString());
            }
        }
        // Google+
        if (requestCode == 9001) {
            // Request code 9001 comes from signIn; on success the account's ID token is sent,
            // which is present because gso requested it.
            GoogleSignInResult result = Auth.GoogleSignInApi.getSignInResultFromIntent(intent);
            if (result.isSuccess()) {
                // Signed in successfully
                GoogleSignInAccount acct = result.getSignInAccount();
                Log.e(LOG_TAG, "google sign in success");
                CustomProgressDialog.show(this);
                callLoginApi("sns", "google", acct.getIdToken());
            } else {
                CustomAlertDialog.createDefaultDialog(this, ResourceUtil.getString(R.string.communication_error)).show();
            }
        }
    }

    /**
     * Starts the Google sign-in UI from the auto-managed client; the result lands in
     * onActivityResult under 9001.
     */
    private void signIn() {
        Intent signInIntent = Auth.GoogleSignInApi.getSignInIntent(mGoogleApiClient);
        startActivityForResult(signInIntent, 9001);
    }

    /**
     * Called through enableAutoManage when the client cannot connect; shows a fixed English
     * message.
     */
    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        // An unresolvable error has occurred and Google APIs (including Sign-In) will not be available.
        Log.d(LOG_TAG, "onConnectionFailed:" + connectionResult);
        CustomAlertDialog.createDefaultDialog(this, "Google Play Services error.").show();
    }

    /**
     * Starts Yahoo implicit-flow authorization: fresh random UUIDs serve as state and nonce, are
     * saved to preferences and passed to init before requestAuthorization leaves the app.
     */
    public void yahooAuth(SharedPreferences sharedPreferences, YConnectImplicit yconnect, Intent intent) {
        if (intent.getAction() != null || !Intent.ACTION_VIEW.equals(intent.getAction())) {
            // OAuth2.0 stateの値を生成
            String state = UUID.randomUUID().toString();
            // OAuth2.0 nonceの値を生成
            String nonce = UUID.randomUUID().toString();
            // OAuth2.0 displayの値を用意
            String display = "touch";
            // プロンプト表示 (promptは指定しないので、空文字列。但し、必須パラメータなので存在はさせる)
            String[] prompt = {""};
            // OAuth2.0 scopeの値を用意
            String[] scope = {"openid", "profile", "email", "address"};
            // OAuth2.0 state, nonceの値をSharedPreferenceに退避
            SharedPreferences.Editor editor = sharedPreferences.edit();

            editor.putString("state", state);
            editor.putString("nonce", nonce);
            // apply writes to disk in the background but updates the in-memory preferences at
            // once, so the values can be read when the redirect comes back.
            editor.apply();

            // 必須のパラメータを選択
            yconnect.init(
                    ResourceUtil.getString(R.string.yahoo_client_id),
                    ResourceUtil.getString(R.string.yahoo_uri_scheme) + ResourceUtil.getString(R.string.yahoo_scheme_host_login),
                    state,
                    display,
                    prompt,
                    scope,
                    nonce,
                    ResourceUtil.getString(R.string.yahoo_bail),
                    ResourceUtil.getString(R.string.yahoo_max_age)
            );
            // Hands off to the Yahoo authorization page; the result is read only in onCreate, from
            // a VIEW intent.
            yconnect.requestAuthorization(this);
        }
    }
}
