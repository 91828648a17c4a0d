/*
 * Builds the user info screen once, in onCreateView. The photo is decoded from the app's external
 * files folder and handed to Glide, and the name and ID are read from MainActivity's userInfo. A
 * later change to either shows only when the view is rebuilt.
 */
package com.zentetor.honglinapp.my;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.bumptech.glide.Glide;
import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;
import com.zentetor.honglinapp.jsonClass.UserInfoBean;

import java.io.File;

/**
 * User info screen: the photo MyFragment shows, and the name and ID from mActivity.userInfo
 * (set once MyFragment's user info request has answered).
 */
public class MyInfoFragment extends BaseFragment {

    public MyInfoFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_my_info, container, false);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.my));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });

        ImageView userImg = view.findViewById(R.id.user_photo);
        // The photo is looked for at this fixed path, cache/pics/userPhoto.jpg under the app's
        // external files folder.
        File file = new File(getContext().getExternalFilesDir(null).getAbsolutePath() + "/cache/pics/userPhoto.jpg");
        // decodeFile returns null when the file is missing or cannot be decoded, and the layout's
        // own image then stays.
        Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
        if (bitmap != null) {
            // The whole bitmap is decoded up front; Glide only crops it to the view and shows the
            // placeholder until it is set.
            Glide.with(getContext()).load(bitmap).centerCrop().placeholder(R.mipmap.default_user).into(userImg);
        }

        // Each link of userInfo.result.userinfo may still be null before the user info reply. The
        // name and ID views then keep their layout text.
        if (mActivity.userInfo != null && mActivity.userInfo.result != null && mActivity.userInfo.result.userinfo != null) {
            UserInfoBean.UserInfo info = mActivity.userInfo.result.userinfo;
            ((TextView) view.findViewById(R.id.user_name)).setText(info.nickname);
            ((TextView) view.findViewById(R.id.user_info_text)).setText("ID:" + info.user_id);
        }
        return view;
    }
}
