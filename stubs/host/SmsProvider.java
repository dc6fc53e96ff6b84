/*
 * Stand-in for the platform's SMS store (authorities "sms" and "mms-sms"), which Robolectric does
 * not have. It keeps the messages in an in-memory SQLite database and answers the URIs the app
 * uses: content://sms/, its folders and content://sms/<id>; content://mms-sms/conversations and
 * content://mms-sms/canonical-address/<id>. One thread per address, with a canonical address row.
 */
package host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.UriMatcher;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQueryBuilder;
import android.net.Uri;
import android.telephony.PhoneNumberUtils;
import android.text.TextUtils;

/**
 * Keeps SMS rows in an in-memory SQLite database that onCreate makes, so no call works before
 * onCreate has run. The matched URI code picks the table: the sms table, the canonical addresses,
 * or a conversation view built on the fly. For a folder or id URI, the URI's type or id becomes
 * the first bound condition. Each insert, update and delete notifies both authorities.
 */
public class SmsProvider extends ContentProvider {
    private static final int ALL = 0, BY_ID = 7, CONVERSATIONS = 8, CANONICAL_ADDRESS = 9;
    private static final String[] FOLDERS = {"", "inbox", "sent", "draft", "outbox", "failed", "queued"};
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI("sms", null, ALL);
        for (int type = 1; type < FOLDERS.length; type++) {
            MATCHER.addURI("sms", FOLDERS[type], type);
        }
        MATCHER.addURI("sms", "#", BY_ID);
        MATCHER.addURI("mms-sms", "conversations", CONVERSATIONS);
        MATCHER.addURI("mms-sms", "canonical-address/#", CANONICAL_ADDRESS);
    }

    /** One row a thread, as the platform's simple conversation list gives it. */
    private static final String CONVERSATION_TABLE = "(SELECT c._id AS _id, MAX(s.date) AS date,"
            + " c._id AS recipient_ids, (SELECT body FROM sms WHERE thread_id = c._id ORDER BY date DESC LIMIT 1) AS snippet,"
            + " MIN(s.read) AS read, COUNT(s._id) AS message_count"
            + " FROM canonical_addresses c LEFT JOIN sms s ON s.thread_id = c._id GROUP BY c._id)";

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE sms (_id INTEGER PRIMARY KEY AUTOINCREMENT, thread_id INTEGER, address TEXT,"
                + " person INTEGER, date INTEGER, date_sent INTEGER DEFAULT 0, read INTEGER, seen INTEGER,"
                + " status INTEGER DEFAULT -1, type INTEGER, body TEXT, service_center TEXT, error_code INTEGER DEFAULT 0)");
        db.execSQL("CREATE TABLE canonical_addresses (_id INTEGER PRIMARY KEY AUTOINCREMENT, address TEXT)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        int match = MATCHER.match(uri);
        String key = key(uri, match);
        if (match == CONVERSATIONS) {
            builder.setTables(CONVERSATION_TABLE);
        } else if (match == CANONICAL_ADDRESS) {
            builder.setTables("canonical_addresses");
        } else if (match != UriMatcher.NO_MATCH) {
            builder.setTables("sms");
        } else {
            return null;
        }
        if (key != null) {
            builder.appendWhere(condition(match));
        }
        Cursor cursor = builder.query(db, projection, selection, args(key, selectionArgs), null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), Uri.parse("content://" + uri.getAuthority()));
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues initialValues) {
        int match = MATCHER.match(uri);
        if (match < ALL || match > FOLDERS.length - 1) {
            return null;
        }
        ContentValues values = new ContentValues(initialValues);
        if (match != ALL) {
            values.put("type", match);
        }
        int type = values.getAsInteger("type") == null ? 1 : values.getAsInteger("type");
        if (!values.containsKey("date")) {
            values.put("date", System.currentTimeMillis());
        }
        // Only received messages start unread and unseen.
        if (!values.containsKey("read")) {
            values.put("read", type == 1 ? 0 : 1);
        }
        if (!values.containsKey("seen")) {
            values.put("seen", type == 1 ? 0 : 1);
        }
        if (!values.containsKey("thread_id") && values.getAsString("address") != null) {
            values.put("thread_id", threadId(values.getAsString("address")));
        }
        long id = db.insert("sms", null, values);
        notifyChange();
        return ContentUris.withAppendedId(Uri.parse("content://sms/"), id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match < ALL || match > BY_ID) {
            return 0;
        }
        String key = key(uri, match);
        int count = db.update("sms", values, where(match, key, selection), args(key, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        int match = MATCHER.match(uri);
        if (match < ALL || match > BY_ID) {
            return 0;
        }
        String key = key(uri, match);
        int count = db.delete("sms", where(match, key, selection), args(key, selectionArgs));
        notifyChange();
        return count;
    }

    @Override
    public String getType(Uri uri) {
        // The platform's provider answers with SMS MIME types; this stub returns null for every
        // URI.
        return null;
    }

    /** The value the URI itself selects by: a folder's type or a row's id; null for the whole table. */
    private static String key(Uri uri, int match) {
        if (match == BY_ID || match == CANONICAL_ADDRESS) {
            return uri.getLastPathSegment();
        }
        if (match > ALL && match < FOLDERS.length) {
            return String.valueOf(match);
        }
        return null;
    }

    private static String condition(int match) {
        return match == BY_ID || match == CANONICAL_ADDRESS ? "_id=?" : "type=?";
    }

    private static String where(int match, String key, String selection) {
        if (key == null) {
            return selection;
        }
        return TextUtils.isEmpty(selection) ? condition(match) : condition(match) + " AND (" + selection + ")";
    }

    /** The URI's own value binds first, as its condition comes first in the WHERE clause. */
    private static String[] args(String key, String[] selectionArgs) {
        return key == null ? selectionArgs : ContactsProvider.prepend(selectionArgs, key);
    }

    /** The thread of an address: found like a phone number, or made with a new canonical address. */
    private long threadId(String address) {
        Cursor cursor = PhoneNumberUtils.isWellFormedSmsAddress(address)
                ? db.rawQuery("SELECT _id FROM canonical_addresses WHERE PHONE_NUMBERS_EQUAL(address, ?)", new String[]{address})
                : db.rawQuery("SELECT _id FROM canonical_addresses WHERE address = ?", new String[]{address});
        try {
            if (cursor.moveToFirst()) {
                return cursor.getLong(0);
            }
        } finally {
            cursor.close();
        }
        ContentValues values = new ContentValues();
        values.put("address", address);
        // A thread's id here is its canonical address row's id, and the conversation view reads it
        // back that way; the platform keeps threads in a table of their own.
        return db.insert("canonical_addresses", null, values);
    }

    private void notifyChange() {
        getContext().getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        getContext().getContentResolver().notifyChange(Uri.parse("content://mms-sms"), null);
    }
}
