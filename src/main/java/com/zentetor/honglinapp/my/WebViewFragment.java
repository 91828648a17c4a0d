/*
 * Reads fragmentType and isHomeXieyi from the arguments in onCreate. onCreateView then uses the
 * type to pick the title and a path under basic_url, and loads it in the WebView. A
 * WebChromeClient drives the progress bar, and a WebViewClient keeps link navigation inside the
 * view.
 */
package com.zentetor.honglinapp.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;

/**
 * Shows the privacy policy (fragmentType 4) or the user agreement (5) inside the app. Opened from
 * the consent dialog (isHomeXieyi), going back shows that dialog again.
 */
public class WebViewFragment extends BaseFragment {

    /**
     * Stays 0 when no arguments were given. Any type other than 4 or 5 leaves the title unset and
     * loads an empty URL.
     */
    private int type = 0;
    private boolean isHomeXieyi = false;
    private ProgressBar progressBar;

    public WebViewFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // getInt and getBoolean return 0 and false when a key is missing.
            type = getArguments().getInt("fragmentType");
            isHomeXieyi = getArguments().getBoolean("isHomeXieyi");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_web_view_fragment, container, false);
        TextView navTitle = view.findViewById(R.id.nav_title);
        progressBar = view.findViewById(R.id.s_bar);
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // back() runs first, so this page is removed before the consent dialog is shown
                // again.
                mActivity.back();
                if (isHomeXieyi) {
                    // The consent dialog was cancelled to open this page.
                    mActivity.showDil();
                }
            }
        });

        WebView webView = view.findViewById(R.id.webView);
        String url = "";
        if (type == 4) {
            navTitle.setText(getString(R.string.privacy_policy));
            // basic_url is joined by plain concatenation, so it must end with "/" for the path to
            // form a valid URL.
            url = getResources().getString(R.string.basic_url) + "api/comm/privacy";
        } else if (type == 5) {
            navTitle.setText(getString(R.string.user_agreement));
            url = getResources().getString(R.string.basic_url) + "api/comm/agreement";
        }
        webView.loadUrl(url);
        // Links load in this WebView rather than in another app.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // The bar shows for any progress below 100 and hides at 100, so it reappears
                // whenever a new page starts loading.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
        return view;
    }
}
