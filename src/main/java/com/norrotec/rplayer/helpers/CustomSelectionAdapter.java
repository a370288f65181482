package com.norrotec.rplayer.helpers;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.norrotec.rplayer.R;

import java.util.List;

/**
 * Lists strings and shows a checkmark beside every item equal to the selected one, including
 * duplicates.
 */
public class CustomSelectionAdapter extends ArrayAdapter<String> {

    private final Context mContext;
    private final List<String> mItems;
    private final String mSelectedItem;

    public CustomSelectionAdapter(Context context, List<String> items, String selectedItem) {
        // Resource id 0 is passed because getView inflates its own row layout.
        super(context, 0, items);
        mContext = context;
        mItems = items;
        mSelectedItem = selectedItem;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Recycled rows are reused; only new rows are inflated.
        if (convertView == null) {
            convertView = LayoutInflater.from(mContext).inflate(R.layout.dialog_custom_selection_item, parent, false);
        }

        String currentItem = mItems.get(position);
        TextView itemText = convertView.findViewById(R.id.item_text);
        ImageView checkmark = convertView.findViewById(R.id.item_checkmark);

        itemText.setText(currentItem);

        // Visibility is set in both branches because a recycled row may still show an earlier
        // checkmark. A null selectedItem matches nothing, and a null item throws
        // NullPointerException.
        if (currentItem.equals(mSelectedItem)) {
            checkmark.setVisibility(View.VISIBLE);
        } else {
            checkmark.setVisibility(View.GONE);
        }

        return convertView;
    }
}
