/*
 * Shared parent of the app's fragments, giving each subclass a typed handle to its host activity.
 */
package com.zentetor.honglinapp;

import android.content.Context;

import androidx.fragment.app.Fragment;

/**
 * Base of the app's screens. mActivity is the hosting MainActivity, set in onAttach so that
 * onCreateView and later callbacks can use it.
 */
public class BaseFragment extends Fragment {
    protected MainActivity mActivity;

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the fragment is ever attached to an activity other
        // than MainActivity.
        mActivity = (MainActivity) context;
    }
}
