package com.norrotec.rplayer.helpers;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.norrotec.rplayer.R;
import com.norrotec.rplayer.models.Language;

import java.util.List;

/**
 * One row per language, showing its name. A tap hands the row's Language to the listener.
 */
public class LanguageAdapter extends RecyclerView.Adapter<LanguageAdapter.ViewHolder> {

    public interface OnLanguageClickListener {
        void onLanguageClick(Language language);
    }

    private final List<Language> languages;
    private final OnLanguageClickListener listener;

    public LanguageAdapter(List<Language> languages, OnLanguageClickListener listener) {
        this.languages = languages;
        this.listener = listener;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(parent.getContext()).inflate(R.layout.item_language, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        Language language = languages.get(position);
        if (holder.name != null) holder.name.setText(language.name);
        // ItemClickListener with any kind but 0 routes the click back to runLanguageClick.
        holder.itemView.setOnClickListener(new ItemClickListener(this, language, 1));
    }

    /**
     * Entry point for ItemClickListener; a null listener ignores the click.
     */
    public static void runLanguageClick(LanguageAdapter adapter, Language language, View view) {
        if (adapter.listener != null) {
            adapter.listener.onLanguageClick(language);
        }
    }

    @Override
    public int getItemCount() {
        return languages == null ? 0 : languages.size();
    }

    public static class ViewHolder extends RecyclerView.ViewHolder {
        final TextView name;

        public ViewHolder(@NonNull View itemView) {
            super(itemView);
            // The row is either a bare TextView or a layout holding one as item_text.
            name = itemView instanceof TextView ? (TextView) itemView : itemView.findViewById(R.id.item_text);
        }
    }
}
