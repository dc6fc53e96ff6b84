/*
 * Stand-in for the platform's contacts provider (authority "com.android.contacts"), which
 * Robolectric does not have. One in-memory SQLite table of phone rows, seeded through the
 * ContentResolver by inserting into data/phones; it answers phone_lookup/<number>, data/phones and
 * data/phones/filter/<text>.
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
import android.provider.ContactsContract;

public class ContactsProvider extends ContentProvider {
    private static final int PHONES = 1, PHONES_FILTER = 2, PHONE_LOOKUP = 3;
    private static final UriMatcher MATCHER = new UriMatcher(UriMatcher.NO_MATCH);

    static {
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones", PHONES);
        MATCHER.addURI(ContactsContract.AUTHORITY, "data/phones/filter/*", PHONES_FILTER);
        MATCHER.addURI(ContactsContract.AUTHORITY, "phone_lookup/*", PHONE_LOOKUP);
    }

    private SQLiteDatabase db;

    @Override
    public boolean onCreate() {
        db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY AUTOINCREMENT, display_name TEXT, data1 TEXT,"
                + " data2 INTEGER DEFAULT 2, photo_uri TEXT, photo_thumb_uri TEXT, has_phone_number INTEGER DEFAULT 1,"
                + " times_contacted INTEGER DEFAULT 0)");
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteQueryBuilder builder = new SQLiteQueryBuilder();
        builder.setTables("phones");
        String key = uri.getLastPathSegment();
        switch (MATCHER.match(uri)) {
            case PHONES:
                break;
            case PHONE_LOOKUP:
                builder.appendWhere("PHONE_NUMBERS_EQUAL(data1, ?)");
                selectionArgs = prepend(selectionArgs, key);
                break;
            case PHONES_FILTER:
                // A name matches by the start of any of its words, a number by any run of its digits.
                builder.appendWhere("(display_name LIKE ? || '%' OR display_name LIKE '% ' || ? || '%'"
                        + " OR (? != '' AND REPLACE(REPLACE(REPLACE(data1, ' ', ''), '-', ''), '+', '') LIKE '%' || ? || '%'))");
                String digits = key.replaceAll("[^0-9]", "");
                selectionArgs = prepend(selectionArgs, key, key, digits, digits);
                break;
            default:
                return null;
        }
        Cursor cursor = builder.query(db, projection, selection, selectionArgs, null, null, sortOrder);
        cursor.setNotificationUri(getContext().getContentResolver(), ContactsContract.AUTHORITY_URI);
        return cursor;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        // Every insert lands in the phone table whatever the URI, unlike the platform provider,
        // which routes raw contacts, data rows and others by URI.
        long id = db.insert("phones", null, values);
        getContext().getContentResolver().notifyChange(ContactsContract.AUTHORITY_URI, null);
        return ContentUris.withAppendedId(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, id);
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        // Changes no row and reports 0, while the platform provider updates the matching rows.
        return 0;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        // Deletes nothing and reports 0, while the platform provider deletes the matching rows.
        return 0;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    static String[] prepend(String[] rest, String... first) {
        String[] args = new String[first.length + (rest == null ? 0 : rest.length)];
        System.arraycopy(first, 0, args, 0, first.length);
        if (rest != null) {
            System.arraycopy(rest, 0, args, first.length, rest.length);
        }
        return args;
    }
}
