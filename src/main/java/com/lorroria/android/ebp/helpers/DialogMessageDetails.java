/*
 * Dialog fragment that builds its content in code as a single padded TextView holding the details
 * string, with no layout file.
 */
package com.lorroria.android.ebp.helpers;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the details text of one message.
 */
public class DialogMessageDetails extends DialogFragment {
    public DialogMessageDetails() {
    }

    /**
     * The text goes into the arguments bundle rather than a field, because a restored fragment is
     * rebuilt through the empty constructor and gets only its arguments back.
     */
    public DialogMessageDetails(String details) {
        // Kept for a recreated dialog.
        Bundle arguments = new Bundle();
        arguments.putString("details", details);
        setArguments(arguments);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        // One pixel value is used for all four sides.
        int padding = new ImageUtil().dpToPx(getActivity(), 24);
        text.setPadding(padding, padding, padding, padding);
        // This needs the arguments set by the one-argument constructor, since getArguments() is
        // null when they were never set.
        text.setText(getArguments().getString("details"));
        return text;
    }
}
