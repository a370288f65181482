package com.norrotec.rplayer.helpers;

import android.app.AlertDialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.norrotec.rplayer.R;

import java.util.ArrayList;
import java.util.List;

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
        View view = LayoutInflater.from(context).inflate(R.layout.dialog_custom_selection, null);
        TextView titleView = view.findViewById(R.id.dialog_title);
        ListView listView = view.findViewById(R.id.dialog_listview);
        titleView.setText(title);
        listView.setAdapter(new CustomSelectionAdapter(context, items, selectedItem));

        AlertDialog dialog = new AlertDialog.Builder(context).setView(view).create();
        listView.setOnItemClickListener((parent, itemView, position, id) ->
                dispatchCustomItemSelected(listener, items, dialog, parent, itemView, position, id));
        dialog.show();
    }

    /**
     * Overload for CharSequence arrays. selectedItem is still a String.
     */
    public static void showCustomSelectionDialog(Context context, String title, CharSequence[] items, String selectedItem, OnItemSelectedListener listener) {
        List<String> list = new ArrayList<>();
        for (CharSequence item : items) {
            list.add(item.toString());
        }
        showCustomSelectionDialog(context, title, list, selectedItem, listener);
    }
}
