/*
 * Tracks one named stream source as its URL is looked up. Constructors start it IDLE with no URL,
 * or SUCCESS when URL and referer are known up front, and setState, setUrl and setErrorMessage
 * record later progress. It is Parcelable, so it can be handed between Android components;
 * writeToParcel and the Parcel constructor must keep the same fields in the same order.
 */
package com.norrotec.rplayer.models;

import android.os.Parcel;
import android.os.Parcelable;

public class StreamSource implements Parcelable {

    /**
     * Parcels carry the ordinal, not the name, so both sides must share this exact constant order.
     */
    public enum ExtractionState {
        IDLE,
        EXTRACTING,
        SUCCESS,
        PENDING_TITLE,
        FAILED
    }

    private final String name;
    private final String displayName;
    private String url;
    private String referer;

    private String userAgent;

    private ExtractionState state;
    private String errorMessage;

    public StreamSource(String name) {
        this.name = name;
        this.displayName = name;
        this.state = ExtractionState.IDLE;
    }

    /**
     * Lets the shown label differ from name; the one-argument form uses name for both.
     */
    public StreamSource(String name, String displayName) {
        this.name = name;
        this.displayName = displayName;
        this.state = ExtractionState.IDLE;
    }

    /**
     * A source whose URL is known starts as SUCCESS without passing through IDLE; errorMessage and
     * userAgent stay null.
     */
    public StreamSource(String name, String url, String referer) {
        this.name = name;
        this.displayName = name;
        this.url = url;
        this.referer = referer;
        this.state = ExtractionState.SUCCESS;
    }

    /**
     * Reads in the order writeToParcel wrote: name, displayName, url, referer, state ordinal,
     * errorMessage. Changing one side alone shifts every later field.
     */
    public StreamSource(Parcel in) {
        this.name = in.readString();
        this.displayName = in.readString();
        this.url = in.readString();
        this.referer = in.readString();

        int ordinal = in.readInt();
        // -1 marks a null state, which setState allows; SUCCESS is written as 2 and read back as
        // values()[2].
        this.state = ordinal == -1 ? null : ExtractionState.values()[ordinal];
        this.errorMessage = in.readString();
    }

    /**
     * Android finds this static field to rebuild single instances and arrays from a parcel.
     */
    public static final Creator<StreamSource> CREATOR = new Creator<StreamSource>() {
        @Override
        public StreamSource createFromParcel(Parcel in) {
            return new StreamSource(in);
        }

        @Override
        public StreamSource[] newArray(int size) {
            return new StreamSource[size];
        }
    };

    @Override
    public int describeContents() {
        // 0 because none of the written fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(name);
        dest.writeString(displayName);
        dest.writeString(url);
        dest.writeString(referer);
        dest.writeInt(state == null ? -1 : state.ordinal());
        dest.writeString(errorMessage);
    }

    public String getName() {
        return name;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUrl() {
        return url;
    }

    public String getReferer() {
        return referer;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public ExtractionState getState() {
        return state;
    }

    public String getErrorMessage() {
        return errorMessage;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setReferer(String referer) {
        this.referer = referer;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public void setState(ExtractionState state) {
        this.state = state;
    }

    public void setErrorMessage(String errorMessage) {
        this.errorMessage = errorMessage;
    }
}
