/*
 * Screen that shows a server-hosted legal page in a WebView, chosen by the fragmentType extra of
 * the launching Intent. Type 4 loads the privacy policy and type 5 the user agreement, both built
 * on the basic_url string resource. Any other type leaves the title unset and passes an empty URL.
 * A progress bar stays visible until the page reports 100 percent, and the back image closes the
 * activity.
 */
package com.zentetor.honglinapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

public class WebViewActivity extends AppCompatActivity {

    ImageView backImage;
    TextView navTitle;
    int type = 0;
    boolean isHomeXieyi = false;
    private ProgressBar progressBar;

    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            if (v.getId() == R.id.back) {
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);
        Intent intent = getIntent();
        // The Intent must carry extras; without them getExtras returns null and the getInt call
        // below throws.
        Bundle extras = intent.getExtras();
        navTitle = findViewById(R.id.nav_title);
        // A missing key yields 0, which matches neither branch in showVebView.
        type = extras.getInt("fragmentType");
        isHomeXieyi = extras.getBoolean("isHomeXieyi");
        progressBar = findViewById(R.id.s_bar);
        backImage = findViewById(R.id.back);
        backImage.setOnClickListener(onClick);
        showVebView();
    }

    public void showVebView() {
        getSharedPreferences("login", MODE_PRIVATE);

        WebView webView = findViewById(R.id.webView);
        String url = "";
        // WelcomeActivety sends 4 from its first dialog link and 5 from its second.
        if (type == 4) {
            navTitle.setText(getString(R.string.privacy_policy));//隐私政策
            url = getResources().getString(R.string.basic_url) + "api/comm/privacy";
        } else if (type == 5) {
            navTitle.setText(getString(R.string.user_agreement));//用户协议
            url = getResources().getString(R.string.basic_url) + "api/comm/agreement";
        }
        webView.loadUrl(url);
        //为WebView设置Webclient
        webView.setWebViewClient(new WebViewClient() {
            // Loading the URL in the same view and returning true keeps every followed link inside
            // this WebView instead of handing it to another app.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                view.loadUrl(url);
                return true;
            }
        });

        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Any value below 100 shows the bar again, so it also reappears while a followed
                // link loads.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
//                    关闭
                } else {
//                    在进行加载
                    progressBar.setVisibility(View.VISIBLE);
                }
            }
        });
    }
}
