/*
 * Walks a view tree depth first and gives the one typeface to every TextView it meets, so buttons
 * and edit fields get it too.
 */
package com.lorroria.android.ebp;

import android.graphics.Typeface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Sets one typeface on every TextView (buttons included) in a view tree.
 */
public class SetCustomFont {
    public static void setAppFont(ViewGroup mContainer, Typeface mFont) {
        for (int i = 0; i < mContainer.getChildCount(); i++) {
            View child = mContainer.getChildAt(i);
            // The TextView test comes first, so a TextView is never descended into. Only other
            // ViewGroups recurse, and the container passed in is never styled itself.
            if (child instanceof TextView) {
                ((TextView) child).setTypeface(mFont);
            } else if (child instanceof ViewGroup) {
                setAppFont((ViewGroup) child, mFont);
            }
        }
    }
}
