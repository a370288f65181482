/*
 * Lists channel categories with a label and an icon per row and tracks one selected row. A
 * category name that matches a country code in the bundled countries.json gets a translated
 * country name and a flag URL. My List or Favorites gets the library icon, a saved custom playlist
 * name gets the live TV icon, and any other category gets the first network logo among its
 * channels. The country table is static; it is parsed on a background thread, merged on the main
 * thread and the list redrawn, so earlier binds use the non-country fallbacks. Clicks and
 * setSelectedCategory move the selection and redraw the old and new rows, and clicks also report
 * the category to the listener.
 */
package com.norrotec.rplayer.features.player;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.norrotec.rplayer.R;
import com.norrotec.rplayer.features.channels.PlaylistManager;
import com.norrotec.rplayer.helpers.CustomPlaylistHelper;
import com.norrotec.rplayer.models.Channel;
import com.norrotec.rplayer.models.CustomPlaylist;

import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public class CategoryAdapter extends RecyclerView.Adapter<CategoryAdapter.ViewHolder> {

    private final Context context;
    private final List<String> categories;
    private final String groupingMode;
    private final CategoryClickListener listener;
    /**
     * An index into categories; starts at the default passed in.
     */
    private int selectedPosition;
    /**
     * Maps a category name to its channels and is used only for the logo fallback; it may be null.
     */
    private final Map<String, List<Channel>> categoryMap;
    /**
     * Read once in the constructor, so playlists saved later are not seen by this adapter.
     */
    private final Set<String> customPlaylistNames = new HashSet<>();
    /**
     * Static, so it is shared by every instance and stays filled for later adapters. Keys are
     * uppercase country codes and values are {name, flagUrl}.
     */
    private static final Map<String, String[]> countryDataMap = new HashMap<>();

    public CategoryAdapter(Context context, List<String> categories, Map<String, List<Channel>> categoryMap,
                           int defaultSelectedPosition, String groupingMode, CategoryClickListener listener) {
        this.context = context;
        this.categories = categories;
        this.selectedPosition = defaultSelectedPosition;
        this.groupingMode = groupingMode;
        this.listener = listener;
        this.categoryMap = categoryMap;

        List<CustomPlaylist> savedPlaylists = CustomPlaylistHelper.getSavedPlaylists(context);
        if (savedPlaylists != null) {
            for (CustomPlaylist playlist : savedPlaylists) {
                customPlaylistNames.add(playlist.name);
            }
        }
        // Load country names and flags from assets
        loadCountriesFromAssets();
    }

    private void loadCountriesFromAssets() {
        // The asset is read off the main thread; loadCountries posts the refresh back.
        new Thread(() -> loadCountries()).start();
    }

    private void loadCountries() {
        try {
            InputStream is = context.getAssets().open("countries.json");
            // The whole asset is read into one buffer sized by available().
            byte[] buffer = new byte[is.available()];
            is.read(buffer);
            is.close();
            String json = new String(buffer, StandardCharsets.UTF_8);
            JSONArray array = new JSONArray(json);
            // Entries go into a local map first and are only published inside the main-thread
            // post, so binding never reads a partly parsed table.
            Map<String, String[]> loaded = new HashMap<>();
            for (int i = 0; i < array.length(); i++) {
                JSONObject obj = array.getJSONObject(i);
                // A missing "code", "name" or "flagUrl" throws a JSONException. That aborts the
                // remaining entries and skips the refresh, and none of the parsed entries are
                // stored in the map.
                String code = obj.getString("code").toUpperCase();
                String name = obj.getString("name");
                String flagUrl = obj.getString("flagUrl");
                loaded.put(code, new String[]{name, flagUrl});
            }
            // Now that data is loaded, refresh the adapter so category icons update
            new Handler(Looper.getMainLooper()).post(() -> {
                // Merged on the main thread, the same thread that runs onBindViewHolder, then
                // every row is rebound.
                countryDataMap.putAll(loaded);
                notifyDataSetChanged(); // uses now-loaded countryDataMap
            });
        } catch (Exception e) {
            // Any failure, such as a missing asset or bad JSON, is only logged; the map keeps its
            // earlier contents and icons keep their fallbacks.
            e.printStackTrace();
        }
    }

    private String getTranslatedCountryName(String code, String fallback) {
        // Looks up the string resource "country_" plus the lowercase code, for example "US"
        // becomes country_us; an id of 0 means there is none, so the name from the JSON is shown.
        @SuppressLint("DiscouragedApi") int resId = context.getResources()
                .getIdentifier("country_" + code.toLowerCase(), "string", context.getPackageName());
        return (resId != 0) ? context.getString(resId) : fallback;
    }


    public static class ViewHolder extends RecyclerView.ViewHolder {
        public TextView categoryName;
        public ImageView categoryIcon;
        public LinearLayout categoryLayout;

        public ViewHolder(View itemView) {
            super(itemView);
            categoryName = itemView.findViewById(R.id.category_name);
            categoryIcon = itemView.findViewById(R.id.category_icon);
            categoryLayout = itemView.findViewById(R.id.category_layout);
        }
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        LayoutInflater inflater = LayoutInflater.from(context);
        View view = inflater.inflate(R.layout.item_playlist_category, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        String categoryName = categories.get(position);
        // The uppercase, trimmed form is used only for the country match, for example " us"
        // becomes "US"; the playlist and categoryMap lookups use the raw name.
        String keyCat = categoryName.toUpperCase().trim();

        Object iconData = null;
        holder.categoryIcon.setVisibility(View.VISIBLE);

        if (countryDataMap.containsKey(keyCat)) {
            String[] countryData = countryDataMap.get(keyCat);
            categoryName = getTranslatedCountryName(keyCat, countryData[0]);
            iconData = countryData[1];
        }
        else {
            // Either the localized My List text or the literal "Favorites" (any case) is shown as
            // the localized My List label.
            if (categoryName.equalsIgnoreCase(context.getString(R.string.mylist_tab))
                    || categoryName.equalsIgnoreCase("Favorites")) {
                categoryName = context.getString(R.string.mylist_tab);
                iconData = R.drawable.library_tab;
            }
            else if (customPlaylistNames.contains(categoryName)) {
                iconData = R.drawable.livetv_tab;
            }
            else {
                if (categoryMap != null) {
                    // Fallback: Try to get a logo from any channel in this category
                    List<Channel> catChannels = categoryMap.get(categoryName);
                    if (catChannels != null) {
                        for (Channel c : catChannels) {
                            if (c.getNetworkLogo() != null && !c.getNetworkLogo().isEmpty()) {
                                // The logo string is passed through PlaylistManager's decoding
                                // before Glide loads it.
                                iconData = PlaylistManager.getInstance().decodeStringIfNecessary(c.getNetworkLogo());
                                break;
                            }
                        }
                    }
                }
            }
        }

        holder.categoryName.setText(categoryName);

        Object target = iconData;
        // A null or empty icon value falls back to the default_image resource.
        if (target == null || (target instanceof String && ((String)target).isEmpty())) {
            target = R.drawable.default_image;
        }

        Glide.with(context)
                .load(target)
                .placeholder(R.drawable.default_image)
                .error(R.drawable.default_image)
                .into(holder.categoryIcon);

        // The inner layout is made neither focusable nor clickable, so only the item view takes
        // D-pad focus and clicks.
        holder.categoryName.setTextColor(Color.WHITE);
        holder.categoryLayout.setFocusable(false);
        holder.categoryLayout.setFocusableInTouchMode(false);
        holder.categoryLayout.setClickable(false);
        holder.itemView.setFocusable(true);
        holder.itemView.setFocusableInTouchMode(false);
        holder.itemView.setClickable(true);
        holder.itemView.setBackgroundResource(R.drawable.tv_item_focus_bg);
        // The selected state drives the focus background, so only the row at selectedPosition
        // looks selected.
        holder.itemView.setSelected(selectedPosition == holder.getAdapterPosition());

        holder.itemView.setOnKeyListener((v, keyCode, event) -> {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                // Uses the position captured at bind time: DOWN on the last row and UP on the
                // first are consumed, so focus does not move past either end of the list.
                if (keyCode == KeyEvent.KEYCODE_DPAD_DOWN && position == categories.size() - 1) {
                    return true;
                }
                if (keyCode == KeyEvent.KEYCODE_DPAD_UP && position == 0) {
                    return true;
                }
            }
            return false;
        });

        // The category string is captured at bind time and passed unchanged to the click handler.
        String clickedCategory = categories.get(position);
        holder.itemView.setOnClickListener(v -> handleCategoryClick(holder, clickedCategory, v));
    }

    void handleCategoryClick(ViewHolder holder, String category, View v) {
        int previousSelected = selectedPosition;
        // Takes the position at click time and redraws both the old and the new row, so only one
        // row shows as selected.
        selectedPosition = holder.getAdapterPosition();
        notifyItemChanged(previousSelected);
        notifyItemChanged(selectedPosition);
        // The listener is called without a null check, so the constructor must be given a non-null
        // one.
        listener.onCategoryClicked(category);
    }

    @Override
    public int getItemCount() {
        return categories != null ? categories.size() : 0;
    }

    /**
     * Matches trimmed names case-insensitively and takes the first hit, for example "news "
     * selects "News". Nothing happens when there is no match or the row is already selected, and
     * the listener is not called.
     */
    public void setSelectedCategory(String category) {
        if (categories == null || category == null) return;
        int newPosition = -1;
        for (int i = 0; i < categories.size(); i++) {
            if (category.trim().equalsIgnoreCase(categories.get(i).trim())) {
                newPosition = i;
                break;
            }
        }
        if (newPosition != -1 && newPosition != selectedPosition) {
            int oldPosition = selectedPosition;
            selectedPosition = newPosition;
            notifyItemChanged(oldPosition);
            notifyItemChanged(selectedPosition);
        }
    }

    public interface CategoryClickListener {
        void onCategoryClicked(String category);
    }

    public int getSelectedPosition() {
        return selectedPosition;
    }
}
