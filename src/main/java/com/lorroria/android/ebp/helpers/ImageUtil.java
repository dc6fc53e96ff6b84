/*
 * Builds a 40 dp circular avatar bitmap for a message sender, used as a notification's large icon.
 * getAvatarLarge asks the contacts provider for the sender's photo URI through getPhotoUri, loads
 * that image and wraps it in an ImageCircular drawable, which drawableToBitmap turns back into a
 * Bitmap. If any of that fails, it paints a placeholder instead: a square in a color that
 * getAvatarBackground picks from the sender's last character, with a person icon on top, wrapped
 * the same way. The class keeps no state.
 */
package com.lorroria.android.ebp.helpers;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import com.lorroria.android.ebp.R;

public class ImageUtil {
    /**
     * Scales by the display density and rounds to the nearest pixel; at density 2.625, 40 dp gives
     * 105 px and 8 dp gives 21 px.
     */
    public int dpToPx(Context ctx, int dp) {
        return Math.round(dp * ctx.getResources().getDisplayMetrics().density);
    }

    /**
     * Both paths pass a 40 dp size to ImageCircular and convert the result through
     * drawableToBitmap.
     */
    public Bitmap getAvatarLarge(Context ctx, String sender) {
        Bitmap imgBitmap;
        try {
            // Any exception in this block, from the lookup, parsing, loading or wrapping, falls
            // through to the placeholder below.
            imgBitmap = MediaStore.Images.Media.getBitmap(
                    ctx.getContentResolver(),
                    Uri.parse(getPhotoUri(ctx, sender)));

            ImageCircular circularBitmap = new ImageCircular(imgBitmap, dpToPx(ctx, 40));

            imgBitmap = drawableToBitmap(circularBitmap);
        } catch (Exception e) {
            imgBitmap = Bitmap.createBitmap(dpToPx(ctx, 40), dpToPx(ctx, 40), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(imgBitmap);
            // The color comes from the sender's last character; for example, "+15550104" ends in
            // "4" and gets round_4. getAvatarBackground returns a resource id, which getColor
            // resolves to the color value.
            canvas.drawColor(ctx.getResources().getColor(
                    getAvatarBackground(
                            String.valueOf(sender.charAt(sender.length() - 1)))));
            canvas.drawBitmap(BitmapFactory.decodeResource(ctx.getResources(), R.drawable.baseline_person_white_24),
                    dpToPx(ctx, 8),
                    dpToPx(ctx, 8),
                    null);

            ImageCircular circularBitmap = new ImageCircular(imgBitmap, dpToPx(ctx, 40));

            imgBitmap = drawableToBitmap(circularBitmap);
        }
        return imgBitmap;
    }

    /**
     * Returns the photo URI of the first contact whose number matches the sender. It returns null
     * when the provider gives no cursor or no row, or when it throws; the finally block closes the
     * cursor in every case.
     */
    private String getPhotoUri(Context ctx, String sender) {
        String photoUri = null;
        Cursor cur = null;
        try {
            cur = ctx.getContentResolver().query(
                    Uri.withAppendedPath(
                            ContactsContract.PhoneLookup.CONTENT_FILTER_URI,
                            Uri.encode(sender)
                    ),
                    new String[]{ContactsContract.PhoneLookup.PHOTO_URI},
                    null,
                    null,
                    null
            );
            if (cur == null || !cur.moveToFirst()) {
                return photoUri;
            }
            photoUri = cur.getString(cur.getColumnIndexOrThrow(
                    ContactsContract.PhoneLookup.PHOTO_URI));
        } catch (Exception ignored) {
        } finally {
            if (cur != null)
                cur.close();
        }
        return photoUri;
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is rendered onto a new ARGB
     * bitmap of its intrinsic size.
     */
    private static Bitmap drawableToBitmap(Drawable drawable) {
        if (drawable instanceof BitmapDrawable) {
            return ((BitmapDrawable) drawable).getBitmap();
        }
        int intrinsicWidth = drawable.getIntrinsicWidth();
        int intrinsicHeight = drawable.getIntrinsicHeight();

        // Drawables with no intrinsic size report -1, and Bitmap.createBitmap rejects sizes of
        // zero or less, so both dimensions are raised to at least 1 pixel.
        if (intrinsicWidth <= 0) {
            intrinsicWidth = 1;
        }
        if (intrinsicHeight <= 0) {
            intrinsicHeight = 1;
        }
        Bitmap bitmap = Bitmap.createBitmap(intrinsicWidth, intrinsicHeight, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        // Bounds must cover the whole canvas before drawing, or the drawable draws at whatever
        // bounds it already had.
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);
        return bitmap;
    }

    /**
     * Maps a one-character string, case-insensitively, to a color resource id. Digits 0 to 9 go to
     * round_0 through round_9. Letters go in runs of three to the listed colors: "B" gets round_0
     * and "K" gets round_4. Y and z get round_9. Anything else, such as "+" or a longer string,
     * reaches the round_5 default.
     */
    private int getAvatarBackground(String string) {
        if (string.equalsIgnoreCase("0"))
            return R.color.round_0;
        else if (string.equalsIgnoreCase("1"))
            return R.color.round_1;
        else if (string.equalsIgnoreCase("2"))
            return R.color.round_2;
        else if (string.equalsIgnoreCase("3"))
            return R.color.round_3;
        else if (string.equalsIgnoreCase("4"))
            return R.color.round_4;
        else if (string.equalsIgnoreCase("5"))
            return R.color.round_5;
        else if (string.equalsIgnoreCase("6"))
            return R.color.round_6;
        else if (string.equalsIgnoreCase("7"))
            return R.color.round_7;
        else if (string.equalsIgnoreCase("8"))
            return R.color.round_8;
        else if (string.equalsIgnoreCase("9"))
            return R.color.round_9;
        else if (string.equalsIgnoreCase("a") ||
                string.equalsIgnoreCase("b") ||
                string.equalsIgnoreCase("c"))
            return R.color.round_0;
        else if (string.equalsIgnoreCase("d") ||
                string.equalsIgnoreCase("e") ||
                string.equalsIgnoreCase("f"))
            return R.color.round_1;
        else if (string.equalsIgnoreCase("g") ||
                string.equalsIgnoreCase("h") ||
                string.equalsIgnoreCase("i"))
            return R.color.round_2;
        else if (string.equalsIgnoreCase("j") ||
                string.equalsIgnoreCase("k") ||
                string.equalsIgnoreCase("l"))
            return R.color.round_4;
        else if (string.equalsIgnoreCase("m") ||
                string.equalsIgnoreCase("n") ||
                string.equalsIgnoreCase("o"))
            return R.color.round_5;
        else if (string.equalsIgnoreCase("p") ||
                string.equalsIgnoreCase("q") ||
                string.equalsIgnoreCase("r"))
            return R.color.round_6;
        else if (string.equalsIgnoreCase("s") ||
                string.equalsIgnoreCase("t") ||
                string.equalsIgnoreCase("u"))
            return R.color.round_7;
        else if (string.equalsIgnoreCase("v") ||
                string.equalsIgnoreCase("w") ||
                string.equalsIgnoreCase("x"))
            return R.color.round_8;
        else if (string.equalsIgnoreCase("y") ||
                string.equalsIgnoreCase("z"))
            return R.color.round_9;
        return R.color.round_5;
    }
}
