/*
 * Shows a single notice whose content comes from the fragment arguments. Action type "1" shows the
 * date, title and body text, type "5" loads NOTICE_INFO_URL in a WebView, and any other type
 * leaves both areas hidden. ButterKnife binds the views in onCreateView, and onDestroyView cleans
 * up the WebView before the binding is cleared.
 */
package jp.ne.wi2.psa.presentation.fragment.setting;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import butterknife.BindView;
import butterknife.ButterKnife;
import butterknife.Unbinder;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.consts.REvent;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.ReproHelper;
import jp.ne.wi2.psa.presentation.CustomOnClickListener;
import jp.ne.wi2.psa.view.CanScrollWebView;
import jp.ne.wi2.psa.view.CustomTextView;
import jp.ne.wi2.psa.view.CustomWrapTextView;

/**
 * お知らせの詳細画面のFragmentクラスです。
 */
public class NotificationDetailFragment extends Fragment {

    private final String LOG_TAG = "NotificationDetailFragment";
    /**
     * This is set in onCreateView and unbound in onDestroyView, so onDestroyView relies on
     * onCreateView having run.
     */
    private Unbinder unbinder; //< ButterKnife Unbinder

    @BindView(R.id.notification_detail_body) TextView notificationBody; //< お知らせ本文
    /**
     * Assigned only for action type "5"; onDestroyView checks it for null before cleanup.
     */
    private CanScrollWebView notificationWebView; //< お知らせURLのWebView

    /**
     * コンストラクタ
     */
    public NotificationDetailFragment() {
        // do nothing
    }

    @Override
    public void onDestroyView() {
        // The WebView is cleaned up before unbind and before the superclass call.
        if (this.notificationWebView != null) {
            this.notificationWebView.cleanupSelf();
        }

        this.unbinder.unbind();
        super.onDestroyView();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup viewGroup, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // This event is tracked every time the view is created, including when the screen is
        // returned to from the back stack.
        ReproHelper.shared().track(REvent.Notice.SCREEN_NOTICE_DETAIL);

        View view = inflater.inflate(R.layout.fragment_notification_detail, viewGroup, false);
        this.unbinder = ButterKnife.bind(this, view);

        // ビュー取得
        CustomTextView date = view.findViewById(R.id.notification_detail_date_label);
        CustomWrapTextView title = view.findViewById(R.id.notification_detail_title_label);

        // ヘッダ設定
        CustomTextView titleLabel = view.findViewById(R.id.notification_detail_header).findViewById(R.id.header_title);
        titleLabel.setText(R.string.notification_detail);
        view.findViewById(R.id.notification_detail_header).findViewById(R.id.header_back_button).setOnClickListener(
                new CustomOnClickListener()
                {
                    @Override
                    public void doClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                }
        );

        // Both content areas start hidden, and the switch below shows at most one of them.
        view.findViewById(R.id.notice_info_layout).setVisibility(View.GONE);
        view.findViewById(R.id.notice_info_webView).setVisibility(View.GONE);

        // 前画面からの引数取得
        final Bundle args = getArguments();

        // A missing type defaults to the empty string, which falls into the branch that does
        // nothing.
        switch(args.getString("NOTICE_ACTION_TYPE", "")) {
            case "1":
                // 通常表示
                view.findViewById(R.id.notice_info_layout).setVisibility(View.VISIBLE);

                String noticeDate = args.getString("NOTICE_INFO_TIME", "");
                date.setText(noticeDate);

                // The text is set from a global layout listener that is never removed, so it is
                // applied again on every layout pass of the tree.
                title.getViewTreeObserver().addOnGlobalLayoutListener(
                        () -> title.setText(args.getString("NOTICE_INFO_TITLE", ""))
                );

                notificationBody.getViewTreeObserver().addOnGlobalLayoutListener(
                        () -> {
                            // Once unbind has set the field to null, a later layout callback
                            // returns here instead of failing.
                            if (notificationBody == null) {
                                return;
                            }
                            notificationBody.setText(args.getString("NOTICE_INFO_BODY", ""));
                        }
                );

                break;
            // URLをWebViewで表示
            case "5":
                String url = args.getString("NOTICE_INFO_URL", "");
                this.notificationWebView = view.findViewById(R.id.notice_info_webView);
                this.notificationWebView.setVisibility(View.VISIBLE);
                // A plain WebViewClient keeps ordinary link navigation inside this WebView.
                this.notificationWebView.setWebViewClient(new WebViewClient());
                this.notificationWebView.setWebChromeClient(new WebChromeClient() {
                    @Override
                    public boolean onCreateWindow(final WebView view, boolean isDialog, boolean isUserGesture, Message resultMsg) {
                        try {
                            final String url; //< リンク先URL

                            // 選択されたリンク先URLはrequestFocusNodeHref()で取得する
                            final Message hrefMsg = view.getHandler().obtainMessage();
                            view.requestFocusNodeHref(hrefMsg);
                            url = hrefMsg.getData().getString("url");
                            view.getContext().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));

                            return true;

                        } catch (Exception e) {
                            Log.e(LOG_TAG, e.getMessage());
                            return false;
                        }

                    }
                });

                // Enabling multiple-window support is what routes new-window requests to
                // onCreateWindow above.
                this.notificationWebView.getSettings().setJavaScriptEnabled(true);
                this.notificationWebView.getSettings().setSupportMultipleWindows(true);
                this.notificationWebView.loadUrl(url);
                break;

            // なにもない場合
            case "":
            default:
                // do nothing
                break;
        }

        return view;
    }
}
