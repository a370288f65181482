package com.norrotec.rplayer.drama;

/**
 * A drama topic or show: {"id", "name", "image"} from the drama API. Missing values are "".
 */
public class DramaTopic {
    private final String id;
    private final String name;
    private final String image;

    public DramaTopic(String id, String name, String image) {
        this.id = id;
        this.name = name;
        this.image = image;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
    }
}
