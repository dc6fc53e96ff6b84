/*
 * Binds a cursor of contact phone rows to a list, one list row per cursor row. getView moves the
 * shared cursor to the row and reuses or inflates the row layout through a Holder kept in the
 * view's tag. It then fills in the display name, the number and a phone-type label from
 * getNumberType. The avatar shows the contact's thumbnail when it loads. Otherwise it shows a text
 * avatar whose round background is picked by avatarBackgroundLogic from the number's last
 * character, and whose content is the name's initial, a person icon or the number's first
 * character.
 */
package com.lorroria.android.ebp.adapters;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorroria.android.ebp.R;
import com.lorroria.android.ebp.helpers.ImageCircular;
import com.lorroria.android.ebp.helpers.ImageUtil;

public class NewConversationAdapter extends BaseAdapter {
    /**
     * Every row is read straight from this cursor at draw time; the adapter never closes it, so
     * whoever passed it in keeps ownership and must keep it open while the list is shown.
     */
    private Cursor cursor;
    private LayoutInflater inflater;
    /**
     * Used for the content resolver when loading thumbnails, for resource lookups by name and for
     * dp-to-pixel conversion.
     */
    private Context mContext;

	public NewConversationAdapter(Context context, Cursor cursor) {
        super();
        mContext = context;
        this.cursor = cursor;
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    }

	@Override
	public int getCount() {
        // One list row per cursor row, read from the cursor each time the list asks.
        return this.cursor.getCount();
    }

	@Override
	public Object getItem(int position) {
	    // No row object is exposed, so a caller that needs a row's data must read the cursor at
	    // the same position itself.
	    return null;
    }

	@Override
	public long getItemId(int position) {
        // The id is the list position, not a contacts database id, so it follows the cursor's
        // order.
        return position;
    }

	@Override
	public View getView(int position, View view, ViewGroup parent) {
        // All rows share one cursor, so it must be moved to this row before any column is read;
        // without this every row would show whichever row the cursor last sat on.
        cursor.moveToPosition(position);
        Holder holder;
        // A row layout is inflated only when the list has no view to recycle; the child lookups
        // are cached in the tag so recycled views skip findViewById.
        if (view == null) {
            view = inflater.inflate(R.layout.new_conversation_row, parent, false);
            holder = new Holder();
            holder.newConversationContactName = view.findViewById(R.id.newConversationContactName);
            holder.newConversationContactNumber = view.findViewById(R.id.newConversationContactNumber);
            holder.newConversationContactType = view.findViewById(R.id.newConversationContactType);
            holder.newConversationTextAvatar = view.findViewById(R.id.newConversationTextAvatar);
            holder.newConversationContactAvatar = view.findViewById(R.id.newConversationContactAvatar);
            view.setTag(holder);
        } else {
            holder = (Holder) view.getTag();
        }

//		Inflates all item views from cursor
        String thisContactNumber = "";
        // Both strings start empty so that the avatar fallback below still has a value to test
        // when a column read fails.
        String thisContactName = "";
        // Each field sits in its own try, so a missing column in one does not stop the others from
        // being filled.
        try {
            thisContactName = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.DISPLAY_NAME));
            holder.newConversationContactName.setText(thisContactName);
        } catch (Exception e) {
            //            pass
        }
        try {
            thisContactNumber = cursor.getString(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.NUMBER));
            holder.newConversationContactNumber.setText(thisContactNumber);
        } catch (Exception e) {
            //            pass
        }
        try {
            // The raw TYPE integer is turned into a label by getNumberType; for example,
            // TYPE_MOBILE becomes Mobile.
            int numberType = cursor.getInt(cursor.getColumnIndexOrThrow(CommonDataKinds.Phone.TYPE));
            String typeName = getNumberType(numberType);
            holder.newConversationContactType.setText(typeName);
        } catch (Exception e) {
//            pass
        }
//		Inflates contact thumbnail
        try {
            // The photo view is shown first and swapped for the text avatar in the catch, so any
            // exception while loading the thumbnail (missing column, no photo URI or an unreadable
            // image) falls through to the text avatar.
            holder.newConversationContactAvatar.setVisibility(View.VISIBLE);
            holder.newConversationTextAvatar.setVisibility(View.GONE);
            Bitmap thumbnail = MediaStore.Images.Media.
                    getBitmap(mContext.getContentResolver(),
                            Uri.parse(cursor.getString(cursor.
                                    getColumnIndexOrThrow(CommonDataKinds.Phone.PHOTO_THUMBNAIL_URI))));
            // The bitmap is wrapped in ImageCircular with a 40 dp size converted to pixels for
            // this screen's density.
            holder.newConversationContactAvatar.setImageDrawable
                    (new ImageCircular(thumbnail, new ImageUtil().dpToPx
                            (mContext, 40)));
        } catch (Exception e) {
            holder.newConversationContactAvatar.setVisibility(View.GONE);
            holder.newConversationTextAvatar.setVisibility(View.VISIBLE);
//			Inflates Text Contact Avatar
            // A null or empty number has no last character and takes the default colour.
            String lastChar = (thisContactNumber == null || thisContactNumber.isEmpty()) ? ""
                    : String.valueOf(thisContactNumber.charAt(thisContactNumber.length() - 1));
            // Example: the number 5551234 ends in 4, so avatarBackgroundLogic gives 4 and the
            // drawable named round_4 is used; an ending such as + or ) gives the default 5.
            int colorCode = avatarBackgroundLogic(lastChar);
            // The drawable is resolved by name at run time, so a round_N resource must exist for
            // each code 0 to 9 that avatarBackgroundLogic can return; getIdentifier returns 0 when
            // no such resource is found.
            int id = mContext.getResources().getIdentifier("round_" + colorCode,
                    "drawable",
                    mContext.getPackageName());
            holder.newConversationTextAvatar.setBackgroundResource(id); //set background on text avatar
            // With a name, the avatar shows its first letter upper-cased and clears any person
            // icon and padding left by an earlier use of this recycled view.
            if (thisContactName != null && !thisContactName.isEmpty()) {
                holder.newConversationTextAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.newConversationTextAvatar.setPadding(0, 0, 0, 0);
                thisContactName = thisContactName.substring(0, 1).toUpperCase();
                holder.newConversationTextAvatar.setText(thisContactName);
            } else {
                try {
                    // The parse is only a test. If the number's last character is a digit, the
                    // avatar shows the person icon with 8 dp left padding and no text. Otherwise
                    // the parse throws into the catch, which shows the number's first character
                    // upper-cased; for example, 12345 gets the icon, while ab ends in b and shows
                    // A.
                    Integer.parseInt(String.valueOf(thisContactNumber.charAt(thisContactNumber.length() - 1)));
                    holder.newConversationTextAvatar.setCompoundDrawablesWithIntrinsicBounds(
                            R.drawable.ic_person_white_24dp, 0, 0, 0);
                    holder.newConversationTextAvatar.setPadding(new ImageUtil().dpToPx
                            (mContext, 8), 0, 0, 0);
                    holder.newConversationTextAvatar.setText(null);
                } catch (Exception ex) {
                    holder.newConversationTextAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                    holder.newConversationTextAvatar.setPadding(0, 0, 0, 0);
                    String firstLetter = String.valueOf(thisContactNumber.charAt(0)).toUpperCase();
                    holder.newConversationTextAvatar.setText(firstLetter);
                }
            }
        }
        return view;
    }

	/**
	 * Maps one character, case-insensitively, to a colour code 0 to 9. Digits map to themselves,
	 * and letters go in groups: a–c 0, d–f 1, g–i 2, j–l 4, m–o 5, p–r 6, s–u 7, v–x 8, y–z 9, so
	 * no letter yields 3. Anything else, including an empty string, gives 5; for example, K gives
	 * 4.
	 */
	private int avatarBackgroundLogic(String arg) {
        int backgroundCode;
        if (arg.equalsIgnoreCase("0")) {
            backgroundCode = 0;
        } else if (arg.equalsIgnoreCase("1")) {
            backgroundCode = 1;
        } else if (arg.equalsIgnoreCase("2")) {
            backgroundCode = 2;
        } else if (arg.equalsIgnoreCase("3")) {
            backgroundCode = 3;
        } else if (arg.equalsIgnoreCase("4")) {
            backgroundCode = 4;
        } else if (arg.equalsIgnoreCase("5")) {
            backgroundCode = 5;
        } else if (arg.equalsIgnoreCase("6")) {
            backgroundCode = 6;
        } else if (arg.equalsIgnoreCase("7")) {
            backgroundCode = 7;
        } else if (arg.equalsIgnoreCase("8")) {
            backgroundCode = 8;
        } else if (arg.equalsIgnoreCase("9")) {
            backgroundCode = 9;
        } else if (arg.equalsIgnoreCase("a") ||
                arg.equalsIgnoreCase("b") ||
                arg.equalsIgnoreCase("c")) {
            backgroundCode = 0;
        } else if (arg.equalsIgnoreCase("d") ||
                arg.equalsIgnoreCase("e") ||
                arg.equalsIgnoreCase("f")) {
            backgroundCode = 1;
        } else if (arg.equalsIgnoreCase("g") ||
                arg.equalsIgnoreCase("h") ||
                arg.equalsIgnoreCase("i")) {
            backgroundCode = 2;
        } else if (arg.equalsIgnoreCase("j") ||
                arg.equalsIgnoreCase("k") ||
                arg.equalsIgnoreCase("l")) {
            backgroundCode = 4;
        } else if (arg.equalsIgnoreCase("m") ||
                arg.equalsIgnoreCase("n") ||
                arg.equalsIgnoreCase("o")) {
            backgroundCode = 5;
        } else if (arg.equalsIgnoreCase("p") ||
                arg.equalsIgnoreCase("q") ||
                arg.equalsIgnoreCase("r")) {
            backgroundCode = 6;
        } else if (arg.equalsIgnoreCase("s") ||
                arg.equalsIgnoreCase("t") ||
                arg.equalsIgnoreCase("u")) {
            backgroundCode = 7;
        } else if (arg.equalsIgnoreCase("v") ||
                arg.equalsIgnoreCase("w") ||
                arg.equalsIgnoreCase("x")) {
            backgroundCode = 8;
        } else if (arg.equalsIgnoreCase("y") ||
                arg.equalsIgnoreCase("z")) {
            backgroundCode = 9;
        } else {
            backgroundCode = 5;
        }
        return backgroundCode;
    }

	/**
	 * Turns a ContactsContract Phone TYPE constant into a fixed English label; TYPE_OTHER and any
	 * value not listed both give Other.
	 */
	private String getNumberType(int phn_type) {
        String phoneType;

        switch (phn_type) {
            case CommonDataKinds.Phone.TYPE_HOME:
                phoneType = "Home";
                break;
            case CommonDataKinds.Phone.TYPE_WORK:
                phoneType = "Work";
                break;
            case CommonDataKinds.Phone.TYPE_MOBILE:
                phoneType = "Mobile";
                break;
            case CommonDataKinds.Phone.TYPE_FAX_WORK:
                phoneType = "Fax work";
                break;
            case CommonDataKinds.Phone.TYPE_FAX_HOME:
                phoneType = "Fax home";
                break;
            case CommonDataKinds.Phone.TYPE_PAGER:
                phoneType = "Pager";
                break;
            case CommonDataKinds.Phone.TYPE_CUSTOM:
                phoneType = "Custom";
                break;
            case CommonDataKinds.Phone.TYPE_OTHER_FAX:
                phoneType = "Other fax";
                break;
            case CommonDataKinds.Phone.TYPE_CALLBACK:
                phoneType = "Callback";
                break;
            case CommonDataKinds.Phone.TYPE_RADIO:
                phoneType = "Radio";
                break;
            case CommonDataKinds.Phone.TYPE_TELEX:
                phoneType = "Telex";
                break;
            case CommonDataKinds.Phone.TYPE_TTY_TDD:
                phoneType = "TTY TDD";
                break;
            case CommonDataKinds.Phone.TYPE_WORK_MOBILE:
                phoneType = "Work mobile";
                break;
            case CommonDataKinds.Phone.TYPE_WORK_PAGER:
                phoneType = "Work pager";
                break;
            case CommonDataKinds.Phone.TYPE_ASSISTANT:
                phoneType = "Assistant";
                break;
            case CommonDataKinds.Phone.TYPE_MMS:
                phoneType = "MMS";
                break;
            case CommonDataKinds.Phone.TYPE_COMPANY_MAIN:
                phoneType = "Company main";
                break;
            case CommonDataKinds.Phone.TYPE_CAR:
                phoneType = "Car";
                break;
            case CommonDataKinds.Phone.TYPE_MAIN:
                phoneType = "Main";
                break;
            case CommonDataKinds.Phone.TYPE_ISDN:
                phoneType = "Isdn";
                break;
            case CommonDataKinds.Phone.TYPE_OTHER:
                phoneType = "Other";
                break;
            default:
                phoneType = "Other";
                break;
        }

        return phoneType;
    }

	/**
	 * Child views of one row, created once per inflated row in getView and fetched back from the
	 * view's tag on reuse.
	 */
	class Holder {
        ImageView newConversationContactAvatar;
        TextView newConversationContactName;
        TextView newConversationContactNumber;
        TextView newConversationContactType;
        TextView newConversationTextAvatar;
    }
}
