/*
 * Builds the login screen from fragment_login. Its button calls MainActivity.youkeLoginRequest()
 * and then MainActivity.back(), so the screen closes without waiting for any reply.
 */
package com.zentetor.honglinapp.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;

/**
 * Login screen: its button runs the guest login and goes back.
 */
public class LoginFragment extends BaseFragment {

    public LoginFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_login, container, false);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.login));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        view.findViewById(R.id.login_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Nothing here waits for the request's outcome: back() runs straight after it, so
                // any reply has to be handled outside this fragment.
                mActivity.youkeLoginRequest();
                mActivity.back();
            }
        });
        return view;
    }
}
