/*
 * Entry screen that gates MainActivity behind acceptance of the privacy policy and the user
 * agreement. If the xieyiAgree preference is already true, onCreate forwards straight to
 * MainActivity. Otherwise, checking the checkbox opens a non-cancelable dialog whose text holds
 * two clickable titles that open WebViewActivity with fragmentType 4 or 5. Agree stores true,
 * cancel stores false and closes the screen, and the guest button proceeds only while the box is
 * checked.
 */
package com.zentetor.honglinapp;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.zentetor.honglinapp.util.LanguageUtil;

/**
 * 首页
 */
public class WelcomeActivety extends AppCompatActivity {

    private Button btn_guest;
    private CheckBox checkBox;
    /**
     * Holds the dialog built most recently by startDialog; its button listeners use this field to
     * close it.
     */
    private AlertDialog alertDialog;

    CompoundButton.OnCheckedChangeListener checkListener = new CompoundButton.OnCheckedChangeListener() {
        @Override
        public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Only a change to checked opens the dialog; unchecking does nothing, and each
            // re-check builds a new dialog.
            if (buttonView.getId() == R.id.cb_user_agreen && isChecked) {
                startDialog();
            }
        }
    };

    View.OnClickListener onClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            // While the box is unchecked a tap on the guest button does nothing.
            if (checkBox.isChecked()) {

                Intent intent = new Intent(WelcomeActivety.this, MainActivity.class);
                startActivity(intent);
                // Finishing here keeps Back from MainActivity from returning to the welcome
                // screen.
                finish();
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.activity_welcome_activety);
        btn_guest = findViewById(R.id.btn_guest);
        btn_guest.setOnClickListener(onClick);
        checkBox = findViewById(R.id.cb_user_agreen);
        checkBox.setOnCheckedChangeListener(checkListener);


        // When agreement was stored on an earlier launch, the activity starts MainActivity and
        // finishes during onCreate, so the user never sees this screen.
        SharedPreferences sharedPreferences = getSharedPreferences("xieyiAgree", Context.MODE_PRIVATE);
        boolean xieyiAgree = sharedPreferences.getBoolean("xieyiAgree", false);
        if (xieyiAgree) {
            Intent intent = new Intent(WelcomeActivety.this, MainActivity.class);
            startActivity(intent);
            finish();
        }

    }

    private void startDialog() {
        alertDialog = new AlertDialog.Builder(this, android.R.style.Theme_DeviceDefault_Light_Dialog_Alert).create();
        alertDialog.show();
        // Back presses and outside taps cannot dismiss the dialog, so only the cancel and agree
        // views close it.
        alertDialog.setCancelable(false);
        Window window = alertDialog.getWindow();
        if (window != null) {

            // The custom layout is set on the dialog's window after show, replacing the
            // AlertDialog's built-in content.
            window.setContentView(R.layout.dialog);
            window.setGravity(Gravity.CENTER);
            TextView tv_msg = window.findViewById(R.id.tv_content);
            TextView tv_cancel = window.findViewById(R.id.tv_cancel);
            TextView tv_agree = window.findViewById(R.id.tv_agree);

            String tipStr = getResources().getString(R.string.protol_content);

            SpannableStringBuilder spannableStringBuilder = new SpannableStringBuilder();
            spannableStringBuilder.append(tipStr);

            String currentLanguage = LanguageUtil.getCurrentLanguage();
            int startxieyi, endxieyi, startxieyi2, endxieyi2;
            // Each branch picks the quote marks that the localized protol_content uses around its
            // two titles. zh and ja must match exactly, while tw, ru, RU and JP match as
            // substrings.
            if (currentLanguage.equals("zh") || currentLanguage.contains("tw")) {
                startxieyi = tipStr.indexOf("《");
                endxieyi = tipStr.indexOf("》", startxieyi + 1);
                // The second opening mark is searched from the end of the first title, so the
                // first title is skipped.
                startxieyi2 = tipStr.indexOf("《", endxieyi);
                // The second title is assumed to be the last one in the string. If a mark is
                // missing, indexOf returns -1 and setSpan throws.
                endxieyi2 = tipStr.lastIndexOf("》");
            } else if (currentLanguage.contains("ru") || currentLanguage.contains("RU")) {
                startxieyi = tipStr.indexOf("«");
                endxieyi = tipStr.indexOf("»", startxieyi + 1);
                startxieyi2 = tipStr.indexOf("«", endxieyi);
                endxieyi2 = tipStr.lastIndexOf("»");
            } else if (currentLanguage.equals("ja") || currentLanguage.contains("JP")) {
                startxieyi = tipStr.indexOf("「");
                endxieyi = tipStr.indexOf("」", startxieyi + 1);
                startxieyi2 = tipStr.indexOf("「", endxieyi);
                endxieyi2 = tipStr.lastIndexOf("」");
            } else {
                startxieyi = tipStr.indexOf("<<");
                // For "Read <<Privacy>> and <<Terms>>", "<<" is at 5 and ">>" at 14, so the end
                // becomes 16 and the span covers "<<Privacy>>" including its marks. The other
                // branches add nothing, so their closing mark falls outside the span.
                endxieyi = tipStr.indexOf(">>", startxieyi + 1) + 2;
                startxieyi2 = tipStr.indexOf("<<", endxieyi);
                endxieyi2 = tipStr.lastIndexOf(">>") + 2;
            }
            // The first title opens the privacy policy page.
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentType", 4);
                    bundle.putBoolean("isHomeXieyi", true);

                    Intent intent = new Intent(WelcomeActivety.this, WebViewActivity.class);//创建 Intent
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                // 设置文本样式
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    // The link is drawn in teal_700 with no underline, overriding the default link
                    // look.
                    ds.setColor(getResources().getColor(R.color.teal_700));
                    ds.setUnderlineText(false);
                }
            }, startxieyi, endxieyi, 0);
            // The second title opens the user agreement page.
            spannableStringBuilder.setSpan(new ClickableSpan() {
                @Override
                public void onClick(@NonNull View widget) {
                    Bundle bundle = new Bundle();
                    bundle.putInt("fragmentType", 5);
                    bundle.putBoolean("isHomeXieyi", true);

                    Intent intent = new Intent(WelcomeActivety.this, WebViewActivity.class);//创建 Intent
                    intent.putExtras(bundle);
                    startActivity(intent);
                }

                // 设置文本样式
                @Override
                public void updateDrawState(@NonNull TextPaint ds) {
                    super.updateDrawState(ds);
                    ds.setColor(getResources().getColor(R.color.teal_700));
                    ds.setUnderlineText(false);
                }
            }, startxieyi2, endxieyi2, 0);

            // Without LinkMovementMethod the spans would render but taps on them would not reach
            // onClick.
            tv_msg.setMovementMethod(LinkMovementMethod.getInstance());
            tv_msg.setText(spannableStringBuilder, TextView.BufferType.SPANNABLE);


            tv_cancel.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Declining records false and finishes, closing this screen.
                    getSharedPreferences("xieyiAgree", Context.MODE_PRIVATE).edit().putBoolean("xieyiAgree", false).apply();
                    alertDialog.cancel();
                    finish();
                }
            });
            tv_agree.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Agreeing stores true for future launches but keeps the user here with the
                    // box checked, so they still tap the guest button to continue.
                    getSharedPreferences("xieyiAgree", Context.MODE_PRIVATE).edit().putBoolean("xieyiAgree", true).apply();
                    alertDialog.cancel();

                }
            });
        }
    }
}
