package com.norrotec.rplayer.models;

/**
 * code is the language code (null stands for "no subtitle"); apiCode is the content language sent
 * to the movie database and equals code when not given.
 */
public class Language {
    public final String name;
    public final String code;
    public final String apiCode;

    public Language(String name, String code) {
        this(name, code, code);
    }

    public Language(String name, String code, String apiCode) {
        this.name = name;
        this.code = code;
        this.apiCode = apiCode;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public String getApiCode() {
        return apiCode;
    }
}
