/*
 * Shows one SMS conversation as chat bubbles, one row per position of a Cursor over the platform
 * SMS table. getView moves the shared cursor to the row and picks a left bubble for inbox messages
 * and a right one otherwise. It fills in the body, time, status icon and type label, and gives
 * inbox rows a contact photo or text avatar from getDisplayNameAndPhotoUri. Failed messages show a
 * resend button tagged with the message _id. DialogResentConfirmation resends that message through
 * ComposeSmsSentAction and deletes the failed row.
 */
package com.lorroria.android.ebp;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.provider.Telephony.Sms;
import android.provider.Telephony.TextBasedSmsColumns;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorroria.android.ebp.helpers.ImageCircular;
import com.lorroria.android.ebp.helpers.ImageUtil;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;

public class ComposeSmsActivityAdapter extends BaseAdapter {

  private Context mContext;
  /**
   * Supplied by the caller and never closed here. getView moves it for every row, so it must stay
   * open while the list is shown.
   */
  private Cursor cursor;
  private LayoutInflater inflater;


  ComposeSmsActivityAdapter(Context context, Cursor _cursor) {
    mContext = context;
    cursor = _cursor;
    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
  }

  @Override
  public int getCount() {
    return cursor.getCount();
  }

  @Override
  public Object getItem(int position) {
    return null;
  }

  @Override
  public long getItemId(int position) {
    // The row id is the list position, not the SMS _id.
    return position;
  }

  @SuppressLint({"InlinedApi", "SetTextI18n", "SimpleDateFormat"})
  @Override
  public View getView(int position, View convertView, ViewGroup p) {

    // The cursor is shared by all rows, so every column read below depends on this move.
    cursor.moveToPosition(position);

    final Holder holder;

    int type = cursor.getInt(cursor.getColumnIndexOrThrow(Sms.TYPE));

    View view;

    // Inbox messages get the left bubble; every other type, such as sent, outbox, draft, queued or
    // failed, gets the right one.
    if (type == Sms.MESSAGE_TYPE_INBOX) {
      view = inflater.inflate(R.layout.compose_sms_activity_row_bubble_left, p, false);
    } else {
      view = inflater.inflate(R.layout.compose_sms_activity_row_bubble_right, p, false);
    }

    holder = new Holder();

    holder.composeTextAvatar = view.findViewById(R.id.composeTextAvatar);
    holder.composeContactAvatar = view.findViewById(R.id.composeContactAvatar);
    holder.composeBubbleMessage = view.findViewById(R.id.composeBubbleMessage);
    holder.composeBubbleTime = view.findViewById(R.id.composeBubbleTime);
    holder.composeBubbleMessageOtherType = view.findViewById(R.id.composeBubbleMessageOtherType);
    holder.smsResentButton = view.findViewById(R.id.smsResentButton);

    view.setTag(holder);

    // TAG SET TO CONFIRMATION DIALOG RESENT BUTTON
    try {
      // The _id is boxed into a Long tag; the click listener casts it back.
      holder.smsResentButton.setTag(cursor.getLong(cursor.getColumnIndexOrThrow(Sms._ID)));
    } catch (Exception e) {
    }

    // ONCLICK LISTENER TO CUSTOMIZED DIALOG RESENT BUTTON
    holder.smsResentButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        // SHOW DIALOG 
        FragmentManager fm = ((FragmentActivity) mContext).getSupportFragmentManager();
        // The id comes from the button's tag at click time because by then the cursor has moved on
        // to other rows.
        DialogResentConfirmation dialogFragmentResendConfirmation = new DialogResentConfirmation((Long) holder.smsResentButton.getTag());
        dialogFragmentResendConfirmation.show(fm, "Resent Confirmation");
      }
    });


    try { // SMS BODY
      holder.composeBubbleMessage.setText(cursor.getString(cursor.getColumnIndexOrThrow(Sms.BODY)));

      // Visibilities are reset first because each type below hides a different part.
      holder.composeBubbleTime.setVisibility(View.VISIBLE);
      holder.composeBubbleMessage.setVisibility(View.VISIBLE);
      holder.composeBubbleMessageOtherType.setVisibility(View.VISIBLE);

      holder.smsResentButton.setVisibility(View.GONE);
      switch (type) {
        case Sms.MESSAGE_TYPE_OUTBOX:
          holder.composeBubbleMessageOtherType.setText(R.string.outbox);
          break;
        case Sms.MESSAGE_TYPE_QUEUED:
          holder.composeBubbleMessageOtherType.setText(R.string.queued);
          break;
        // A draft shows only its label with a down arrow and zeroed margins; the body and time are
        // hidden.
        case Sms.MESSAGE_TYPE_DRAFT:
          holder.composeBubbleMessageOtherType.setText(mContext.getResources().getString(R.string.draft) + " \u2193");
          LinearLayout.LayoutParams params = (LinearLayout.LayoutParams)
              holder.composeBubbleMessageOtherType.getLayoutParams();
          params.setMargins(0, 0, 0, 0);
          holder.composeBubbleMessageOtherType.setLayoutParams(params);
          holder.composeBubbleTime.setVisibility(View.GONE);
          holder.composeBubbleMessage.setVisibility(View.GONE);
          break;
        // Only failed messages show the resend button.
        case Sms.MESSAGE_TYPE_FAILED:
          holder.smsResentButton.setVisibility(View.VISIBLE);
          holder.composeBubbleMessageOtherType.setText(R.string.failed);
          break;
        // Types not listed above, such as inbox and sent, get no label.
        default:
          holder.composeBubbleMessageOtherType.setVisibility(View.GONE);
      }
    } catch (Exception e) {
    }

    try { // SMS TIME DATE
      long date = cursor.getLong(cursor.getColumnIndexOrThrow(Sms.DATE));
      // Weekday, month, day and 12-hour time. Messages older than six months swap the weekday for
      // the year.
      SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, MMM d \u2022 h:mm a");
      // DATE MORE THAN SIX MONTHS AGO
      Calendar mCalendar = Calendar.getInstance();
      // Cutoff is now minus six months; only messages strictly before it get the year format.
      mCalendar.add(Calendar.MONTH, -6);
      if (new Date(date).before(mCalendar.getTime())) {
        dateFormat = new SimpleDateFormat("MMM d, yyyy \u2022 h:mm a");
      }
      holder.composeBubbleTime.setText(dateFormat.format(date));
      
      /* RECEIVE STATUS CHECK */
      if (cursor.getInt(cursor.getColumnIndexOrThrow(Sms.STATUS)) == TextBasedSmsColumns.STATUS_COMPLETE) {
        // Complete messages get a done-all icon and pending ones a forward icon; other statuses
        // add no icon.
        holder.composeBubbleTime.setCompoundDrawablePadding(15);
        holder.composeBubbleTime.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            mContext.getResources().getDrawable(R.drawable.baseline_done_all_black_18),
            null);
      } else if (cursor.getInt(cursor.getColumnIndexOrThrow(Sms.STATUS)) ==
          TextBasedSmsColumns.STATUS_PENDING) {
        holder.composeBubbleTime.setCompoundDrawablePadding(15);
        holder.composeBubbleTime.setCompoundDrawablesWithIntrinsicBounds(
            null,
            null,
            mContext.getResources().getDrawable(R.drawable.baseline_forward_black_18),
            null);
      }

    } catch (Exception e) {
    }


    // Only received messages get an avatar.
    if (type == Sms.MESSAGE_TYPE_INBOX) {
      try {
        String smsAddress = cursor.getString(
            cursor.getColumnIndexOrThrow(Sms.ADDRESS));

        if (smsAddress != null && !smsAddress.isEmpty()) {
          // Returns {name, photo URI}; both are "" when no contact matches.
          String[] nameAndPhotoUri = getDisplayNameAndPhotoUri(smsAddress);

          // FALL BACK TO A TEXT AVATAR WHEN NO CONTACT PHOTO CAN BE LOADED
          try {
            holder.composeContactAvatar.setVisibility(View.VISIBLE);
            holder.composeTextAvatar.setVisibility(View.GONE);

            // Any failure to load, including a missing photo URI, lands in the catch and switches
            // to the text avatar.
            Bitmap contactPhoto = MediaStore.Images.Media.getBitmap(mContext.getContentResolver(), Uri.parse(nameAndPhotoUri[1]));
            holder.composeContactAvatar.setImageDrawable(
                new ImageCircular(contactPhoto, new ImageUtil().dpToPx(mContext, 40)));
          } catch (Exception ee) {
            holder.composeContactAvatar.setVisibility(View.GONE);
            holder.composeTextAvatar.setVisibility(View.VISIBLE);

            holder.composeTextAvatar.setBackgroundResource(R.drawable.round_bubble_left);

            if (nameAndPhotoUri[0] != null && !nameAndPhotoUri[0].isEmpty()) {
              holder.composeTextAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
              holder.composeTextAvatar.setPadding(0, 0, 0, 0);
              // A saved contact shows its first letter in upper case, e.g. a name starting with
              // "j" shows "J".
              holder.composeTextAvatar.setText(nameAndPhotoUri[0].substring(0, 1).toUpperCase());
              // AVATAR NO IMAGE AND INITIAL NAME ACTION START
            } else { // CONTACT IS NOT SAVED 
              // IF LAST CHAR IS A NUMBER
              try {
                String lastChar = String.valueOf(smsAddress.charAt(
                    smsAddress.length() - 1)); // LAST TEXT
                // parseInt succeeds only if the last character is a digit. Then the address is a
                // phone number and gets a person icon with 8 dp left padding. A sender such as
                // "Alerts" throws and shows "A".
                Integer.parseInt(lastChar);
                holder.composeTextAvatar.setCompoundDrawablesWithIntrinsicBounds(R.drawable.ic_person_white_24dp, 0, 0, 0);
                int plus = new ImageUtil().dpToPx(mContext, 8);
                holder.composeTextAvatar.setPadding(plus, 0, 0, 0);
                holder.composeTextAvatar.setText(null);
              } catch (Exception eee) { // IF LAST CHAR IS A LETTER
                holder.composeTextAvatar.setCompoundDrawablesWithIntrinsicBounds(0, 0, 0, 0);
                holder.composeTextAvatar.setPadding(0, 0, 0, 0);
                holder.composeTextAvatar.setText(String.valueOf(smsAddress.charAt(0)).toUpperCase());
              }
              // AVATAR NO IMAGE AND INITIAL NAME ACTION END
            }
          }
        } else {
          // Messages with no address show no avatar at all.
          holder.composeContactAvatar.setVisibility(View.GONE);
          holder.composeTextAvatar.setVisibility(View.GONE);
        }
      } catch (Exception eex) {
      }
    }

    return view;
  }

  /**
   * CUSTOM CLASS
   */
  class Holder {
    TextView composeBubbleMessage;
    TextView composeBubbleMessageOtherType;
    TextView composeBubbleTime;
    ImageView composeContactAvatar;
    TextView composeTextAvatar;
    ImageButton smsResentButton;
  }

  /**
   * Customized Dialog
   */
  @SuppressLint("ValidFragment")
  public static class DialogResentConfirmation extends DialogFragment {

    long messageId;

    /**
     * The platform recreates fragments through this no-argument constructor; messageId then comes
     * from the arguments.
     */
    public DialogResentConfirmation() {
    }

    DialogResentConfirmation(long messageId) {
      this.messageId = messageId;
      // Kept for a recreated dialog.
      Bundle arguments = new Bundle();
      arguments.putLong("_ID", messageId);
      setArguments(arguments);
    }


    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
      // Reading from the arguments also restores the id after recreation, when the field would be
      // 0.
      messageId = getArguments().getLong("_ID");
      // Use the Builder class for convenient dialog construction
      AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
      builder.setTitle(getResources().getString(R.string.failed_to_send))
          .setMessage(getResources().getString(R.string.failed_to_send_message_try_again))
          .setPositiveButton(getResources().getString(R.string.btn_try_again),
              new DialogInterface.OnClickListener() {
                @Override
                @SuppressLint("InlinedApi")
                public void onClick(DialogInterface dialog, int id) {

                  Cursor cursor = null;
                  // Looks up the body and address of this _id among failed messages only; if it is
                  // no longer failed, nothing happens.
                  try {
                    // SENDING FAILED MESSAGE
                    cursor = getActivity().getContentResolver().query(
                        Uri.parse("content://sms/failed"),
                        new String[]{
                            Sms.BODY,
                            Sms.ADDRESS}, "_id=" + messageId,
                        null, null);
                    if (cursor != null && cursor.moveToFirst()) {
                      String smsBody = cursor.getString(cursor.getColumnIndexOrThrow(Sms.BODY));
                      String smsAddress = cursor.getString(cursor.getColumnIndexOrThrow(Sms.ADDRESS));

                      // An empty body sends nothing and keeps the failed row.
                      if (smsBody != null && !smsBody.isEmpty()) {
                        try {
                          // The failed row is deleted only if Sent returns without throwing;
                          // otherwise a toast reports the failure and the row stays.
                          new ComposeSmsSentAction().Sent(getActivity().getApplicationContext(), smsAddress, smsBody, 1);
                          // DELETE FAILED MESSAGE
                          getActivity().getContentResolver().delete(Uri.parse("content://sms/" + messageId), null, null);
                        } catch (Exception err) {
                          Toast.makeText(getActivity().getApplicationContext(), R.string.sending_failed, Toast.LENGTH_SHORT).show();

                        }
                      }
                    }
                  } catch (Exception ee) {
                  } finally {
                    if (cursor != null) {
                      cursor.close();
                    }
                  }
                }
              })
          .setNegativeButton(getResources().getString(R.string.btn_cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
              // Cancel only closes the dialog; the failed message stays.
              DialogResentConfirmation.this.dismiss();
            }
          });
      // Create the AlertDialog object and return it
      return builder.create();
    }
  }


  /**
   * Looks up a contact by number through the PhoneLookup filter URI with the number URI-encoded.
   * Only the first match is used. Both entries stay "" on no match or error. The photo entry may
   * be null for a contact without a photo.
   */
  private String[] getDisplayNameAndPhotoUri(String numberInput) {
    Cursor cursor = null;
    final String[] latestInfo = {"", ""};
    try {

      Uri lookupUri = Uri.withAppendedPath(
          ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
          Uri.encode(numberInput));

      String[] mProjection =
          {
              ContactsContract.Contacts.DISPLAY_NAME,
              ContactsContract.Contacts.PHOTO_URI
          };

      cursor = mContext.getContentResolver().query(lookupUri, mProjection, null, null, null);

      if (cursor != null && cursor.moveToFirst()) {
        latestInfo[0] = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.DISPLAY_NAME));
        latestInfo[1] = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts.PHOTO_URI));
      }

    } catch (Exception ex) {
    } finally {
      if (cursor != null) {
        cursor.close();
      }
    }
    return latestInfo;
  }
}
