/*
 * A settings screen that reapplies a store subscription purchase to the user's account. When the
 * view is created it quietly asks the billing service for an existing purchase and enables the
 * reflection button only if one is found. Tapping the button runs the same check again, and a
 * returned purchase's product id, receipt and signature go to the receipt API. A "200"
 * response_code swaps the prompt for a success message with user-info and my-page links, while any
 * other outcome shows one shared error dialog. Each check opens its own billing helper and
 * disposes of it when the check ends.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.app.AlertDialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.JsonUtil;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.common.util.ResourceUtil;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.service.billing.PSABillingHelper;
import jp.ne.wi2.psa.service.billing.PSABillingPurchase;
import jp.ne.wi2.psa.service.billing.PSABillingResult;
import jp.ne.wi2.psa.service.facade.dto.purchase.PurchaseDto;
import jp.ne.wi2.psa.service.logic.api.MainThreadCallback;
import jp.ne.wi2.psa.service.logic.api.impl.ApiAccessorImpl;
import jp.ne.wi2.psa.view.CustomAlertDialog;
import jp.ne.wi2.psa.view.CustomTextButton;
import jp.ne.wi2.psa.view.CustomTextView;

import org.json.JSONObject;

/**
 * 決済反映画面
 */
public class PurchaseReflectionFragment extends Fragment {

    private static final String LOG_TAG = "PurchaseReflectionFragment";

    // 決済反映ボタン
    private CustomTextButton mPurchaceReflectionButton;

    // 決済反映エラーダイアログ
    private AlertDialog mCustomAlertDialog;

    /**
     * The header, the reflection button and both follow-up buttons must be bound before
     * autoRestorePurchased runs, because that method touches mPurchaceReflectionButton at once.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_menu_purchase_reflection,
                container, false);

        CustomTextView header = (CustomTextView) v.findViewById(R.id.menu_purchase_reflection_header).findViewById(R.id.header_title);
        header.setText(R.string.purchase_reflection_header);

        v.findViewById(R.id.menu_purchase_reflection_header).findViewById(R.id.header_back_button).setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                getFragmentManager().popBackStack();
            }
        });
        mPurchaceReflectionButton = (CustomTextButton) v.findViewById(R.id.purchace_reflection);
        mPurchaceReflectionButton.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {
                // Passing true makes the check report failures in a dialog and send a found
                // purchase to the receipt API.
                autoRestorePurchased(true);
            }
        });

        final CustomTextButton userInformation = (CustomTextButton) v.findViewById(R.id.user_information);
        userInformation.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View v) {

                // The pop is queued before the replace, so this screen leaves the back stack and
                // going back from ChangeUserInfoFragment skips it.
                getFragmentManager().popBackStack();
                displayFragment(new ChangeUserInfoFragment());
            }
        });

        final CustomTextButton mypage = (CustomTextButton) v.findViewById(R.id.login_mypage);
        mypage.setOnClickListener(new CustomOnClickListener() {
            @Override
            public void doClick(View view) {
                ReproHelper.shared().track(REvent.Menu.ACTION_MENU_MYPAGE_LOGIN);
                loadUrl(getString(R.string.url_mypage_login));
            }
        });

        // Passing false makes the startup check silent: it shows no dialog and only enables the
        // button when a purchase exists.
        this.autoRestorePurchased(false);
        return v;
    }

    /**
     * If no activity can handle the URL, or anything else fails, the exception is logged at debug
     * level and the user sees nothing.
     */
    private void loadUrl(String url) {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (Exception e) {
            Log.d(LOG_TAG, "loadUrl Exception", e);
        }
    }

    /**
     * Replaces menu_container in the host activity, using the same slide animations for entering,
     * exiting and popping, and adds the change to the back stack. The fragment must be attached,
     * since getActivity() is used directly.
     */
    private void displayFragment(Fragment fragment) {
        getActivity().getSupportFragmentManager().beginTransaction()
                .setCustomAnimations(R.anim.slide_in_right,
                        R.anim.slide_out_right, R.anim.slide_in_right,
                        R.anim.slide_out_right).replace(R.id.menu_container, fragment)
                .addToBackStack(null).commit();
    }

    /**
     * ＜サブスクリプション決済結果復元API呼出＞<br/>
     *
     * @param purchase
     */
    private void callPurchaseReceipt(final PSABillingPurchase purchase) {

        ApiAccessorImpl accessor = ApiAccessorImpl.getInstance();

        // The type is always "subscription"; the other fields come straight from the purchase the
        // billing query returned.
        PurchaseDto dto = new PurchaseDto();
        dto.type = "subscription";
        dto.product_id = purchase.getProductId();
        dto.receipt = purchase.getReceipt();
        dto.signature = purchase.getSignature();

        accessor.callPurchaseReceipt(dto, new MainThreadCallback() {
            @Override
            public void onSuccess(JSONObject json) {

                // The API answer can arrive after this fragment's view is destroyed.
                View v = getView();

                // view生成前にUIアクセスされた場合、処理をスキップする
                if (v == null) {
                    return;
                }

                switch (JsonUtil.getString(json, "response_code")) {
                    case "200":

                        // On success the prompt, the button and the notice are hidden, so the
                        // receipt cannot be sent twice from this view.
                        v.findViewById(R.id.purchase_reflection_text1)
                                .setVisibility(View.GONE);
                        v.findViewById(R.id.purchace_reflection).setVisibility(
                                View.GONE);
                        v.findViewById(R.id.purchase_reflection_notice)
                                .setVisibility(View.GONE);

                        v.findViewById(R.id.purchase_reflection_text2)
                                .setVisibility(View.VISIBLE);
                        v.findViewById(R.id.user_information).setVisibility(
                                View.VISIBLE);
                        v.findViewById(R.id.login_mypage).setVisibility(
                                View.VISIBLE);

                        return;

                    default:

                        // Every response_code other than "200" gets the same message as a network
                        // failure. mCustomAlertDialog only keeps the most recently created dialog.
                        mCustomAlertDialog = CustomAlertDialog.createDefaultDialog(
                                getActivity(),
                                ResourceUtil.getString(R.string.purchase_reflection_api_error));
                        mCustomAlertDialog.show();
                        return;
                }
            }

            @Override
            public void onFail(Exception e) {

                // Unlike onSuccess, this path does not check that the view still exists before
                // building the dialog.
                mCustomAlertDialog = CustomAlertDialog.createDefaultDialog(getActivity(), ResourceUtil.getString(R.string.purchase_reflection_api_error));

                mCustomAlertDialog.show();
            }
        });

    }

    /**
     * 自動復元時の購入情報チェック
     * 決済情報あり時、決済保管復元API呼出
     * 無時、決済反映ボタンdisable化
     *
     * @param isInitialized
     */
    private void autoRestorePurchased(final boolean isInitialized) {

        // The activity is captured now, so the dialogs in later billing callbacks use the activity
        // from the time of the call.
        final FragmentActivity activity = getActivity();

        // A new helper is created for every check. Each setup-failure and query outcome disposes
        // of it, but a disconnect leaves it alone.
        final PSABillingHelper helper = new PSABillingHelper(null);
        helper.startConnection(new PSABillingHelper.BillingHelperClientStateListener() {
            @Override
            public void onServiceSetupFinished(PSABillingResult result) {
                // When the tap path's setup fails it gets a dialog, and in both modes the button
                // stays disabled and grey.
                if (result.isFailure()) {
                    if (isInitialized) {
                        mCustomAlertDialog = CustomAlertDialog.createDefaultDialog(activity,
                                ResourceUtil.getString(R.string.purchase_reflection_api_error));

                        mCustomAlertDialog.show();
                    }

                    helper.dispose();
                    return;
                }

                helper.queryPurchasesAsync(new PSABillingHelper.BillingPurchaseListener() {
                    @Override
                    public void onPurchaseFinished(PSABillingPurchase purchase) {
                        // The tap path forwards the purchase to the API. The startup path
                        // re-enables the button and turns it sky blue, which is the only place the
                        // button is enabled again.
                        if (isInitialized) {
                            callPurchaseReceipt(purchase);
                        } else {
                            mPurchaceReflectionButton.setEnabled(true);
                            mPurchaceReflectionButton.setBackgroundResource(R.color.setting_skyBlue);
                        }
                        helper.dispose();
                    }

                    @Override
                    public void onPurchaseFailed() {
                        // When there is no purchase or the query fails, the button label changes
                        // in both modes and the button stays disabled. Only the tap path also
                        // shows a dialog.
                        mPurchaceReflectionButton.setText(R.string.no_purchase_reflection_button);
                        if (isInitialized) {
                            mCustomAlertDialog =
                                    CustomAlertDialog.createDefaultDialog(
                                            activity,
                                            ResourceUtil.getString(R.string.purchase_reflection_api_error));

                            mCustomAlertDialog.show();
                        }

                        helper.dispose();
                    }
                });
            }

            @Override
            public void onServiceDisconnected() { }
        });

        // This runs right after the connection request is made, so the button starts each check
        // disabled and grey. After a tap it stays that way, because the tap path never re-enables
        // it.
        mPurchaceReflectionButton.setEnabled(false);
        mPurchaceReflectionButton.setBackgroundResource(R.color.grey);
    }


}
