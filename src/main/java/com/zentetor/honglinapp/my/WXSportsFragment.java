/*
 * Builds a static screen from fragment_wx_sports with the Wechat_Sport title. Its only handler is
 * the back arrow, which calls MainActivity.back().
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
 * WeChat Sport screen: its title and a back button.
 */
public class WXSportsFragment extends BaseFragment {

    public WXSportsFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager inserts the returned view into the
        // container.
        View view = inflater.inflate(R.layout.fragment_wx_sports, container, false);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.Wechat_Sport));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        return view;
    }
}
