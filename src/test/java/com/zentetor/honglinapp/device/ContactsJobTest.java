/*
 * Drives the contacts screen against a fake contacts provider and the watch stub. A
 * ContentProvider registered under the contacts authority feeds five fixed rows, and the screen
 * groups them under their letters. Taps select rows, and the confirm button sends the chosen ones.
 * The sent bytes are compared with records built by records(), so the expected payload follows the
 * watch's fixed layout rather than the app's own encoder. The last test reads the provider's
 * static field to check that the screen closed the cursor it queried.
 */
package com.zentetor.honglinapp.device;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.ContactsContract;
import android.view.View;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.zentetor.honglinapp.AppTestSupport;
import com.zentetor.honglinapp.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.*;

/** Contacts: the phone's contacts listed by letter, selected one by one or all, sent to the watch. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h800dp")
public class ContactsJobTest extends AppTestSupport {

    /**
     * Longer than 49 characters, so select-all must cut it. The expected record keeps its first 48
     * characters plus an ellipsis: 49 UTF-16 units, or 98 bytes.
     */
    private static final String LONG_NAME = "Lorenzo Alessandro Benedetto Castiglione-Montefeltro";

    /** The phone's contacts: the rows ContactsContract's phone URI gives, sorted by phonebook label. */
    public static class Contacts extends ContentProvider {
        /** The cursor the last query gave. */
        static Cursor given;

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
            // The column names are the raw ContactsContract keys, with data1 as the phone number.
            // query ignores projection, selection and sort, so the rows are added already in label
            // order and every query returns these same five.
            MatrixCursor c = new MatrixCursor(new String[]{"data1", "display_name", "phonebook_label"});
            c.addRow(new Object[]{"138 0013 8000", "Alice", "A"});
            c.addRow(new Object[]{"139-0000-0001", "Bob", "B"});
            c.addRow(new Object[]{"+44 20 7946 0000", "Bert", "B"});
            c.addRow(new Object[]{"5550100", LONG_NAME, "L"});
            c.addRow(new Object[]{"+86 0755 1234 5678", "Wu", "W"});
            // Kept so theListClosesTheContactsCursorItRead can check that this exact cursor was
            // closed.
            given = c;
            return c;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    private ExpandableListView list;

    @Before
    public void openContacts() throws Exception {
        // Registered before tapGrid(6) opens the screen, so the screen's query reaches this
        // provider.
        Robolectric.setupContentProvider(Contacts.class, ContactsContract.AUTHORITY);
        startConnected();
        tapGrid(6);
        list = screen(PhoneContactFragment.class).findViewById(R.id.phone_listview);
        // Gives the list time to load and lay out, since rows() reads only the row views the list
        // has created.
        idleFor(20);
    }

    /** The texts of the shown rows, top to bottom: letters and contact names. */
    private List<String> rows() {
        List<String> texts = new ArrayList<>();
        // Only child views laid out on screen are read; the h800dp qualifier keeps all nine rows
        // visible.
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Letter headers carry a firstLett view and contact rows do not, which is how the two
            // kinds are told apart.
            texts.add(text(row, row.findViewById(R.id.firstLett) != null ? R.id.firstLett : R.id.name));
        }
        return texts;
    }

    private void tapContact(String name) {
        View row = find(list, TextView.class, name);
        // find returns the TextView inside the row. Climbing to the list's direct child gives the
        // view whose flat position performItemClick needs.
        while (row.getParent() != list) {
            row = (View) row.getParent();
        }
        int position = list.getPositionForView(row);
        list.performItemClick(row, position, list.getItemIdAtPosition(position));
        idleFor(20);
    }

    private void sync() throws Exception {
        tap(screen(PhoneContactFragment.class).findViewById(R.id.confirm_bt));
        // Waits for the success toast, so the payload is on the watch before it is read.
        waitUntil("contacts sent", () -> ShadowToast.showedToast("同步联系人成功"));
    }

    /** Records as the watch reads them: [number chars][number UTF-16BE at 1][name chars at 29][name UTF-16BE at 30]. */
    private static byte[] records(String... numberAndName) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < numberAndName.length; i += 2) {
            byte[] n = numberAndName[i].getBytes(StandardCharsets.UTF_16BE);
            byte[] m = numberAndName[i + 1].getBytes(StandardCharsets.UTF_16BE);
            byte[] r = new byte[30 + m.length];
            // The count is in UTF-16 units, not bytes: an 11-digit number is 22 bytes and stores
            // 11. The number slot spans bytes 1 to 28, room for the 14 characters the app keeps.
            r[0] = (byte) (n.length / 2);
            System.arraycopy(n, 0, r, 1, n.length);
            // A 5-character name gives a record of 30 + 10 = 40 bytes. Records are concatenated
            // with no separator.
            r[29] = (byte) (m.length / 2);
            System.arraycopy(m, 0, r, 30, m.length);
            out.write(r, 0, r.length);
        }
        return out.toByteArray();
    }

    @Test
    public void selectedContactsAreListedByLetterAndSentToTheWatch() throws Exception {
        assertEquals(Arrays.asList("A", "Alice", "B", "Bob", "Bert", "L", LONG_NAME, "W", "Wu"), rows());
        tapContact("Alice");
        tapContact("Bert");
        tapContact("Bob");
        // A second tap deselects, so only the first two contacts tapped remain and the payload
        // holds two records.
        tapContact("Bob");
        sync();
        // Spaces and dashes are stripped from numbers: 138 0013 8000 becomes 13800138000.
        assertArrayEquals(records("13800138000", "Alice", "+442079460000", "Bert"), watch.received(0x13, 2).get(0));
    }

    @Test
    public void selectAllSendsEveryContactAndCutsALongNameAndNumber() throws Exception {
        tap(screen(PhoneContactFragment.class).findViewById(R.id.sel_all_bt));
        // The last number loses its spaces, leaving 15 characters, and is then cut to 14:
        // +8607551234567.
        sync();
        // a name over 49 characters is cut to 48 and an ellipsis, a number over 14 to 14
        assertArrayEquals(records("13800138000", "Alice", "13900000001", "Bob", "+442079460000", "Bert",
                "5550100", LONG_NAME.substring(0, 48) + "\u2026", "+8607551234567", "Wu"), watch.received(0x13, 2).get(0));
    }

    @Test
    public void theListClosesTheContactsCursorItRead() {
        // Runs after @Before opened the screen, so the provider has already been queried and given
        // is set.
        assertTrue(Contacts.given.isClosed());
    }
}
