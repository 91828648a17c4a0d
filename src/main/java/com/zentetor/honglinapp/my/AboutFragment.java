/*
 * Builds the About screen from fragment_about. The app label comes from the package manager and
 * the version from BuildConfig.VERSION_NAME, both read locally when the view is created. The back
 * arrow calls MainActivity.back().
 */
package com.zentetor.honglinapp.my;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.BuildConfig;
import com.zentetor.honglinapp.R;

/**
 * About screen: the app's name and version.
 */
public class AboutFragment extends BaseFragment {

    public AboutFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot stays false; the fragment manager attaches the returned view itself.
        View view = inflater.inflate(R.layout.fragment_about, container, false);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.About));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        ((TextView) view.findViewById(R.id.app_name_text)).setText(mActivity.getApplicationInfo().loadLabel(mActivity.getPackageManager()));
        ((TextView) view.findViewById(R.id.version_text)).setText(BuildConfig.VERSION_NAME);
        return view;
    }
}
