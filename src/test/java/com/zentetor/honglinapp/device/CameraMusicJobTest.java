/*
 * Robolectric tests of the Device tab's remote camera entry, at grid position 4, and of its two
 * music entries. The camera opens the system image capture only when a watch is connected and the
 * camera permission is held. Otherwise a toast names what is missing, and the Device screen stays
 * on top with its tab bar.
 */
package com.zentetor.honglinapp.device;

import android.Manifest;
import android.provider.MediaStore;
import android.view.View;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import watchstub.WatchStub;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** Remote camera (Device grid) and the music entries. */
@RunWith(RobolectricTestRunner.class)
public class CameraMusicJobTest extends AppTestSupport {

    @Test
    public void remoteCameraOpensTheCamera() throws Exception {
        startConnected();
        tapGrid(4);
        tap(screen(CameraFragment.class).findViewById(R.id.camera_bt));
        // Only the action of the started intent is compared; extras such as an output location are
        // not checked.
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, shadowOf(activity.getApplication()).getNextStartedActivity().getAction());
    }

    @Test
    public void theCameraNeedsAWatchAndThePermission() throws Exception {
        start(false);
        tab(2);
        tapGrid(4);
        assertEquals(activity.getString(R.string.device_disconnect_first_connect), ShadowToast.getTextOfLatestToast());

        watch = WatchStub.install();
        // With a watch installed and connected only now, the same tap gets past the connection
        // check and reaches the permission check.
        watch.setFirmwareVersion(2, 1);
        prefs("bleDevice").edit().putString("bleMac", WatchStub.MAC).commit();
        connect();
        // Denying the camera after connecting leaves the permission as the only missing condition,
        // so the toast must switch to the camera message.
        shadowOf(activity.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tapGrid(4);
        assertEquals(activity.getString(R.string.No_access_to_camera), ShadowToast.getTextOfLatestToast());
        assertTrue(onTop(DeviceFragment.class));
        assertEquals(View.VISIBLE, activity.findViewById(R.id.ll_bottom_tab_bar).getVisibility());
    }

    @Test
    public void musicControlAndDownloadAreComingSoon() throws Exception {
        start(false);
        tab(2);
        View device = screen(DeviceFragment.class);
        tap(device.findViewById(R.id.ll_music_contro));
        assertEquals(activity.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
        // Both taps expect the same text, so resetting the toasts makes the second check depend on
        // the download tap alone.
        ShadowToast.reset();
        tap(device.findViewById(R.id.ll_music_download));
        assertEquals(activity.getString(R.string.coming_soon), ShadowToast.getTextOfLatestToast());
    }
}
