/*
 * Feeds hand-built SMS PDUs to the app's SMS_DELIVER receiver and checks where each message ends
 * up under the blocking preferences. pdu builds the bytes, deliver broadcasts them and drains the
 * main looper, and preference writes switches into the onoff preferences before delivery; deliver
 * is also used by other tests in the package. Each test then reads the stored messages through
 * value and count, the posted notifications, or the blocked-message log kept by DBAdapter.
 */
package com.lorroria.android.ebp;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.provider.Telephony;

import com.lorroria.android.ebp.helpers.DBAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.text.SimpleDateFormat;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SmsReceiverTest extends HostTest {
    /** The SMSC timestamp the PDUs carry: 2024-01-15 10:30:00 UTC. */
    static final long SENT_AT = 1705314600000L;

    /** A GSM SMS-DELIVER PDU in the 7-bit alphabet, from a number or an alphanumeric sender. */
    static byte[] pdu(String from, String body) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        out.write(0x00); // no SMSC
        out.write(0x04); // SMS-DELIVER, no more messages
        // A sender of digits with an optional leading + is coded as a number: its length in
        // digits, then type 0x91 (international) when + is present, else 0x81.
        if (from.matches("\\+?[0-9]+")) {
            String digits = from.replace("+", "");
            out.write(digits.length());
            out.write(from.startsWith("+") ? 0x91 : 0x81);
            writeSemiOctets(out, digits);
        } else {
            // Any other sender becomes an alphanumeric address, type 0xD0, packed as 7-bit
            // characters; "Unknown" is 7 characters, 49 bits, so (49+3)/4 = 13 semi-octets in 7
            // bytes.
            byte[] packed = pack(from);
            out.write((from.length() * 7 + 3) / 4); // semi-octets in use
            out.write(0xD0);
            out.write(packed, 0, packed.length);
        }
        out.write(0x00); // protocol
        out.write(0x00); // 7-bit alphabet
        // Service-centre timestamp as semi-octet pairs: year, month, day, hour, minute, second and
        // a zero time zone, the moment SENT_AT holds.
        writeSemiOctets(out, "24011510300000");
        // User-data length counts septets, one per character; pack writes each character's ASCII
        // code, which equals the GSM default-alphabet code for letters, digits and space, the
        // characters these tests send.
        out.write(body.length());
        byte[] packed = pack(body);
        out.write(packed, 0, packed.length);
        return out.toByteArray();
    }

    private static void writeSemiOctets(ByteArrayOutputStream out, String digits) {
        // Two digits per byte with the first in the low nibble; an odd count pads the last high
        // nibble with 0xF, so 15551234567 ends in byte 0xF7.
        for (int i = 0; i < digits.length(); i += 2) {
            int low = digits.charAt(i) - '0';
            int high = i + 1 < digits.length() ? digits.charAt(i + 1) - '0' : 0xF;
            out.write(high << 4 | low);
        }
    }

    private static byte[] pack(String text) {
        // ceil(7n/8) bytes: 11 characters take 77 bits, so 10 bytes.
        byte[] out = new byte[(text.length() * 7 + 7) / 8];
        for (int i = 0; i < text.length(); i++) {
            // Character i occupies bits 7i to 7i+6; its low bits go into byte 7i/8 shifted by the
            // offset, and the byte cast drops whatever passes bit 7.
            int bit = i * 7;
            int c = text.charAt(i) & 0x7F;
            out[bit / 8] |= (byte) (c << (bit % 8));
            // At an offset of 2 or more the seven bits cross into the next byte, which takes the
            // remaining high bits; character 1 starts at bit 7, so byte 1 gets its upper 6 bits.
            if (bit % 8 > 1) {
                out[bit / 8 + 1] |= (byte) (c >> (8 - bit % 8));
            }
        }
        return out;
    }

    /** Delivers the message as the system does: an ordered SMS_DELIVER broadcast to this app. */
    static void deliver(String from, String body) {
        // setPackage limits the broadcast to this app's receivers.
        Intent intent = new Intent(Telephony.Sms.Intents.SMS_DELIVER_ACTION).setPackage(app().getPackageName());
        // pdus holds one PDU per message part; the format extra names the PDU encoding, 3gpp being
        // GSM.
        intent.putExtra("pdus", new Object[]{pdu(from, body)});
        intent.putExtra("format", "3gpp");
        app().sendOrderedBroadcast(intent, null);
        // Idling the main looper lets the receiver run before the test checks anything.
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    static void preference(String key, boolean on) {
        // commit writes synchronously, so the switch is in place before the next delivery.
        app().getSharedPreferences("onoff", Context.MODE_PRIVATE).edit().putBoolean(key, on).commit();
    }

    private static int notifications() {
        return shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications().size();
    }

    /**
     * The adapter is returned still open so a test can read the blocked log through it; the caller
     * closes it.
     */
    private static DBAdapter blackList(String number, String name) {
        DBAdapter db = new DBAdapter(app()).open();
        db.createReminder(number, name);
        return db;
    }

    @Test
    public void withBlockingOffAMessageGoesToTheInboxWithANotification() {
        preference("sms", false);
        // The entry lacks the +1 the sender will carry, and with blocking off the message is
        // stored anyway.
        blackList("5551234567", "Spammer").close();

        deliver("+15551234567", "hello there");

        // address keeps the sender as written in the PDU, +1 included.
        assertEquals("hello there", value("body", "type=1 AND address=?", "+15551234567"));
        assertEquals(String.valueOf(SENT_AT), value("date_sent", "type=1"));
        // date is the receive time, within a minute of now, while date_sent above is the PDU
        // timestamp.
        assertTrue(System.currentTimeMillis() - Long.parseLong(value("date", "type=1")) < 60000);
        assertTrue(notifications() > 0);
    }

    @Test
    public void withBlockingOnABlackListedSenderIsLoggedNotDelivered() {
        preference("sms", true);
        DBAdapter db = blackList("5551234567", "Spammer");

        deliver("+15551234567", "buy now");

        // count(null) is 0: no message is stored at all.
        assertEquals(0, count(null));
        assertEquals(0, notifications());
        Cursor log = db.fetchAllBlockedSMS();
        assertTrue(log.moveToFirst());
        // The log keeps the listed form of the number, so the +1 sender matched the entry without
        // that prefix.
        assertEquals("5551234567", log.getString(log.getColumnIndexOrThrow(DBAdapter.KEY_BLK_NUMBER)));
        assertEquals("Spammer", log.getString(log.getColumnIndexOrThrow(DBAdapter.KEY_BLK_NAME)));
        assertEquals("buy now", log.getString(log.getColumnIndexOrThrow(DBAdapter.KEY_BLK_SMS_BODY)));
        // Date and time come from the SMSC timestamp, formatted in the default time zone, not from
        // the receive time.
        assertEquals(new SimpleDateFormat("dd MMM yyyy").format(SENT_AT), log.getString(log.getColumnIndexOrThrow(DBAdapter.KEY_BLK_DATE)));
        assertEquals(new SimpleDateFormat("hh:mm a").format(SENT_AT), log.getString(log.getColumnIndexOrThrow(DBAdapter.KEY_BLK_TIME)));
        log.close();
        db.close();
    }

    @Test
    public void withoutTheSmsLogABlockedMessageLeavesNoTrace() {
        preference("sms", true);
        preference("keep_blocked_sms_log", false);
        // An entry with an empty name still blocks the number.
        DBAdapter db = blackList("5551234567", "");

        deliver("+15551234567", "buy now");

        assertEquals(0, count(null));
        // With the log switched off, the blocked message is not logged either.
        assertEquals(0, db.countblockedSMS());
        db.close();
    }

    @Test
    public void aPrivateSenderIsBlockedUnderThePrivateLabel() {
        preference("sms", true);
        // Only the sms switch is set; the alphanumeric sender has no list entry yet is blocked and
        // logged under the private-number label.
        deliver("Unknown", "who am i");
        DBAdapter db = new DBAdapter(app()).open();
        Cursor log = db.fetchAllBlockedSMS();
        assertTrue(log.moveToFirst());
        assertEquals(app().getString(R.string.private_number), log.getString(log.getColumnIndexOrThrow(DBAdapter.KEY_BLK_NUMBER)));
        log.close();
        assertEquals(0, count(null));
        db.close();
    }

    @Test
    public void aPrivateSenderGetsThroughWhilePrivateBlockingIsOff() {
        preference("sms", true);
        preference("block_private_calls", false);
        deliver("Unknown", "who am i");
        // With private blocking off, the message is stored with the alphanumeric sender as its
        // address.
        assertEquals(1, count("address='Unknown'"));
    }
}
