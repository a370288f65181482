/*
 * One selectable choice in a preference list: a display name, a value, the kind of filter that
 * value belongs to, and a drawable resource id. Everything but the selection flag is fixed at
 * construction.
 */
package com.norrotec.rplayer.models;

public class PreferenceItem {

    /**
     * Says whether value is read as a genre, a keyword or an origin, so one list can mix all three
     * kinds of filter.
     */
    public enum Type {
        GENRE,
        KEYWORD,
        ORIGIN
    }

    private final String displayName;
    private final String value;
    private final Type type;
    private final int drawableResId;
    /**
     * The only mutable state; every item starts unselected until setSelected(true) is called.
     */
    private boolean isSelected = false;

    public PreferenceItem(String displayName, String value, Type type, int drawableResId) {
        this.displayName = displayName;
        this.value = value;
        this.type = type;
        this.drawableResId = drawableResId;
    }

    public String getDisplayName() {
        return displayName;
    }

    public int getDrawableResId() {
        return drawableResId;
    }

    public Type getType() {
        return type;
    }

    public String getValue() {
        return value;
    }

    public boolean isSelected() {
        return isSelected;
    }

    public void setSelected(boolean selected) {
        isSelected = selected;
    }
}
