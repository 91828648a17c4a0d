/*
 * Covers the find exchange in both directions. The grid tile sends a find command and shows a
 * spinner until the watch acknowledges it. Find-phone and end-call messages from the watch stub
 * make the phone ring, vibrate or end a call. Ringing is checked through Robolectric's media
 * player and vibrator shadows, and the player field is read by reflection.
 */
package com.zentetor.honglinapp.device;

import android.content.Context;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.view.View;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.MainActivity;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.util.List;

import watchstub.WatchStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Find device from the Device grid; the watch's find-phone and end-call messages. */
@RunWith(RobolectricTestRunner.class)
public class FindJobTest extends AppTestSupport {

    @Before
    public void watchInRange() {
        watch = WatchStub.install();
    }

    @Test
    public void findDeviceSendsTheFindCommandAndTheAckEndsTheSpinner() throws Exception {
        startBound();
        View spinner = activity.findViewById(R.id.device_probar);
        tapGrid(5);
        assertEquals(activity.getString(R.string.find_device), text(R.id.progress_text));
        // Each tap sends exactly one 0x03, 0x14 command.
        assertEquals(1, watch.received(0x03, 0x14).size());
        idleFor(1000);
        // After a second the watch's acknowledgement has arrived and hidden the spinner.
        assertEquals(View.GONE, spinner.getVisibility());
    }

    @Test
    public void findPhoneRingsAndVibratesUntilItStops() throws Exception {
        Uri ring = Uri.parse("content://media/internal/audio/media/1");
        RingtoneManager.setActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE, ring);
        // ShadowMediaPlayer cannot prepare a source without media info. This one is 1000 ms long
        // with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), ring), new ShadowMediaPlayer.MediaInfo(1000, 0));
        startBound();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);

        watch.sendFindPhone();
        idleFor(1000);
        assertTrue(shadowOf(vibrator).isVibrating());
        // mMediaPlayer is private, so it is read by reflection.
        Field player = MainActivity.class.getDeclaredField("mMediaPlayer");
        player.setAccessible(true);
        assertTrue(((MediaPlayer) player.get(activity)).isPlaying());
        // After five more seconds the ringing has stopped and the field has been cleared to null.
        idleFor(5000);
        assertFalse(shadowOf(vibrator).isVibrating());
        assertNull(player.get(activity));
    }

    @Test
    public void endCallMessageEndsTheRingingCall() throws Exception {
        startBound();
        watch.sendEndCall();
        idleFor(1000);
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("TAG");
        // The end-call path is visible only through its log line under tag TAG.
        assertTrue(logs.stream().anyMatch(l -> l.msg.startsWith("endCall:")));
    }

    @Test
    public void findPhoneWithNoRingtoneOnlyVibrates() throws Exception {
        // A null default ringtone leaves nothing to play, but vibration must still start and stop.
        RingtoneManager.setActualDefaultRingtoneUri(app(), RingtoneManager.TYPE_RINGTONE, null);
        startBound();
        Vibrator vibrator = (Vibrator) app().getSystemService(Context.VIBRATOR_SERVICE);

        watch.sendFindPhone();
        idleFor(1000);
        assertTrue(shadowOf(vibrator).isVibrating());
        idleFor(5000);
        assertFalse(shadowOf(vibrator).isVibrating());
    }
}
