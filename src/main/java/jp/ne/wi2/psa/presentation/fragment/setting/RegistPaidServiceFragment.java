/*
 * Shows the paid-service registration screen, with a credit card purchase, an in-app store
 * purchase and a store subscription restore. On view creation it loads an info page into a WebView
 * and asks the purchasable API for products. The reply either fills in prices on the two purchase
 * buttons or swaps their click handlers for error dialogs. Tapping a purchase button first
 * refreshes account info; accounts already in status "4" are sent back, others go to the host
 * activity's store purchase or to a card-settlement URL opened outside the app. The buttons are
 * static fields, so the static setButtonsEnabled can lock them while a request runs and unlock
 * them on resume or when a dialog closes.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.LinearLayout;

import androidx.fragment.app.Fragment;

import java.util.ArrayList;

import jp.ne.wi2.psa.PSAApp;
import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.util.AccountUtil;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.presentation.MainJsInterface;
import jp.ne.wi2.psa.presentation.activity.home.HomeActivity;
import jp.ne.wi2.psa.service.billing.PSABillingHelper;
import jp.ne.wi2.psa.service.billing.PSABillingProduct;
import jp.ne.wi2.psa.service.facade.dto.AccountStatusDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.service.logic.vo.api.ClientStatusVo;
import jp.ne.wi2.psa.service.logic.vo.api.PurchasableVo;
import jp.ne.wi2.psa.service.logic.vo.api.SessionUrlVo;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomProgressDialog;
import jp.ne.wi2.psa.view.CustomTextView;
import jp.ne.wi2.psa.view.HighlightLinearLayout;

import org.json.JSONObject;

public class RegistPaidServiceFragment extends Fragment {
    private static final String LOG_TAG = RegistPaidServiceFragment.class.getSimpleName();
    /**
     * Biller tags passed to getAccountInfo and setErrorMessageToText; they are compared with
     * equals, so only these exact values select a branch there.
     */
    private static String CREDIT_CARD = "Credit card";
    private static String STORE = "Store";

    private HomeActivity activity;
    /**
     * Static so the static setButtonsEnabled can reach it; it is also handed to MainJsInterface so
     * page scripts can act on this button.
     */
    private static HighlightLinearLayout paidServiceRegist;
    private CustomTextView m_paidServiceRegistText;
    private static CustomTextView m_payByWalletText;
    private static CustomTextView m_payByWalletRestore;
    private static LinearLayout m_payByWalletLayout;
    private CanScrollWebView contentWebView;

    @Override
    public void onDestroyView() {

        // Lets the custom WebView release its own resources before the view hierarchy is torn
        // down.
        if (contentWebView != null) contentWebView.cleanupSelf();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The host must be a HomeActivity, because later steps call its setProductId,
        // getPurchasePrice, buyIABProduct, restoreSubsPurchased and moveInternalURL.
        this.activity = (HomeActivity) getActivity();

        // UIを構成
        View rootView = inflater.inflate(R.layout.fragment_regist_paid_service, container, false);

        View headerLayout = rootView.findViewById(R.id.regist_paid_service_common_header);
        ((CustomTextView) headerLayout.findViewById(R.id.header_title)).setText(R.string.regist_paid_service);
        headerLayout.findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                getFragmentManager().popBackStack();
            }
        });

        paidServiceRegist = rootView.findViewById(R.id.paid_service_regist_layout);
        paidServiceRegist.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // Locks all three buttons before the account request starts, so a second tap
                // cannot start a parallel purchase flow.
                setButtonsEnabled(false);
                CustomProgressDialog.show(getContext());
                getAccountInfo(CREDIT_CARD);
            }
        });

        m_paidServiceRegistText = (CustomTextView) rootView.findViewById(R.id.paid_service_regist_text);
        // Shows "-" as the price until the purchasable API reply fills in the credit card price.
        m_paidServiceRegistText.setHtmlText(String.format(ResourceUtil.getString(R.string.paid_service_regist_button), "-"));

        m_payByWalletText = (CustomTextView) rootView.findViewById(R.id.pay_by_google_wallet);
        m_payByWalletText.setHighlight(true);
        // Both price slots start as "-" and are replaced once the store reports the subscription
        // price.
        m_payByWalletText.setHtmlText(String.format(ResourceUtil.getString(R.string.pay_by_google_wallet), "-", "-"));
        m_payByWalletText.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                // Agreeing goes to getAccountInfo, which shows its own progress dialog; cancelling
                // only unlocks the buttons again.
                setButtonsEnabled(false);
                (new AlertDialog.Builder(activity))
                        .setMessage(ResourceUtil.getString(R.string.dialog_standard_plan_regist_body))
                        .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_agree), (dia,i) -> {getAccountInfo(STORE);})
                        .setNegativeButton(ResourceUtil.getString(R.string.dialog_button_cancel), (dia,i) ->{setButtonsEnabled(true);})
                        .setCancelable(false)
                        .create()
                        .show();
            }
        });

        m_payByWalletRestore = (CustomTextView) rootView.findViewById(R.id.pay_by_google_wallet_restore);
        m_payByWalletRestore.setHighlight(true);
        m_payByWalletRestore.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                setButtonsEnabled(false);
                CustomProgressDialog.show(getContext());
                // Restoration runs in the host activity; this fragment only locks the buttons and
                // shows progress first.
                activity.restoreSubsPurchased();
            }
        });

        contentWebView = rootView.findViewById(R.id.content_web_view);
        // A plain WebViewClient keeps ordinary link taps inside this WebView instead of handing
        // them to another app.
        contentWebView.setWebViewClient(new WebViewClient());
        contentWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                // Multiple windows are enabled below, so links that ask for a new window arrive
                // here. The link under the tap is opened with an external ACTION_VIEW intent, and
                // returning false means no new WebView window is ever created.
                String url = view.getHitTestResult().getExtra();
                if (url == null) {
                    return false;
                }
                view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
                return false;
            }
        });
        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());

        String url = ResourceUtil.getString(R.string.url_subscription_paid_service_regist);
        // The parameters are joined with "&", so they extend the query already in the resource
        // URL. Missing preferences give 0; with SERVICE_ID 3 and REQUEST_PAY 1 the suffix is
        // "&service_id=3&request_pay=1".
        url += "&service_id=" + mPref.getInt("SERVICE_ID", 0);
        url += "&request_pay=" + mPref.getInt("REQUEST_PAY", 0);
        contentWebView.loadUrl(url);
        contentWebView.getSettings().setSupportMultipleWindows(true);
        contentWebView.getSettings().setJavaScriptEnabled(true);
        contentWebView.addJavascriptInterface(new MainJsInterface(getActivity(),paidServiceRegist), ResourceUtil.getString(R.string.webview_js_interface));
        // When the debug flag resource is set, the credit card button starts disabled.
        if (ResourceUtil.getBoolean(R.bool.debug_js_interface_flag)) {
            paidServiceRegist.setEnabled(false);
        }
        CustomProgressDialog.show(getContext());
        // Here a missing REQUEST_PAY preference defaults to 1, not the 0 used for the page URL
        // above.
        ApiAccessorImpl.getInstance().callPurchasableApi(mPref.getInt("REQUEST_PAY", 1), new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                // On failure both purchase buttons switch to error mode, so later taps explain the
                // problem instead of buying.
                unpurchasableErrorDialog();

                setErrorMessageToText(STORE);
                setErrorMessageToText(CREDIT_CARD);
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                CustomProgressDialog.dismissDialog();
                String status_Code = JsonUtil.getString(jsonObject, "response_code");
                switch (status_Code) {
                    case "200":
                        PurchasableVo purchasableVo = new PurchasableVo(jsonObject);
                        // When canStoreSettlement is true, the whole store section is hidden and
                        // no store price is requested.
                        if(AccountUtil.canStoreSettlement()){
                            m_payByWalletLayout = (LinearLayout)rootView.findViewById(R.id.pay_by_google_wallet_layout);
                            m_payByWalletLayout.setVisibility(View.GONE);
                        } else {
                            if(purchasableVo.getSubscriptionList().size() > 0){
                                // Only the first subscription product is used; its id is stored on
                                // the activity so buyIABProduct can purchase it later.
                                PurchasableVo.Product subscPro = purchasableVo.getSubscriptionList().get(0);
                                String product_id = subscPro.getProduct_id();
                                activity.setProductId(product_id);
                                // getPurchasePrice returns false when the price lookup cannot be
                                // started; that case gets the same dialog and error label as
                                // onFailed.
                                if(activity.getPurchasePrice(product_id, new PSABillingHelper.BillingProductListener() {
                                    @Override
                                    public void onFailed(){
                                        showDefaultDialog(ResourceUtil.getString(R.string.error_connection_retry));
                                        setErrorMessageToText(STORE, getString(R.string.error_play_store_communication));
                                    }

                                    @Override
                                    public void onProductResponse(PSABillingProduct product) {
                                        // Both slots start from the API prices, then the second is
                                        // replaced by the digits of the store's formatted price.
                                        // For example "¥1,200" strips to "1200", which becomes
                                        // 1200.
                                        int intTaxExclude = subscPro.getPrice();
                                        int intTaxInclude = subscPro.getPriceBeforeTax();
                                        String dPrice = product.getPrice();
                                        if(dPrice != null && !dPrice.isEmpty()){
                                            intTaxExclude = Integer.valueOf(dPrice.replaceAll("[^0-9]", ""));
                                        }
                                        m_payByWalletText.setHtmlText(String.format(ResourceUtil.getString(R.string.pay_by_google_wallet), intTaxInclude, intTaxExclude));
                                }})) {
                                } else {
                                    showDefaultDialog(ResourceUtil.getString(R.string.error_connection_retry));
                                    setErrorMessageToText(STORE, getString(R.string.error_play_store_communication));
                                }
                            } else {
                                unpurchasableErrorDialog();
                                setErrorMessageToText(STORE);
                            }
                        }

                        // Only the first credit card product is shown; an empty list turns the
                        // card button into an error button.
                        if (purchasableVo.getCreditcardList().size() > 0) {
                            PurchasableVo.Product product = purchasableVo.getCreditcardList().get(0);
                            int intUnit = product.getPrice();
                            m_paidServiceRegistText.setHtmlText(String.format(ResourceUtil.getString(R.string.paid_service_regist_button), intUnit));
                        }else{
                            showDefaultDialog(ResourceUtil.getString(R.string.contact_customer_support));
                            setErrorMessageToText(CREDIT_CARD);
                        }
                        break;
                    // Code 204 means no products at all, so both buttons go into error mode with a
                    // customer support message.
                    case "204":
                        showDefaultDialog(ResourceUtil.getString(R.string.contact_customer_support));
                        setErrorMessageToText(STORE);
                        setErrorMessageToText(CREDIT_CARD);
                        break;
                    case "400":
                    case "404":
                    // 400, 404 and any unlisted code are handled like a failed call.
                    default:
                        unpurchasableErrorDialog();
                        setErrorMessageToText(STORE);
                        setErrorMessageToText(CREDIT_CARD);
                        break;
                }
            }
        });

        return rootView;
    }

    /**
     * Uses the generic connection-retry text as the message a later tap will show.
     */
    private void setErrorMessageToText(String errorText){
        setErrorMessageToText(errorText, getString(R.string.error_connection_retry));
    }

    /**
     * Replaces the chosen button's label with an error text and its click handler with one that
     * shows message in a non-cancelable dialog. Pressing OK in that dialog unlocks the buttons. A
     * tag other than STORE or CREDIT_CARD changes nothing.
     */
    private void setErrorMessageToText(String errorText, String message){
        if(errorText.equals(STORE)){
            m_payByWalletText.setHtmlText(ResourceUtil.getString(R.string.ticket_paid_service_purchase_google_error));
            m_payByWalletText.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View view) {
                    setButtonsEnabled(false);
                    (new AlertDialog.Builder(activity))
                            .setMessage(message)
                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dia, int i) {
                                    setButtonsEnabled(true);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                }
            });
        } else if(errorText.equals(CREDIT_CARD)){
            m_paidServiceRegistText.setHtmlText(ResourceUtil.getString(R.string.ticket_paid_service__purchase_credit_error));
            paidServiceRegist.setOnClickListener(new CustomOnClickListener() {
                @Override
                public void doClick(View view) {
                    setButtonsEnabled(false);
                    (new AlertDialog.Builder(activity))
                            .setMessage(message)
                            .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dia, int i) {
                                    setButtonsEnabled(true);
                                }
                            })
                            .setCancelable(false)
                            .create()
                            .show();
                 }
            });
        }
    }

    private void unpurchasableErrorDialog() {
        // Callbacks arrive after the network call, so the activity may already be gone; then no
        // dialog is shown.
        if(activity == null || activity.isDestroyed()) return;
        CustomAlertDialog.createDefaultDialog(activity,
                getString(R.string.error_connection_retry),
                false,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // OK sends the user to the menu through the activity's internal URL
                        // handler, then closes the dialog.
                        activity.moveInternalURL("jp.ne.wi2.gigazo://menu");
                        dialog.dismiss();
                    }
                })
                .show();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Runs again when returning from the browser or another screen: it clears the button
        // highlight and unlocks the buttons locked when a flow started.
        paidServiceRegist.resetBackground();
        setButtonsEnabled(true);
    }

    /**
     * Fetches fresh account state before any purchase, so a user who is already a paid member is
     * not charged again. biller picks the purchase path once the account check passes.
     */
    private void getAccountInfo(String biller){
        ArrayList<String> items = new ArrayList<>();
        items.add("status");
        items.add("service_domain");
        items.add("user_id");
        items.add("cancellation");
        items.add("period");
        items.add("payment_type");
        items.add("email");
        items.add("sns");
        items.add("birthday");
        items.add("gender");
        items.add("permission");
        items.add("plan_name");
        items.add("agreement_info");
        items.add("is_password");
        items.add("macaddress_regist_max");
        // The DTO is built from the names of the fields to request from the account API.
        AccountStatusDto status = new AccountStatusDto(items);
        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();
        CustomProgressDialog.show(getContext());
        accessor.callGetAccountInfoApi(status, new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                showDefaultDialog(ResourceUtil.getString(R.string.error_connection_retry));
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                CustomProgressDialog.dismissDialog();
                ClientStatusVo vo = new ClientStatusVo(jsonObject);
                switch (vo.getStatus_code()) {
                    case "200":
                        // The returned account is saved before branching, so other screens see the
                        // refreshed state.
                        vo.saveAccount();
                        if ("4".equals(vo.getAccount_status())) {
                            // すでに有料サービス会員となっているので後戻り。
                            if (activity == null || activity.isDestroyed()) {
                                return;
                            }
                            (new AlertDialog.Builder(activity))
                                    .setMessage(ResourceUtil.getString(R.string.dialog_already_regist_body))
                                    .setPositiveButton(ResourceUtil.getString(R.string.dialog_button_ok), new DialogInterface.OnClickListener() {
                                        @Override
                                        public void onClick(DialogInterface dialog, int which) {
                                            // Refreshes the menu through MenuListFragment's static
                                            // instance, so it shows the paid status, then leaves
                                            // this screen.
                                            MenuListFragment.fragment.updateMenuList();
                                            getFragmentManager().popBackStack();
                                        }
                                    })
                                    .setCancelable(false)
                                    .create()
                                    .show();
                        }else{
                            // A store purchase relies on the product id set on the activity when
                            // the purchasable reply was handled.
                            if(STORE.equals(biller)){
                                activity.buyIABProduct();
                            }else if(CREDIT_CARD.equals(biller)){
                                callGetAccountSessionurlApi();
                            }
                        }
                        break;
                    // 404 and every other code get the same customer support message.
                    case "404":
                        showDefaultDialog(ResourceUtil.getString(R.string.contact_customer_support));
                        break;
                    default:
                        showDefaultDialog(ResourceUtil.getString(R.string.contact_customer_support));
                        break;
                }
            }
        });
        // Runs as soon as the request is issued, before its callback, so the buttons are unlocked
        // again while the account call is in flight.
        setButtonsEnabled(true);
    }

    private void callGetAccountSessionurlApi() {
        // Asks for a card-settlement session URL; the result decides whether the browser opens or
        // an error dialog appears.
        ApiAccessorImpl.getInstance().callGetAccountSessionurlApi("cardsettlement", new MainThreadCallback() {
            @Override
            public void onFail(Exception e) {
                CustomProgressDialog.dismissDialog();
                showDefaultDialog(ResourceUtil.getString(R.string.communication_error));
            }

            @Override
            public void onSuccess(JSONObject jsonObject) {
                CustomProgressDialog.dismissDialog();
                SessionUrlVo vo = new SessionUrlVo(jsonObject);
                switch (vo.getStatus_code()) {
                    case "200":
                        // Records the purchase-start event before leaving the app.
                        ReproHelper.shared().track(REvent.PaidService.ACTION_REGISTER_PAID_SERVICE_PURCHASE);

                        // 課金画面へ遷移。
                        SharedPreferences mPref = PreferenceManager.getDefaultSharedPreferences(PSAApp.getContext());
                        // Adds request_pay (default 1) to the session URL with "&", so the URL
                        // must already carry a query.
                        Uri uri = Uri.parse(vo.getUrl() + "&request_pay=" + mPref.getInt("REQUEST_PAY", 1));
                        Intent intent = new Intent(Intent.ACTION_VIEW,uri);
                        // Pops this screen first, so returning from the browser lands on the
                        // previous screen.
                        getFragmentManager().popBackStack();
                        startActivity(intent);
                        break;
                    case "404":
                        showDefaultDialog(ResourceUtil.getString(R.string.error_id_not_found));
                        break;
                    default:
                        showDefaultDialog(ResourceUtil.getString(R.string.error_unknown));
                        break;
                }
            }
        });
    }

    /**
     * Static, so it acts on the views of whichever instance last ran onCreateView. The null checks
     * cover calls made before any view has been created.
     */
    public static void setButtonsEnabled(boolean enabled) {
        if (RegistPaidServiceFragment.paidServiceRegist != null) {
            RegistPaidServiceFragment.paidServiceRegist.setEnabled(enabled);
        }
        if (RegistPaidServiceFragment.m_payByWalletText != null) {
            RegistPaidServiceFragment.m_payByWalletText.setEnabled(enabled);
        }
        if (RegistPaidServiceFragment.m_payByWalletRestore != null) {
            RegistPaidServiceFragment.m_payByWalletRestore.setEnabled(enabled);
        }
    }

    private void showDefaultDialog(String errorMessage){
        // Skips the dialog when the fragment is detached or its activity is destroyed, since this
        // runs from async callbacks.
        if(getActivity() == null || getActivity().isDestroyed()) return;
        CustomAlertDialog.createDefaultDialog(getActivity(), errorMessage).show();
    }
}
