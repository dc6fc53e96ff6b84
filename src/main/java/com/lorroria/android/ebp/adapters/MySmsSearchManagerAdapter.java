/*
 * Renders message search results, where each cursor row supplies "address", "body", "read" and
 * "date". The search text is highlighted wherever it appears in the contact name, the number, the
 * anonymous label and the message body. The constructor builds a case-insensitive literal regex
 * and two HTML templates that wrap the matched text. The Nougat-and-later template uses a
 * background-colour span; the older one uses a bold font colour. getView picks a template by API
 * level and feeds the marked-up string to Html.fromHtml. Contact lookup, number formatting and
 * avatar choice follow the same fallbacks throughout: name, then number, then anonymous.
 */
package com.lorroria.android.ebp.adapters;

import android.annotation.SuppressLint;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.telephony.PhoneNumberUtils;
import android.text.Html;
import android.text.TextUtils;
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
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MySmsSearchManagerAdapter extends BaseAdapter {

    /**
     * Positioned by getView for each row and never closed in this class.
     */
    private Cursor cursor;
    private Context mContext;
    private LayoutInflater inflater;
    /**
     * find is the regex matched against the displayed text. The two replacement templates hold
     * "$0" where the matched text goes, one template per API range.
     */
    private String find, replaceNPlus, replaceBelowN;

    public MySmsSearchManagerAdapter(Context context, Cursor cursor, String searchText) {
        mContext = context;
        this.cursor = cursor;
        // search text is matched literally, case-insensitive
        find = "(?i)" + Pattern.quote(String.valueOf(searchText));
        // $0 in the replacement is the matched text, so a match is shown in its own case:
        // searching "ann" in "Anna" displays "Ann".
        replaceNPlus = Matcher.quoteReplacement("<span style='background-color: " + mContext.getResources().getColor(R.color.query_text_highlight) + "'>") + "$0" + Matcher.quoteReplacement("</span>");
        // Older-API template, which wraps the match in a bold font tag coloured from round_1.
        replaceBelowN = Matcher.quoteReplacement("<font color='" + mContext.getResources().getColor(R.color.round_1) + "'><b>") + "$0" + Matcher.quoteReplacement("</b></font>");
        inflater = (LayoutInflater) mContext.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

    @Override
    public int getCount() {
        // The number of results is the cursor's row count.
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
        // Must precede every column read below, since they all read the row the cursor currently
        // points at.
        cursor.moveToPosition(position);

        Holder holder = null;
        // A null view is inflated and its views cached in a Holder tag; a recycled view reuses
        // that Holder, so widgets keep their prior values unless set again here.
        if (view == null) {
            view = inflater.inflate(R.layout.my_sms_search_manager_row, parent, false);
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


        String phoneNumber = null;
        try {
            // The address comes straight from the result row; it stays null if the column can't be
            // read.
            phoneNumber = cursor.getString(cursor.getColumnIndexOrThrow("address"));
        } catch (Exception e) {
            //ignore
        }

        String[] nameAndPhotoUri = {null, null};
        try {
            // Returns empty strings on no match; the null default holds only if the call throws.
            nameAndPhotoUri = getDisplayNameAndPhotoUri(phoneNumber);
        } catch (Exception e) {
            //ignore
        }

        if (nameAndPhotoUri[0] != null && !nameAndPhotoUri[0].isEmpty()) {
            // Nougat and later parse with FROM_HTML_MODE_LEGACY and the span template; older
            // versions use the one-argument fromHtml and the font template. replaceAll puts each
            // match's own text where "$0" stands.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                holder.phoneNumber.setText(Html.fromHtml(nameAndPhotoUri[0].replaceAll(find, replaceNPlus), Html.FROM_HTML_MODE_LEGACY));
            } else {
                holder.phoneNumber.setText(Html.fromHtml(nameAndPhotoUri[0].replaceAll(find, replaceBelowN)));
            }
        } else {
            if (phoneNumber != null && !phoneNumber.isEmpty()) {
                //if phoneNumber found
                String numToShow = phoneNumber;
                try {
                    // As for names, formatting needs an all-dialable number and Lollipop or later,
                    // and falls back to the raw address.
                    if (numberIsDialable(phoneNumber)) {
                        //if phoneNumber is in proper format
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            String countryCodeValue = Locale.getDefault().getCountry();
                            numToShow = PhoneNumberUtils.formatNumber(phoneNumber, countryCodeValue);
                            if (numToShow == null || numToShow.isEmpty()) {
                                numToShow = phoneNumber;
                            }
                        }
                    }
                } catch (Exception e) {
                    numToShow = phoneNumber;
                }
                // Highlighting runs on the formatted number, so inserted separators can block a
                // match. A search for "5551234" finds nothing in "(555) 123-4567".
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    holder.phoneNumber.setText(Html.fromHtml(highlight(numToShow, replaceNPlus), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.phoneNumber.setText(Html.fromHtml(highlight(numToShow, replaceBelowN)));
                }
            } else {
                //anonymous
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                    // The anonymous label goes through the same regex, so a search for part of
                    // that label highlights it.
                    holder.phoneNumber.setText(Html.fromHtml(mContext.getResources().getString(R.string.anonymous).replaceAll(find, replaceNPlus), Html.FROM_HTML_MODE_LEGACY));
                } else {
                    holder.phoneNumber.setText(Html.fromHtml(mContext.getResources().getString(R.string.anonymous).replaceAll(find, replaceBelowN)));
                }
            }
        }

        // Check if the sms is read or not and set the typeface to BOLD if not read
        try {
            // Unread (0) rows get bold typefaces; both states allow three lines of text.
            int read = cursor.getInt(cursor.getColumnIndexOrThrow("read"));
            if (read == 0) {
                holder.phoneNumber.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textMessage.setTypeface(Typeface.DEFAULT_BOLD);
                holder.textMessage.setMaxLines(3);
            } else {
                holder.phoneNumber.setTypeface(Typeface.DEFAULT);
                holder.textMessage.setTypeface(Typeface.DEFAULT);
                holder.textMessage.setMaxLines(3);
            }
        } catch (Exception e) {
        }

        // Sms Description
        try {
            // The full message body is shown, highlighted the same way as the number.
            String smsText = cursor.getString(cursor.getColumnIndexOrThrow("body"));

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                smsText = highlight(smsText, replaceNPlus);
                holder.textMessage.setText(Html.fromHtml(smsText, Html.FROM_HTML_MODE_LEGACY));
            } else {
                smsText = highlight(smsText, replaceBelowN);
                holder.textMessage.setText(Html.fromHtml(smsText));
            }
        } catch (Exception e) {
            // Clearing the text on failure stops a recycled row from keeping the previous message.
            holder.textMessage.setText(null);
        }


        // Sms Time and Date
        try {
            long smsDate = cursor.getLong(cursor.getColumnIndexOrThrow("date"));
            // The pattern gives day, short month name and 12-hour time with an AM/PM marker,
            // formatting the long as epoch milliseconds.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd MMM, hh:mm a");
            holder.smsDate.setText(dateFormat.format(smsDate));
        } catch (Exception e) {
        }


        // Avatar selection needs a non-empty address; otherwise the generic person avatar is used.
        if (phoneNumber != null && !phoneNumber.isEmpty()) {
            try {
                holder.contactAvatar.setVisibility(View.VISIBLE);
                holder.textAvatar.setVisibility(View.GONE);
                // Any exception while loading or wrapping the contact photo falls back to the text
                // avatar in the catch.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(nameAndPhotoUri[1]));
                ImageCircular imageCircular = new ImageCircular(bitmap, new ImageUtil().dpToPx(mContext, 40));
                holder.contactAvatar.setImageDrawable(imageCircular);
            } catch (Exception e) {
                // no contact photo: fall back to a text avatar
                holder.contactAvatar.setVisibility(View.GONE);
                holder.textAvatar.setVisibility(View.VISIBLE);

                // The last character picks the colour drawable: an address ending in "2" uses
                // "round_2", and one ending in "k" uses "round_4".
                int colorCode = avatarBackgroundLogic(String.valueOf(phoneNumber.charAt(phoneNumber.length() - 1)));
                int colorResourceId = mContext.getResources().getIdentifier("round_" + colorCode, "drawable", mContext.getPackageName());
                holder.textAvatar.setBackgroundResource(colorResourceId);

                if (nameAndPhotoUri[0] != null && !nameAndPhotoUri[0].isEmpty()) {
                    holder.textAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.textAvatar.setPadding(0, 0, 0, 0);
                    holder.textAvatar.setText(nameAndPhotoUri[0].substring(0, 1).toUpperCase());
                } else {
                    try {
                        // A digit at the end shows the person icon with 8dp padding. Otherwise
                        // parseInt throws and the first character is shown in upper case.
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
                // The fixed "round_3" background is used for rows with no address.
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
     * The text as HTML with its own markup escaped, so it shows as sent, and each match of the
     * search text wrapped by the replacement's highlight.
     */
    private String highlight(String text, String replacement) {
        // Pattern compiled from find on each call. Text between matches is HTML-escaped, and each
        // match is escaped and placed where "$0" stands in the template. For "Ann & Bob" searched
        // with "ann", the result is the template around "Ann", followed by " &amp; Bob".
        Matcher match = Pattern.compile(find).matcher(text);
        StringBuilder html = new StringBuilder();
        int end = 0;
        while (match.find()) {
            // Escapes the stretch from the end of the previous match to the start of this one.
            html.append(TextUtils.htmlEncode(text.substring(end, match.start())))
                    .append(replacement.replace("$0", TextUtils.htmlEncode(match.group())));
            end = match.end();
        }
        // Appends the escaped remainder after the last match; with no match the whole text is
        // simply escaped.
        return html.append(TextUtils.htmlEncode(text.substring(end))).toString();
    }

    /**
     * Caches the row's five views so recycled rows skip findViewById.
     */
    class Holder {
        TextView phoneNumber;
        TextView textMessage;
        ImageView contactAvatar;
        TextView textAvatar;
        TextView smsDate;
    }

    /**
     * PhoneLookup on the URI-encoded address returns {name, photoUri} from the first match, or two
     * empty strings on no match or error. The cursor is closed in finally.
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
     * Strips the listed separators, including upper-case "N" only: "+1 (555) 123-4567" becomes
     * "+15551234567".
     */
    private String normalizePhoneNumberSpaceOut(String toNormalize) {
        String phone=toNormalize;
        phone = phone.replace("(","");
        phone = phone.replace("/","");
        phone = phone.replace(")","");
        phone = phone.replace("N","");
        phone = phone.replace(",","");
        phone = phone.replace(".","");
        phone = phone.replace("*","");
        phone = phone.replace(";","");
        phone = phone.replace("#","");
        phone = phone.replace("-","");
        phone = phone.replace(" ","");
        return phone;
    }


    /**
     * True only when each stripped character passes PhoneNumberUtils.isDialable; an empty result
     * is true, and the loop exits at the first failure.
     */
    private boolean numberIsDialable(String number){
        boolean dialable = true;
        String normalizedNumber = normalizePhoneNumberSpaceOut(number);
        int l = normalizedNumber.length();
        for (int i = 0; i < l; i += 1) {
            dialable = dialable && PhoneNumberUtils.isDialable(normalizedNumber.charAt(i));
            if (!dialable) {
                break;
            }
        }
        return dialable;
    }
}
