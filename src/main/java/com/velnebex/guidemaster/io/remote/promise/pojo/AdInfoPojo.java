/*
 * Ad record that Jackson builds through the annotated constructor and that Android passes between
 * components as a Parcelable. writeToParcel and CREATOR share one field order, so a change to
 * either must be made to both.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;
import com.velnebex.guidemaster.log.CrashLogger;

import org.codehaus.jackson.annotate.JsonProperty;

public class AdInfoPojo extends BasePojo implements Parcelable {

    public int id;
    public int gameId;
    public String title;
    public String description;
    public String url;
    public String imageUrl;
    
    public long effectTime;
    public long invalidTime;

    /**
     * Used by CREATOR, so objects restored from a parcel skip checkMissing.
     */
    public AdInfoPojo() {
    }

    /**
     * Boxed parameters are unboxed into primitive fields, so a null id, gameId, effectTime or
     * invalidTime throws NullPointerException here, before checkMissing runs.
     */
    public AdInfoPojo(@JsonProperty("id") Integer id,
            @JsonProperty("gameId") Integer gameId,
            @JsonProperty("title") String title,
            @JsonProperty("description") String description,
            @JsonProperty("url") String url,
            @JsonProperty("imageUrl") String imageUrl,
            @JsonProperty("effectTime") Long effectTime,
            @JsonProperty("invalidTime") Long invalidTime)
            throws IllegalAccessException, JsonException {
        this.id = id;
        this.gameId = gameId;
        this.title = title;
        this.description = description;
        this.url = url;
        this.imageUrl = imageUrl;
        this.effectTime = effectTime;
        this.invalidTime = invalidTime;
        // Runs only after every field is assigned.
        checkMissing();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int parcelableFlags) {
        try {
            parcel.writeInt(id);
            parcel.writeInt(gameId);
            parcel.writeString(title);
            parcel.writeString(description);
            parcel.writeString(url);
            parcel.writeString(imageUrl);
            parcel.writeLong(effectTime);
            parcel.writeLong(invalidTime);
        } catch (Exception e) {
            // The failure is logged and swallowed, so the parcel keeps only the values written
            // before it.
            CrashLogger.logError("AdInfoPojo write to parcel error:" + e.getMessage());
        }
    }

    /**
     * Parcelable requires a public static field with this name.
     */
    public static final Parcelable.Creator<AdInfoPojo> CREATOR = new Parcelable.Creator<AdInfoPojo>() {
        @Override
        public AdInfoPojo createFromParcel(Parcel parcel) {

            // Reads follow the write order: two ints, four strings, two longs.
            AdInfoPojo bean = new AdInfoPojo();
            bean.id = parcel.readInt();
            bean.gameId = parcel.readInt();
            bean.title = parcel.readString();
            bean.description = parcel.readString();
            bean.url = parcel.readString();
            bean.imageUrl = parcel.readString();
            bean.effectTime = parcel.readLong();
            bean.invalidTime = parcel.readLong();
            return bean;
        }

        @Override
        public AdInfoPojo[] newArray(int size) {
            return new AdInfoPojo[size];
        }
    };

}
