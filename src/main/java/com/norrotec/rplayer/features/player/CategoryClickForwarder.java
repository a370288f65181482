/*
 * Turns a category click into a call to EmbeddedPlaylistCallback.updateCategoryChannels, passing
 * the owner, map and category fixed at construction.
 */
package com.norrotec.rplayer.features.player;

import java.util.Map;

public final class CategoryClickForwarder implements CategoryAdapter.CategoryClickListener {
    public final EmbeddedPlaylistCallback owner;
    public final Map categories;
    public final String category;

    public CategoryClickForwarder(EmbeddedPlaylistCallback owner, Map categories, String category) {
        this.owner = owner;
        this.categories = categories;
        this.category = category;
    }

    @Override
    public final void onCategoryClicked(String category) {
        // The captured field category goes third and the clicked category fourth. The parameter
        // has the same name as the field, so the field needs this.category.
        EmbeddedPlaylistCallback.updateCategoryChannels(owner, categories, this.category, category);
    }
}
