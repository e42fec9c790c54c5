/*
 * Shows a single web page in a CanScrollWebView, with an optional toolbar title, for the URL and
 * title passed to newInstance. The factory stores both in the argument bundle, onCreate copies
 * them into mUrl and mTitle, and onCreateView loads mUrl and sets up the clients. Links stay in
 * the same view, geolocation is granted only to the page's own origin, and new-window requests
 * become external VIEW intents. getWebView exposes the view once onCreateView has run, and
 * onDestroyView releases it.
 */
package jp.ne.wi2.psa.presentation.fragment;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.GeolocationPermissions;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import com.google.android.material.appbar.AppBarLayout;

import jp.ne.wi2.psa.R;
import jp.ne.wi2.psa.common.log.Log;
import jp.ne.wi2.psa.common.util.StringUtil;
import jp.ne.wi2.psa.view.CanScrollWebView;

/**
 * A simple {@link Fragment} subclass
 * wrapper of the native android WebView action.
 */
public class WebViewAreaFragment extends Fragment {

    private static final String TAG = "WebViewAreaFragment";

    /**
     * Bundle keys shared by newInstance and onCreate; changing one side alone loses the value.
     */
    private static final String URL = "url";
    private static final String TITLE = "title";

    private String mUrl;
    private String mTitle;

    private CanScrollWebView mWebView;

    public WebViewAreaFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param url Url to load.
     * @param title Toolbar title.
     * @return A new instance of fragment WebViewAreaFragment.
     */
    public static WebViewAreaFragment newInstance(String url, String title) {
        Log.d(TAG, "newInstance");
        WebViewAreaFragment fragment = new WebViewAreaFragment();
        Bundle args = new Bundle();
        args.putString(URL, url);
        args.putString(TITLE, title);
        fragment.setArguments(args);
        return fragment;
    }

    public static WebViewAreaFragment newInstance(String url) {
        // A null title makes onCreateView hide the whole app bar.
        return newInstance(url, null);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
        // Without arguments, as when built through the empty constructor, mUrl and mTitle stay
        // null.
        if (getArguments() != null) {
            mUrl = getArguments().getString(URL);
            mTitle = getArguments().getString(TITLE);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_area_web_view, container, false);

        mWebView = (CanScrollWebView)rootView.findViewById(R.id.webview);
        mWebView.loadUrl(mUrl);
        mWebView.getSettings().setGeolocationEnabled(true);
        mWebView.getSettings().setJavaScriptEnabled(true);
        // Every navigation is loaded into this same view; returning true tells the WebView the
        // request was handled here.
        mWebView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        mWebView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onGeolocationPermissionsShowPrompt(String origin, GeolocationPermissions.Callback callback) {
                // Location is granted only when the requesting origin has the page's scheme, host
                // and port. The false retain flag means the answer is not remembered, so the
                // prompt comes back for later requests.
                callback.invoke(origin, isOriginOfPage(origin), false);
            }

            @Override
            public boolean onCreateWindow(WebView view, boolean isDialog,
                                          boolean isUserGesture, Message resultMsg) {
                final Context context = view.getContext();
                // A throwaway WebView receives the new window. It is never shown, and its first
                // page start is turned into an external VIEW intent.
                WebView targetWebView = new WebView(context);
                // targetWebViewの最初のpage loadを監視する
                targetWebView.setWebViewClient(new WebViewClient() {
                    @Override
                    public void onPageStarted(WebView view, String url, Bitmap favicon) {
                        if (StringUtil.isNotBlank(url)) {
                            Uri uri = Uri.parse(url);
                            String host = uri.getHost();
                            if ("www.google.com".equals(host)) {
                                url = url.replace(host, "maps.google.com");
                            }
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            // The temporary view is stopped, stripped of its clients and destroyed
                            // only when an app accepts the intent. On ActivityNotFoundException
                            // the error is only logged.
                            try {
                                context.startActivity(intent);
                                targetWebView.stopLoading();
                                targetWebView.setWebViewClient(null);
                                targetWebView.setWebChromeClient(null);
                                targetWebView.destroy();
                            } catch (ActivityNotFoundException e) {
                                Log.e(TAG, e.getMessage());
                            }
                        }
                        super.onPageStarted(view, url, favicon);
                    }
                });
                ((WebView.WebViewTransport) resultMsg.obj).setWebView(targetWebView);
                // Sends the message that carries the new WebView set into the WebViewTransport;
                // returning true reports that a window was created.
                resultMsg.sendToTarget();
                return true;
            }
        });
        // onCreateWindow above is only called while multiple-window support is on.
        mWebView.getSettings().setSupportMultipleWindows(true);
        mWebView.getSettings().setUseWideViewPort(true);
        mWebView.getSettings().setBuiltInZoomControls(true);
        mWebView.getSettings().setDisplayZoomControls(false);

        Toolbar toolbar = (Toolbar) rootView.findViewById(R.id.toolbar);
        AppBarLayout appBarLayout = (AppBarLayout) rootView.findViewById(R.id.app_bar_layout);

        FragmentActivity activity = getActivity();
        // The toolbar becomes the activity's action bar, with an up button, only for a non-empty
        // title in an AppCompatActivity; otherwise the app bar is hidden.
        if (mTitle != null && !mTitle.isEmpty() && activity instanceof AppCompatActivity) {
            toolbar.setTitle(mTitle);
            ((AppCompatActivity) activity).setSupportActionBar(toolbar);
            ((AppCompatActivity) activity).getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            ((AppCompatActivity) activity).getSupportActionBar().setHomeButtonEnabled(true);
            appBarLayout.setVisibility(View.VISIBLE);
        } else {
            appBarLayout.setVisibility(View.GONE);
        }

        return rootView;
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Null until onCreateView has run.
     */
    public CanScrollWebView getWebView(){
        return mWebView;
    }

    /**
     * Compares scheme and host ignoring case, and ports exactly. Uri.getPort gives -1 when no port
     * is written, so an origin that differs from the page only in host case matches. An origin
     * with an explicit :443 does not match a page URL without a port, since 443 is compared with
     * -1.
     */
    private boolean isOriginOfPage(String origin) {
        // If either value is missing there is no match, so geolocation is refused.
        if (mUrl == null || origin == null) {
            return false;
        }
        Uri page = Uri.parse(mUrl);
        Uri requester = Uri.parse(origin);
        return page.getScheme() != null && page.getScheme().equalsIgnoreCase(requester.getScheme())
                && page.getHost() != null && page.getHost().equalsIgnoreCase(requester.getHost())
                && page.getPort() == requester.getPort();
    }

    @Override
    public void onDestroyView() {
        // mWebView is null if onCreateView never ran; cleanupSelf is called before
        // super.onDestroyView.
        if (mWebView != null) {
            mWebView.cleanupSelf();
        }
        super.onDestroyView();
    }

    /**
     * Callback for interaction events from this fragment.
     */
    public interface OnFragmentInteractionListener {
        void onFragmentInteraction(Uri uri);
    }

}
