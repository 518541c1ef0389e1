/*
 * Gift record that Jackson builds through the annotated constructor and that Android parcels
 * between components. All numeric fields are boxed Integers, and the times and the percentage are
 * Strings kept as received. A parcel round trip turns each null Integer into 0, while null Strings
 * come back as null.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;
import com.velnebex.guidemaster.log.CrashLogger;

import org.codehaus.jackson.annotate.JsonProperty;

public class GiftPojo extends BasePojo implements Parcelable {

    public Integer id;
    public Integer gameId;
    public Integer giftType;
    public String title;
    public String iconUrl;
    public String bannerUrl;
    public String content;
    public String startTime;
    public String endTime;
    public String validStartTime;
    public String validTime;
    public Integer remainCount;
    /**
     * Held as text, not a number; nothing here parses it.
     */
    public String remainPercent;
    public Integer isReceived;
    public Integer coin;
    public String giftCode;
    public String approach;
    public Integer conditions;

    /**
     * Leaves every field null; CREATOR uses it, so restored gifts skip checkMissing.
     */
    public GiftPojo() {

    }

    /**
     * Jackson passes an absent property as null, and unlike AdInfoPojo's primitive fields these
     * boxed fields accept it, so a gift with no coin keeps coin == null. checkMissing then runs on
     * the assigned values.
     */
    public GiftPojo(@JsonProperty("id") Integer id,
            @JsonProperty("gameId") Integer gameId,
            @JsonProperty("giftType") Integer giftType,
            @JsonProperty("title") String title,
            @JsonProperty("iconUrl") String iconUrl,
            @JsonProperty("bannerUrl") String bannerUrl,
            @JsonProperty("content") String content,
            @JsonProperty("startTime") String startTime,
            @JsonProperty("endTime") String endTime,
            @JsonProperty("validStartTime") String validStartTime,
            @JsonProperty("validTime") String validTime,
            @JsonProperty("remainCount") Integer remainCount,
            @JsonProperty("remainPercent") String remainPercent,
            @JsonProperty("isReceived") Integer isReceived,
            @JsonProperty("coin") Integer coin,
            @JsonProperty("giftCode") String giftCode,
            @JsonProperty("approach") String approach,
            @JsonProperty("conditions") Integer conditions) throws IllegalAccessException, JsonException {
        this.id = id;
        this.gameId = gameId;
        this.giftType = giftType;
        this.title = title;
        this.iconUrl = iconUrl;
        this.bannerUrl = bannerUrl;
        this.content = content;
        this.startTime = startTime;
        this.endTime = endTime;
        this.validStartTime = validStartTime;
        this.validTime = validTime;
        this.remainCount = remainCount;
        this.remainPercent = remainPercent;
        this.isReceived = isReceived;
        this.coin = coin;
        this.giftCode = giftCode;
        this.approach = approach;
        this.conditions = conditions;
        checkMissing();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Fields are written in declaration order, which createFromParcel must follow. A null Integer
     * field is written as 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int parcelableFlags) {
        try {
            // The null checks keep unboxing from throwing NullPointerException for fields the JSON
            // left null.
            parcel.writeInt(id == null ? 0 : id);
            parcel.writeInt(gameId == null ? 0 : gameId);
            parcel.writeInt(giftType == null ? 0 : giftType);
            parcel.writeString(title);
            parcel.writeString(iconUrl);
            parcel.writeString(bannerUrl);
            parcel.writeString(content);
            parcel.writeString(startTime);
            parcel.writeString(endTime);
            parcel.writeString(validStartTime);
            parcel.writeString(validTime);
            // remainCount sits between validTime and remainPercent, so the reader must take an int
            // at the same point.
            parcel.writeInt(remainCount == null ? 0 : remainCount);
            parcel.writeString(remainPercent);
            parcel.writeInt(isReceived == null ? 0 : isReceived);
            parcel.writeInt(coin == null ? 0 : coin);
            parcel.writeString(giftCode);
            parcel.writeString(approach);
            parcel.writeInt(conditions == null ? 0 : conditions);
        } catch (Exception e) {
            // The error is logged and swallowed, leaving a parcel that ends after the last field
            // written.
            CrashLogger.logError("AppPojo write to parcel error:" + e.getMessage());
        }
    }

    /**
     * Parcelable requires this public static field; it rebuilds a GiftPojo from the stream that
     * writeToParcel produced.
     */
    public static final Parcelable.Creator<GiftPojo> CREATOR = new Parcelable.Creator<GiftPojo>() {
        @Override
        public GiftPojo createFromParcel(Parcel parcel) {
            // Each Integer field comes back non-null; e.g. isReceived null is written as 0 and
            // read back as 0, so absent and zero can't be told apart after a round trip.
            GiftPojo giftPojo = new GiftPojo();
            // Reads mirror the write order: three ints, eight strings, an int, a string, two ints,
            // two strings and a final int.
            giftPojo.id = parcel.readInt();
            giftPojo.gameId = parcel.readInt();
            giftPojo.giftType = parcel.readInt();
            giftPojo.title = parcel.readString();
            giftPojo.iconUrl = parcel.readString();
            giftPojo.bannerUrl = parcel.readString();
            giftPojo.content = parcel.readString();
            giftPojo.startTime = parcel.readString();
            giftPojo.endTime = parcel.readString();
            giftPojo.validStartTime = parcel.readString();
            giftPojo.validTime = parcel.readString();
            giftPojo.remainCount = parcel.readInt();
            giftPojo.remainPercent = parcel.readString();
            giftPojo.isReceived = parcel.readInt();
            giftPojo.coin = parcel.readInt();
            giftPojo.giftCode = parcel.readString();
            giftPojo.approach = parcel.readString();
            giftPojo.conditions = parcel.readInt();
            return giftPojo;
        }

        @Override
        public GiftPojo[] newArray(int size) {
            // Allocates the array that Parcel fills when reading an array of GiftPojo.
            return new GiftPojo[size];
        }
    };
}
