package com.norrotec.rplayer.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.View;
import android.widget.AdapterView;

import java.util.List;

import noxid.fox.sckit.VMPPBridge;

public class DialogUtils {

    public interface OnItemSelectedListener {
        void onItemSelected(int position, String selectedItem);
    }

    /**
     * Public entry point that forwards to onCustomItemSelected with the click arguments unchanged.
     */
    public static void dispatchCustomItemSelected(OnItemSelectedListener listener, List items, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        onCustomItemSelected(listener, items, dialog, parent, view, position, id);
    }

    /**
     * The listener runs before dismiss, so it sees the dialog still open. position must index
     * items, and the element there must be a String.
     */
    private static void onCustomItemSelected(OnItemSelectedListener listener, List items, AlertDialog dialog, AdapterView parent, View view, int position, long id) {
        listener.onItemSelected(position, (String) items.get(position));
        dialog.dismiss();
    }

    public static void showCustomSelectionDialog(Context context, String title, List<String> items, String selectedItem, OnItemSelectedListener listener) {

        VMPPBridge.invoke(7517, new Object[]{context,title,items,selectedItem,listener});
    }

    /**
     * Overload for CharSequence arrays. selectedItem is still a String.
     */
    public static void showCustomSelectionDialog(Context context, String title, CharSequence[] items, String selectedItem, OnItemSelectedListener listener) {
        VMPPBridge.invoke(8285, new Object[]{context,title,items,selectedItem,listener});
    }
}
