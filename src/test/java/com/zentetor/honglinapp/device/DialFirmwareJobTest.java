/*
 * Exercises the dial store and the firmware update against the server stub and the watch stub.
 * Downloads are checked byte for byte against the server's data files, minus a 4096-byte lead that
 * payload() skips. Tests that need a server file to vanish call serverData() first, which restarts
 * the server on a temporary copy they can delete from. firmwareScreenOfAnOlderWatch() brings a 1.0
 * watch to the firmware screen for the update tests.
 */
package com.zentetor.honglinapp.device;

import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.constant.RefreshState;
import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.MyBleManager;
import com.zentetor.honglinapp.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.net.Socket;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import serverstub.ServerStub;
import watchstub.WatchStub;

import static org.junit.Assert.*;

/** Dial store (pages, install on the watch) and firmware (version check, update on the watch). */
@RunWith(RobolectricTestRunner.class)
public class DialFirmwareJobTest extends AppTestSupport {

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** What the watch must receive of a server file: all but its first 4096 bytes. */
    private static byte[] payload(String file) throws Exception {
        // Reads the server's default data folder; the tests that compare payloads never change
        // that folder.
        byte[] b = Files.readAllBytes(Paths.get("stubs/server/data", file));
        // The first 4096 bytes never reach the watch, so a 5000-byte file yields 904 bytes.
        return Arrays.copyOfRange(b, 4096, b.length);
    }

    /** Restarts the server on a copy of its data, which the test may then change; returns the copy. */
    private Path serverData() throws Exception {
        // The TemporaryFolder rule removes this folder after each test, so every copy starts
        // fresh.
        Path copy = folder.getRoot().toPath();
        for (String dir : new String[]{"dials", "firmware"}) {
            Files.createDirectories(copy.resolve(dir));
            try (DirectoryStream<Path> files = Files.newDirectoryStream(Paths.get("stubs/server/data", dir))) {
                for (Path f : files) {
                    Files.copy(f, copy.resolve(dir).resolve(f.getFileName()));
                }
            }
        }
        // The old server must stop first so the new one can bind port 18080.
        server.stop();
        System.setProperty("serverstub.data", copy.toString());
        try {
            server = ServerStub.start(18080);
        } finally {
            // Cleared in finally, so the data path does not carry into later server starts even if
            // the start throws.
            System.clearProperty("serverstub.data");
        }
        return copy;
    }

    private void tapDialMall() {
        tab(2);
        // Child 1 of the dial strip is the tile that opens the store.
        tap(((RecyclerView) screen(DeviceFragment.class).findViewById(R.id.biaopan_list)).getChildAt(1));
    }

    private RecyclerView openDialStore() throws Exception {
        tapDialMall();
        RecyclerView dials = screen(BpStoreFragment.class).findViewById(R.id.bp_store_list);
        // Four rows means page 1 has loaded; the tests then work with the dial at index 2.
        waitUntil("dials", () -> dials.getChildCount() == 4);
        return dials;
    }

    @Test
    public void installingADialSendsItToTheWatch() throws Exception {
        startConnected();
        RecyclerView dials = openDialStore();
        assertEquals("Dial 1003", text(dials.getChildAt(2), R.id.bp_name));
        assertEquals("未安装", text(dials.getChildAt(2), R.id.bp_status));

        tap(dials.getChildAt(2));
        clickInDialog(activity.getString(R.string.install_title));
        waitUntil("installed", () -> "已安装".equals(text(dials.getChildAt(2), R.id.bp_status)));
        // The watch must get the file minus its lead, and the installed dial's id is stored under
        // the Bp key.
        assertArrayEquals(payload("dials/1003.bin"), watch.received(14, 2).get(0));
        assertEquals("1003", prefs("login").getString("Bp", null));
        assertTrue(ShadowToast.showedToast("表盘安装成功"));
        // The dial at index 1 keeps its not-installed label, so only the chosen row changes.
        assertEquals("未安装", text(dials.getChildAt(1), R.id.bp_status));
    }

    @Test
    public void aDialGoneFromTheServerIsNeitherKeptNorInstalled() throws Exception {
        Path data = serverData();
        startConnected();
        RecyclerView dials = openDialStore();
        // Deleted after the list loaded, so the row is shown but its download fails.
        Files.delete(data.resolve("dials/1003.bin"));
        tap(dials.getChildAt(2));
        clickInDialog(activity.getString(R.string.install_title));
        waitUntil("download failed", () -> ShadowToast.showedToast(activity.getString(R.string.network_error)));
        idleFor(1000);
        // No partial file is left in the BpStore folder, and nothing is sent under 14, 1.
        assertFalse(new File(activity.getFilesDir(), "BpStore/1003").exists());
        assertTrue(watch.received(14, 1).isEmpty());
        assertEquals(View.GONE, screen(BpStoreFragment.class).findViewById(R.id.anzhuang_progress_view).getVisibility());
    }

    @Test
    public void aDialListFailingAfterTheStoreIsLeftShowsTheNetworkError() throws Exception {
        start(false);
        // a request that never ends holds the one-at-a-time server, so the list is still on its way
        try (Socket slow = new Socket("localhost", 18080)) {
            slow.getOutputStream().write("POST /api/x HTTP/1.1\r\nHost: x\r\nContent-Length: 9\r\n\r\n".getBytes());
            Thread.sleep(100);
            tapDialMall();
            // Leaving the store before the reply, then stopping the server, makes the pending list
            // request fail after its screen is gone.
            userTap(view(R.id.back));
            server.stop();
            waitUntil("network error", () -> ShadowToast.showedToast(activity.getString(R.string.network_error)));
        }
        // The late failure shows its toast but does not change the screen stack.
        assertTrue(onTop(DeviceFragment.class));
    }

    @Test
    public void aDialListRefusedForAnUnknownTokenEndsTheLoading() throws Exception {
        start(false);
        // The server does not know this token, so it refuses the list.
        prefs("login").edit().putString("token", "unknown").commit();
        tapDialMall();
        View store = screen(BpStoreFragment.class);
        // The loading view must hide on a refusal too.
        waitUntil("reply", () -> store.findViewById(R.id.pro).getVisibility() == View.GONE);
        assertEquals(0, ((RecyclerView) store.findViewById(R.id.bp_store_list)).getAdapter().getItemCount());
    }

    @Test
    public void loadMoreAppendsAPageAndRefreshStartsAgain() throws Exception {
        start(false);
        RecyclerView dials = openDialStore();
        AtomicInteger loads = new AtomicInteger();
        // onChanged counts whole-list updates, one per finished page load.
        dials.getAdapter().registerAdapterDataObserver(new RecyclerView.AdapterDataObserver() {
            @Override
            public void onChanged() {
                loads.incrementAndGet();
            }
        });
        RefreshLayout refresh = screen(BpStoreFragment.class).findViewById(R.id.refreshLayout);

        // page 2 is empty: the four dials of page 1 stay
        refresh.autoLoadMore();
        // An empty page 2 still reports one change but adds no rows.
        waitUntil("page 2", () -> loads.get() == 1);
        assertEquals(4, dials.getAdapter().getItemCount());

        // page 1 again replaces the list
        waitUntil("footer closed", () -> refresh.getState() == RefreshState.None);
        // Started only after the footer is back to None, so the refresh is a load of its own and
        // the count can reach exactly 2.
        refresh.autoRefresh();
        waitUntil("page 1", () -> loads.get() == 2);
        assertEquals(4, dials.getAdapter().getItemCount());
        // Page 1 replaces the list rather than appending to it: the count is still four, and Dial
        // 1001 comes first.
        assertEquals("Dial 1001", text(dials.getChildAt(0), R.id.bp_name));
    }

    /** Starts with a watch on firmware 1.0, past the update prompt, on the firmware screen that offers 2.1. */
    private View firmwareScreenOfAnOlderWatch() throws Exception {
        // A new watch replaces the base class's watch before the app starts.
        watch = WatchStub.install();
        start(true);
        connect();
        // the check after connecting finds 2.1 newer than the watch's 1.0
        waitUntil("update prompt", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        // Cancelling the prompt leaves the update to the firmware screen.
        clickInDialog(activity.getString(R.string.cancel));
        tapGrid(7);
        View update = screen(FirmwareUpdateFragment.class);
        // The update button shows only once the server check finds a newer version.
        waitUntil("version check", () -> update.findViewById(R.id.update_bt).getVisibility() == View.VISIBLE);
        return update;
    }

    @Test
    public void anOlderFirmwareIsPromptedAndUpdatedFromTheDeviceGrid() throws Exception {
        View update = firmwareScreenOfAnOlderWatch();
        assertEquals("1.0", text(update, R.id.firmware_no));
        assertEquals(WatchStub.MAC, text(update, R.id.mac_id));
        // The label ends with the offered version in full-width parentheses.
        assertTrue(text(update, R.id.update_text).endsWith("（2.1）"));

        tap(update.findViewById(R.id.update_bt));
        waitUntil("update sent", () -> !watch.received(13, 2).isEmpty());
        // The watch receives firmware/2.1.bin minus its 4096-byte lead.
        assertArrayEquals(payload("firmware/2.1.bin"), watch.received(13, 2).get(0));
        // The watch drops the link after the update. The app then shows success and returns to the
        // Device screen.
        waitUntil("disconnect", () -> !watch.isConnected());
        assertTrue(ShadowToast.showedToast(activity.getString(R.string.update_success)));
        assertTrue(onTop(DeviceFragment.class));
        // the app finds the watch again and reconnects
        waitUntil("reconnect", () -> watch.isConnected() && MyBleManager.getInstance().connectDevice != null);
    }

    @Test
    public void aFirmwareGoneFromTheServerIsNotSentToTheWatch() throws Exception {
        Path data = serverData();
        View update = firmwareScreenOfAnOlderWatch();
        // Deleted after the check offered 2.1, so only the download fails.
        Files.delete(data.resolve("firmware/2.1.bin"));
        tap(update.findViewById(R.id.update_bt));
        waitUntil("download failed", () -> ShadowToast.showedToast(activity.getString(R.string.network_error)));
        idleFor(1000);
        assertEquals(View.GONE, update.findViewById(R.id.update_progress_view).getVisibility());
        assertTrue(watch.received(13, 1).isEmpty());
        // The failed download leaves the link up.
        assertTrue(watch.isConnected());
    }

    @Test
    public void noFirmwareAtTheServerOffersNoUpdate() throws Exception {
        // serverData() restarts the server before the app starts, so the version check finds no
        // firmware file.
        Files.delete(serverData().resolve("firmware/2.1.bin"));
        startConnected();
        tapGrid(7);
        View update = screen(FirmwareUpdateFragment.class);
        // A hidden loading view marks the end of the version check.
        waitUntil("version check", () -> update.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals(View.GONE, update.findViewById(R.id.update_bt).getVisibility());
    }

    @Test
    public void theLatestFirmwareIsNeitherPromptedNorOffered() throws Exception {
        startConnected();
        tapGrid(7);
        View update = screen(FirmwareUpdateFragment.class);
        waitUntil("version check", () -> update.findViewById(R.id.loading_view).getVisibility() == View.GONE);
        assertEquals("2.1", text(update, R.id.firmware_no));
        assertEquals(View.GONE, update.findViewById(R.id.update_bt).getVisibility());
        // No prompt appears after connecting, since the watch already runs 2.1.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }
}
