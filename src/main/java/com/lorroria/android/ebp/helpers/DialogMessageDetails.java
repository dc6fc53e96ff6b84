package com.lorroria.android.ebp.helpers;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Shows the details text of one message.
 */
@SuppressLint("ValidFragment")
public class DialogMessageDetails extends DialogFragment {
    String details;

    public DialogMessageDetails(String details) {
        this.details = details;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView text = new TextView(getActivity());
        int padding = new ImageUtil().dpToPx(getActivity(), 24);
        text.setPadding(padding, padding, padding, padding);
        text.setText(details);
        return text;
    }
}
