/*
 * Robolectric tests for the blocked-calls and blocked-SMS log screens, run against the DBAdapter
 * database. Each test logs two rows of one kind and one of the other, then opens the screen for
 * the first kind. It checks the list and footer show only that kind, later rows first. It then
 * deletes a row by id, clears all, and clears the empty log to get the failure toast. Finally it
 * confirms the other kind's single row survived.
 */
package com.lorroria.android.ebp;

import android.app.ListActivity;
import android.widget.ListView;
import android.widget.TextView;

import com.lorroria.android.ebp.helpers.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BlockedLogTest extends HostTest {
    /**
     * These are the kind values passed to insertBlockedLog. Each screen lists only the rows of its
     * own kind, as the counts of 2 out of 3 rows show.
     */
    private static final String CALL = "2130837508", SMS = "2130837510";

    /** Writes log rows as the receivers do and returns the first id. */
    private static long log(String kind, String... numbers) {
        // Each call opens its own connection and closes it once the inserts are done.
        DBAdapter db = new DBAdapter(app()).open();
        long first = -1;
        for (String number : numbers) {
            // Only SMS rows get a body, such as "body 5551234"; call rows store null.
            long id = db.insertBlockedLog(kind, number, "Name " + number, "15 Jan 2024", "10:30 AM", kind.equals(SMS) ? "body " + number : null);
            // Only the first insert's id is kept; later ids are dropped.
            first = first < 0 ? id : first;
        }
        db.close();
        return first;
    }

    private static String text(ListActivity screen, int id) {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    /** Deletes one row, clears all, then clears the empty log, checking list, footer and toasts. */
    private static void deleteAndClear(ListActivity screen, long firstId, int footer, String footerLabel) {
        // Removing the first logged row leaves one, and the footer must read "<label>: 1".
        pick(screen, R.id.blocked_log_remove_item, firstId);
        assertEquals(1, screen.getListView().getAdapter().getCount());
        assertEquals(footerLabel + ": 1", text(screen, footer));

        // Clearing through the options menu empties both the list and the footer count and shows
        // the success toast.
        shadowOf(screen).clickMenuItem(R.id.menu_blocked_log_clear_all);
        assertEquals(0, screen.getListView().getAdapter().getCount());
        assertEquals(footerLabel + ": 0", text(screen, footer));
        assertEquals(screen.getString(R.string.blocked_log_clear_all_successful), ShadowToast.getTextOfLatestToast());

        // With the log already empty, this clear request has to show the unsuccessful toast
        // instead.
        pick(screen, R.id.blocked_log_clear_all, 0);
        assertEquals(screen.getString(R.string.blocked_log_clear_all_unsuccessful), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void blockedCallsListCountDeleteAndClear() {
        long first = log(CALL, "5551234", "5559876");
        log(SMS, "5550000");
        BlockedCalls screen = Robolectric.buildActivity(BlockedCalls.class).setup().get();

        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // Position 0 holds 5559876, the second number logged, so later rows are listed first.
        assertEquals("5559876", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.blocked_number)).getText().toString());
        assertEquals("Blocked calls: 2", text(screen, R.id.blocked_calls_footer_total_text));
        deleteAndClear(screen, first, R.id.blocked_calls_footer_total_text, "Blocked calls");
        // The SMS row logged before the screen opened survives clearing the calls log.
        assertEquals(1, new DBAdapter(app()).open().countblockedSMS());
    }

    @Test
    public void blockedSmsListShowsTheBodyCountDeleteAndClear() {
        long first = log(SMS, "5551234", "5559876");
        log(CALL, "5550000");
        BlockedSMS screen = Robolectric.buildActivity(BlockedSMS.class).setup().get();

        ListView list = screen.getListView();
        assertEquals(2, list.getAdapter().getCount());
        // An SMS row shows the message body in its blocked_sms view.
        assertEquals("body 5559876", ((TextView) list.getAdapter().getView(0, null, list).findViewById(R.id.blocked_sms)).getText().toString());
        assertEquals("Blocked SMS: 2", text(screen, R.id.blocked_sms_footer_total_text));
        deleteAndClear(screen, first, R.id.blocked_sms_footer_total_text, "Blocked SMS");
        // The one call row is untouched by clearing the SMS log.
        assertEquals(1, new DBAdapter(app()).open().countblockedCalls());
    }
}
