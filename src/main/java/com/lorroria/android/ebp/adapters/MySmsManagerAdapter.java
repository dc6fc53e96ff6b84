/*
 * Renders one list row per conversation from a cursor. The row's recipient id is resolved to an
 * address through the canonical-address provider, and that address is looked up in the contacts
 * PhoneLookup table for a name and photo. The row then shows the name, the formatted number or an
 * anonymous label, along with the snippet, the date, a read-state style and an avatar. getView
 * moves the shared cursor to the requested position before any column is read. Each read and
 * lookup has its own try block, so a failure leaves that widget on a fallback or unchanged rather
 * than aborting the row.
 */
package com.lorroria.android.ebp.adapters;

import android.annotation.SuppressLint;
import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.android.ebp.R;
import com.lorroria.android.ebp.helpers.ImageCircular;
import com.lorroria.android.ebp.helpers.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Locale;

public class MySmsManagerAdapter extends BaseAdapter {
    /**
     * Read by every getView call and never closed in this class, so it must stay open while the
     * list displays rows.
     */
    private Cursor cursor;
    private Context mContext;
    private LayoutInflater inflater;

    public MySmsManagerAdapter(Context context, Cursor cursor) {

        mContext = context;

        this.cursor = cursor;

        // Fetched once and reused for every row inflated in getView.
        inflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);

    }

    @Override
    public int getCount() {
        // The list length is exactly the cursor's row count.
        return this.cursor.getCount();
    }

    @Override
    public Object getItem(int i) {
        return null;
    }

    @Override
    public long getItemId(int i) {
        // The position doubles as the row id.
        return i;
    }

    @SuppressLint("InlinedApi")
    @Override
    public View getView(int position, View view, ViewGroup parent) {
        // Must run before any column read below, since every getLong, getInt and getString reads
        // whichever row the cursor currently points at.
        cursor.moveToPosition(position);

        Holder holder = null;
        // A null view means a fresh row: it is inflated and its five child views are cached in a
        // Holder stored as the tag. A recycled view reuses its Holder, so each widget keeps what
        // the previous row set unless this call sets it again.
        if (view == null) {
            view = inflater.inflate(R.layout.my_sms_manager_row, parent, false);
            holder = new Holder();
            holder.phoneNumber = view.findViewById(R.id.smsContactNumber);
            holder.textMessage = view.findViewById(R.id.smsMessage);
            holder.contactAvatar = view.findViewById(R.id.contactAvatar);
            holder.textAvatar = view.findViewById(R.id.textAvatar);
            holder.smsDate = view.findViewById(R.id.smsDate);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }


        // Stays 0 if the column is absent or unreadable, and 0 is then passed on as the lookup id.
        long recipientId = 0L;
        try {
            recipientId = cursor.getLong(cursor.getColumnIndexOrThrow("recipient_ids"));
        } catch (Exception e) {
        }

        // getPhoneNumber returns an empty string when nothing is found, which later selects the
        // anonymous label and the default avatar.
        String phoneNumber = null;
        try {
            phoneNumber = getPhoneNumber(recipientId);
        } catch (Exception e) {
        }

        // This two-slot default, null name and null photo, survives only if the lookup throws; on
        // no match the lookup itself returns empty strings.
        String[] nameAndPhotoUri = {null, null};
        try {
            nameAndPhotoUri = getDisplayNameAndPhotoUri(phoneNumber);
        } catch (Exception e) {
        }

        // The display order is contact name first, then the number, then the anonymous string
        // resource.
        if (nameAndPhotoUri[0] != null && !nameAndPhotoUri[0].isEmpty()) {
            //if contact name found
            holder.phoneNumber.setText(nameAndPhotoUri[0]);
        } else {
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                //if phoneNumber found
                String numToShow = phoneNumber;

                try {
                    // Formatting is attempted only when every character left after stripping
                    // separators is dialable, and only on Lollipop or later. Otherwise the raw
                    // address is shown.
                    if (numberIsDialable(phoneNumber)) {
                        //if phoneNumber is in proper format
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String countryCodeValue = Locale.getDefault().getCountry();
                            // The default locale's country code, such as "US", guides the
                            // grouping; a null or empty result falls back to the raw number.
                            numToShow = PhoneNumberUtils.formatNumber(phoneNumber, countryCodeValue);
                            if (numToShow == null || numToShow.isEmpty()) {
                                numToShow = phoneNumber;
                            }
                        }
                    }
                } catch (Exception e) {
                    numToShow = phoneNumber;
                }

                holder.phoneNumber.setText(numToShow);
            } else {
                //anonymous
                holder.phoneNumber.setText(mContext.getResources().getString(R.string.anonymous));
            }
        }

        // Check if the sms is read or not and set the typeface to BOLD if not read
        try {
            // Zero marks an unread message, which gets bold name and text and up to three lines. A
            // read message is plain and limited to one line.
            int read = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
            if (read == 0) {
                holder.phoneNumber.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textMessage.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textMessage.setMaxLines(3);
            } else {
                holder.phoneNumber.setTypeface(Typeface.DEFAULT);
                holder.textMessage.setTypeface(Typeface.DEFAULT);
                holder.textMessage.setMaxLines(1);
            }
        } catch (Exception e) {
        }

        // Sms Description
        try {
            String smsText = cursor.getString(cursor.getColumnIndexOrThrow("snippet"));
            holder.textMessage.setText(smsText);
        } catch (Exception e) {
        }


        // Sms Time and Date
        try {
            long smsDate = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            // Pattern output is a two-digit day, short month name, and 12-hour time with an AM/PM
            // marker. DateFormat.format treats the Long as milliseconds since the epoch.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, hh:mm a");
            holder.smsDate.setText(dateFormat.format(smsDate));
        } catch (Exception e) {
        }


        // The photo and letter avatars apply only when an address exists; otherwise the generic
        // avatar in the else branch is used.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            try {
                holder.contactAvatar.setVisibility(View.VISIBLE);
                holder.textAvatar.setVisibility(View.GONE);
                // Any exception while parsing the photo URI, loading the bitmap or wrapping it
                // sends control to the catch, which swaps in the text avatar.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(nameAndPhotoUri[1]));
                // The circular drawable is sized at 40dp converted to pixels.
                ImageCircular imageCircular = new ImageCircular(bitmap, new ImageUtil().dpToPx(mContext, 40));
                holder.contactAvatar.setImageDrawable(imageCircular);
            } catch (Exception e) {
                // no contact photo: fall back to a text avatar
                holder.contactAvatar.setVisibility(View.GONE);
                holder.textAvatar.setVisibility(View.VISIBLE);

                // The background colour is picked from the address's last character. For example,
                // "…47" gives index 7 and the drawable name "round_7".
                int colorCode = avatarBackgroundLogic(String.valueOf(phoneNumber.charAt(phoneNumber.length() - 1)));
                int colorResourceId = mContext.getResources().getIdentifier("round_" + colorCode, "drawable", mContext.getPackageName());
                holder.textAvatar.setBackgroundResource(colorResourceId);

                // A known contact name shows its first letter in upper case with no icon and no
                // padding.
                if (nameAndPhotoUri[0] != null && !nameAndPhotoUri[0].isEmpty()) {
                    holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.textAvatar.setPadding(0, 0, 0, 0);
                    holder.textAvatar.setText(nameAndPhotoUri[0].substring(0, 1).toUpperCase());
                } else {
                    try {
                        // parseInt serves only as a digit test on the last character. A digit
                        // shows the person icon with 8dp left padding and no text. Anything else
                        // throws, so an address "Bank" shows "B".
                        Integer.parseInt(String.valueOf(phoneNumber.charAt(phoneNumber.length() - 1)));
                        holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp, 0, 0, 0);
                        holder.textAvatar.setPadding(new ImageUtil().dpToPx(mContext, 8), 0, 0, 0);
                        holder.textAvatar.setText(null);
                    } catch (Exception ex) {
                        // last character is not a digit: show the first character
                        holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                        holder.textAvatar.setPadding(0, 0, 0, 0);
                        holder.textAvatar.setText(String.valueOf(phoneNumber.charAt(0)).toUpperCase());
                    }
                }
            }
        } else {
            try {
                holder.contactAvatar.setVisibility(View.GONE);
                holder.textAvatar.setVisibility(View.VISIBLE);
                // Rows without an address always use the "round_3" background plus the person
                // icon.
                int colorResourceId = mContext.getResources().getIdentifier("round_" + 3, "drawable", mContext.getPackageName());
                holder.textAvatar.setBackgroundResource(colorResourceId);
                holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp, 0, 0, 0);
                holder.textAvatar.setPadding(new ImageUtil().dpToPx(mContext, 8), 0, 0, 0);
                holder.textAvatar.setText(null);
            } catch (Exception e) {
            }
        }


        return view;
    }

    /**
     * Caches the row's five child views so recycled rows skip findViewById.
     */
    class Holder {
        TextView phoneNumber;
        TextView textMessage;
        ImageView contactAvatar;
        TextView textAvatar;
        TextView smsDate;
    }

    /**
     * Queries the canonical-address provider with the id appended to its URI and returns the first
     * row's address. It returns an empty string when there is no row or the query throws. The
     * cursor is closed in finally on every path.
     */
    @SuppressLint("InlinedApi")
    private String getPhoneNumber(long recipientId) {
        String returnPhoneNumber = "";
        Cursor canonical = null;
        try {
            canonical = mContext.getContentResolver().query(ContentUris.withAppendedId(Uri.parse("content://mms-sms/canonical-address"), recipientId),
                    new String[]{"address"}, null, null, null);
            if (canonical != null && canonical.moveToFirst()) {
                returnPhoneNumber = canonical.getString(canonical.getColumnIndexOrThrow("address"));
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (canonical != null) {
                canonical.close();
            }
        }
        return returnPhoneNumber;
    }

    /**
     * Looks the number up through PhoneLookup's filter URI, with the number URI-encoded, and
     * returns {name, photoUri} from the first match. It returns two empty strings on no match or
     * error. The photo slot can be null even when a name is found.
     */
    private String[] getDisplayNameAndPhotoUri(String contactNumber) {
        String contactName = "";
        String contactPhotoUri = "";
        Cursor phones = null;
        try {
            phones = mContext.getContentResolver().query(Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(contactNumber)),
                    new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup.PHOTO_URI},
                    null,
                    null,
                    null);
            if (phones != null) {
                if (phones.moveToFirst()) {
                    contactName = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.PhoneLookup.DISPLAY_NAME));
                    contactPhotoUri = phones.getString(phones.getColumnIndexOrThrow(ContactsContract.PhoneLookup.PHOTO_URI));
                }
            }
        } catch (Exception e) {
            //ignore
        } finally {
            if (phones != null) {
                phones.close();
            }
        }
        return new String[]{contactName, contactPhotoUri};
    }

    //0-9
    private int avatarBackgroundLogic(String str) {
        if (str.equalsIgnoreCase("0")) {
            return 0;
        } else if (str.equalsIgnoreCase("1")) {
            return 1;
        } else if (str.equalsIgnoreCase("2")) {
            return 2;
        } else if (str.equalsIgnoreCase("3")) {
            return 3;
        } else if (str.equalsIgnoreCase("4")) {
            return 4;
        } else if (str.equalsIgnoreCase("5")) {
            return 5;
        } else if (str.equalsIgnoreCase("6")) {
            return 6;
        } else if (str.equalsIgnoreCase("7")) {
            return 7;
        } else if (str.equalsIgnoreCase("8")) {
            return 8;
        } else if (str.equalsIgnoreCase("9")) {
            return 9;
        } else if (str.equalsIgnoreCase("a") || str.equalsIgnoreCase("b") || str.equalsIgnoreCase("c")) {
            return 0;
        } else if (str.equalsIgnoreCase("d") || str.equalsIgnoreCase("e") || str.equalsIgnoreCase("f")) {
            return 1;
        } else if (str.equalsIgnoreCase("g") || str.equalsIgnoreCase("h") || str.equalsIgnoreCase("i")) {
            return 2;
        } else if (str.equalsIgnoreCase("j") || str.equalsIgnoreCase("k") || str.equalsIgnoreCase("l")) {
            return 4;
        } else if (str.equalsIgnoreCase("m") || str.equalsIgnoreCase("n") || str.equalsIgnoreCase("o")) {
            return 5;
        } else if (str.equalsIgnoreCase("p") || str.equalsIgnoreCase("q") || str.equalsIgnoreCase("r")) {
            return 6;
        } else if (str.equalsIgnoreCase("s") || str.equalsIgnoreCase("t") || str.equalsIgnoreCase("u")) {
            return 7;
        } else if (str.equalsIgnoreCase("v") || str.equalsIgnoreCase("w") || str.equalsIgnoreCase("x")) {
            return 8;
        } else if (str.equalsIgnoreCase("y") || str.equalsIgnoreCase("z")) {
            return 9;
        } else {
            return 5;
        }
    }

    /**
     * Deletes each listed separator wherever it appears, so "(555) 123-4567" becomes "5551234567".
     * Only an upper-case "N" is removed, and "+" is kept.
     */
    private String normalizePhoneNumberSpaceOut(String toNormalize) {
        String phone = toNormalize;
        phone = phone.replace("(", "");
        phone = phone.replace("/", "");
        phone = phone.replace(")", "");
        phone = phone.replace("N", "");
        phone = phone.replace(",", "");
        phone = phone.replace(".", "");
        phone = phone.replace("*", "");
        phone = phone.replace(";", "");
        phone = phone.replace("#", "");
        phone = phone.replace("-", "");
        phone = phone.replace(" ", "");
        return phone;
    }


    /**
     * Returns true only if every character of the stripped number passes
     * PhoneNumberUtils.isDialable, stopping at the first failure. A number that strips down to
     * nothing returns true.
     */
    private boolean numberIsDialable(String number) {
        boolean dialable = true;
        String normalizedNumber = normalizePhoneNumberSpaceOut(number);
        int l = normalizedNumber.length();
        for (
                int i = 0;
                i < l; i += 1) {
            dialable = dialable && PhoneNumberUtils.isDialable(normalizedNumber.charAt(i));
            if (!dialable) {
                break;
            }
        }
        return dialable;
    }
}
