/*
 * Builds the remote camera screen from fragment_camera. It sets the title bar text, sends the back
 * arrow to MainActivity.back() and sends the button to an image-capture intent.
 */
package com.zentetor.honglinapp.device;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.zentetor.honglinapp.BaseFragment;
import com.zentetor.honglinapp.R;

/**
 * Remote camera screen: its button opens the phone's camera.
 */
public class CameraFragment extends BaseFragment {

    public CameraFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.fragment_camera, container, false);
        ((TextView) view.findViewById(R.id.nav_title)).setText(getString(R.string.Remote_control_camera));
        view.findViewById(R.id.back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mActivity.back();
            }
        });
        view.findViewById(R.id.camera_bt).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // No output location is given and no result is awaited, so the captured image
                // never comes back to this screen. startActivity throws ActivityNotFoundException
                // if no app handles the action.
                startActivity(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
            }
        });
        return view;
    }
}
