/*
 * App record that Jackson builds through the annotated constructor and that Android parcels
 * between components. The no-argument constructor fills counters with 0 and collections with empty
 * instances, and CREATOR relies on this because readList and readMap add into existing objects.
 * Parcel writes turn null numbers into 0, so a round trip returns 0 where the source held null.
 * The nested ImgShotInfo is parcelled element by element inside imgshotList, and the Integer[]
 * values of typeMap need a conversion on the way back.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;
import com.velnebex.guidemaster.log.CrashLogger;

import org.codehaus.jackson.annotate.JsonProperty;

public class AppPojo extends BasePojo implements Parcelable {

    public Integer id;
    public Integer forumId;
    public String appName;
    public String iconUrl;
    public String appCate;
    public String versionName;
    public Long fileSize;
    public String packageName;
    public String sloganWord;
    public Integer versionCode;
    public String downUrl;
    public String bgUrl;
    public String introduce;
    /**
     * Parceled with writeList, so each ImgShotInfo is written through its own writeToParcel.
     */
    public List<ImgShotInfo> imgshotList;
    public String shortName;
    public Integer giftCount;
    public Integer pluginCount;
    public Integer guideCount;
    public Integer questionCount;
    public Integer activityId;
    /**
     * Activity start and end times are kept as the strings received; nothing here parses them.
     */
    public String activityStartTime;
    public String activityEndTime;
    public Integer activityRemainCount;
    public List<String> pkgNameList;
    public Map<String, Integer> tabMap;
    /**
     * Parcel arrays come back as Object[], so createFromParcel copies each value into a new
     * Integer[].
     */
    public Map<String, Integer[]> typeMap;
    public String videoPicUrl;
    public String videoUrl;

    /**
     * Defaults keep boxed counters and collections non-null, both for objects built in code and
     * for CREATOR, whose readList and readMap calls fill these collections in place.
     */
    public AppPojo() {
        forumId = 0;
        fileSize = 0L;
        versionCode = 0;
        giftCount = 0;
        pluginCount = 0;
        guideCount = 0;
        questionCount = 0;
        activityId = 0;
        activityRemainCount = 0;
        imgshotList = new ArrayList<ImgShotInfo>();
        pkgNameList = new ArrayList<String>();
        tabMap = new HashMap<String, Integer>();
        typeMap = new HashMap<String, Integer[]>();
    }
    
    /**
     * Sets the same defaults as the no-argument constructor except pkgNameList, which stays null.
     */
    public AppPojo(Integer id) {
        this.id = id;  
        forumId = 0;
        fileSize = 0L;
        versionCode = 0;
        giftCount = 0;
        pluginCount = 0;
        guideCount = 0;
        questionCount = 0;
        activityId = 0;
        activityRemainCount = 0;
        imgshotList = new ArrayList<ImgShotInfo>();
        tabMap = new HashMap<String, Integer>();
        typeMap = new HashMap<String, Integer[]>();
    }

    /**
     * Jackson passes absent JSON properties as null, so every field, lists and maps included, may
     * be null after this constructor; the no-argument defaults do not apply. checkMissing runs
     * once all fields are assigned.
     */
    public AppPojo(@JsonProperty("id") Integer id,
            @JsonProperty("forumId") Integer forumId,
            @JsonProperty("appName") String appName,
            @JsonProperty("iconUrl") String iconUrl,
            @JsonProperty("appCate") String appCate,
            @JsonProperty("versionName") String versionName,
            @JsonProperty("fileSize") Long fileSize,
            @JsonProperty("packageName") String packageName,
            @JsonProperty("sloganWord") String sloganWord,
            @JsonProperty("versionCode") Integer versionCode,
            @JsonProperty("downUrl") String downUrl,
            @JsonProperty("bgUrl") String bgUrl,
            @JsonProperty("introduce") String introduce,
            @JsonProperty("shortName") String shortName,
            @JsonProperty("giftCount") Integer giftCount,
            @JsonProperty("pluginCount") Integer pluginCount,
            @JsonProperty("guideCount") Integer guideCount,
            @JsonProperty("questionCount") Integer questionCount,
            @JsonProperty("activityId") Integer activityId,
            @JsonProperty("activityStartTime") String activityStartTime,
            @JsonProperty("activityEndTime") String activityEndTime,
            @JsonProperty("activityRemainCount") Integer activityRemainCount,
            @JsonProperty("imgshotList") List<ImgShotInfo> imgshotList,
            @JsonProperty("pkgNameList") List<String> pkgNameList,
            @JsonProperty("tabMap") Map<String, Integer> tabMap,
            @JsonProperty("typeMap") Map<String, Integer[]> typeMap,
            @JsonProperty("videoPicUrl") String videoPicUrl,
            @JsonProperty("videoUrl") String videoUrl
    ) throws IllegalAccessException, JsonException {
        this.id = id;
        this.forumId = forumId;
        this.appName = appName;
        this.iconUrl = iconUrl;
        this.appCate = appCate;
        this.versionName = versionName;
        this.fileSize = fileSize;
        this.packageName = packageName;
        this.sloganWord = sloganWord;
        this.versionCode = versionCode;
        this.downUrl = downUrl;
        this.bgUrl = bgUrl;
        this.introduce = introduce;
        this.imgshotList = imgshotList;
        this.shortName = shortName;
        this.giftCount = giftCount;
        this.pluginCount = pluginCount;
        this.guideCount = guideCount;
        this.questionCount = questionCount;
        this.activityId = activityId;
        this.activityStartTime = activityStartTime;
        this.activityEndTime = activityEndTime;
        this.activityRemainCount = activityRemainCount;
        this.pkgNameList = pkgNameList;
        this.tabMap = tabMap;
        this.typeMap = typeMap;
        this.videoPicUrl = videoPicUrl;
        this.videoUrl = videoUrl;
        checkMissing();
    }

    /**
     * No file descriptors are written, so no content flags are reported.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * This write sequence is a format shared with createFromParcel. sloganWord follows introduce
     * here, not packageName as in the field list, and the reader uses the same order. Any reorder
     * must be made on both sides. A null Integer or Long is written as 0.
     */
    @Override
    public void writeToParcel(Parcel parcel, int parcelableFlags) {
        try {
            // Without the check, unboxing would throw NullPointerException for a field left null
            // by the JSON constructor.
            parcel.writeInt(id == null ? 0 : id);
            parcel.writeInt(forumId == null ? 0 : forumId);
            parcel.writeString(appName);
            parcel.writeString(iconUrl);
            parcel.writeString(appCate);
            parcel.writeString(versionName);
            parcel.writeLong(fileSize == null ? 0L : fileSize);
            parcel.writeString(packageName);
            parcel.writeInt(versionCode == null ? 0 : versionCode);
            parcel.writeString(downUrl);
            parcel.writeString(bgUrl);
            parcel.writeString(introduce);
            parcel.writeString(sloganWord);
            parcel.writeString(shortName);
            parcel.writeInt(giftCount == null ? 0 : giftCount);
            parcel.writeInt(pluginCount == null ? 0 : pluginCount);
            parcel.writeInt(guideCount == null ? 0 : guideCount);
            parcel.writeInt(questionCount == null ? 0 : questionCount);
            parcel.writeInt(activityId == null ? 0 : activityId);
            parcel.writeString(activityStartTime);
            parcel.writeString(activityEndTime);
            parcel.writeInt(activityRemainCount == null ? 0 : activityRemainCount);
            // Each element goes through Parcel.writeValue, which writes an ImgShotInfo as its
            // class name followed by its own writeToParcel output.
            parcel.writeList(imgshotList);
            parcel.writeList(pkgNameList);
            parcel.writeMap(tabMap);
            // Integer[] values count as object arrays to Parcel, so they are written as object
            // arrays and read back as Object[].
            parcel.writeMap(typeMap);
            parcel.writeString(videoPicUrl);
            parcel.writeString(videoUrl);
        } catch (Exception e) {
            // Any exception, including one from an ImgShotInfo with a null number, is logged and
            // swallowed; the parcel then ends wherever writing stopped.
            CrashLogger.logError("AppPojo write to parcel error:" + e.getMessage());
        }
    }

    /**
     * Parcelable requires this public static field; it rebuilds an AppPojo from the stream that
     * writeToParcel produced.
     */
    public static final Parcelable.Creator<AppPojo> CREATOR = new Parcelable.Creator<AppPojo>() {
        @Override
        public AppPojo createFromParcel(Parcel parcel) {

            // The no-argument constructor supplies the empty lists and maps that readList and
            // readMap below fill.
            AppPojo bean = new AppPojo();
            // Reads mirror the write order exactly; each boxed field gets a non-null value, which
            // is 0 wherever the writer substituted 0 for null.
            bean.id = parcel.readInt();
            bean.forumId = parcel.readInt();
            bean.appName = parcel.readString();
            bean.iconUrl = parcel.readString();
            bean.appCate = parcel.readString();
            bean.versionName = parcel.readString();
            bean.fileSize = parcel.readLong();
            bean.packageName = parcel.readString();
            bean.versionCode = parcel.readInt();
            bean.downUrl = parcel.readString();
            bean.bgUrl = parcel.readString();
            bean.introduce = parcel.readString();
            bean.sloganWord = parcel.readString();
            bean.shortName = parcel.readString();
            bean.giftCount = parcel.readInt();
            bean.pluginCount = parcel.readInt();
            bean.guideCount = parcel.readInt();
            bean.questionCount = parcel.readInt();
            bean.activityId = parcel.readInt();
            bean.activityStartTime = parcel.readString();
            bean.activityEndTime = parcel.readString();
            bean.activityRemainCount = parcel.readInt();
            // AppPojo's class loader resolves the ImgShotInfo class named in the parcel.
            parcel.readList(bean.imgshotList, bean.getClass().getClassLoader());
            parcel.readList(bean.pkgNameList, bean.getClass().getClassLoader());
            parcel.readMap(bean.tabMap, bean.getClass().getClassLoader());
            // typeMap is read through a raw map first because its values arrive as Object[], not
            // Integer[].
            HashMap<String, Object> rawTypeMap = new HashMap<String, Object>();
            parcel.readMap(rawTypeMap, bean.getClass().getClassLoader());
            for (Map.Entry<String, Object> entry : rawTypeMap.entrySet()) {
                // Example: a written value [1, 2] arrives as Object[]{1, 2} and is copied into
                // Integer[]{1, 2}; a null value stays null, and a non-Integer element would make
                // Arrays.copyOf throw ArrayStoreException.
                Object[] values = (Object[]) entry.getValue();
                bean.typeMap.put(entry.getKey(),
                        values == null ? null : Arrays.copyOf(values, values.length, Integer[].class));
            }
            bean.videoPicUrl = parcel.readString();
            bean.videoUrl = parcel.readString();
            return bean;
        }

        @Override
        public AppPojo[] newArray(int size) {
            // Allocates the array that Parcel fills when reading an array of AppPojo.
            return new AppPojo[size];
        }
    };

    /**
     * Entry of imgshotList, built by Jackson through its annotated constructor and parcelled as an
     * element of that list.
     */
    public static class ImgShotInfo extends BasePojo implements Parcelable {

        public Integer id;
        public Integer width;
        public Integer height;
        public String downUrl;

        /**
         * Used by CREATOR, so restored entries skip checkMissing.
         */
        public ImgShotInfo() {
        }

        /**
         * As in AppPojo, absent JSON values arrive as null and are kept; checkMissing runs after
         * assignment.
         */
        public ImgShotInfo(@JsonProperty("id") Integer id,
                @JsonProperty("width") Integer width,
                @JsonProperty("height") Integer height,
                @JsonProperty("downUrl") String downUrl
        ) throws IllegalAccessException, JsonException {
            this.id = id;
            this.width = width;
            this.height = height;
            this.downUrl = downUrl;
            checkMissing();
        }

        @Override
        public int describeContents() {
            return 0;
        }

        @Override
        public void writeToParcel(Parcel parcel, int parcelableFlags) {
            // No null check and no catch here: a null id, width or height throws
            // NullPointerException on unboxing, which AppPojo's writeToParcel catches when the
            // entry is written through it.
            parcel.writeInt(id);
            parcel.writeInt(width);
            parcel.writeInt(height);
            parcel.writeString(downUrl);
        }

        public static final Parcelable.Creator<ImgShotInfo> CREATOR = new Parcelable.Creator<ImgShotInfo>() {
            @Override
            public ImgShotInfo createFromParcel(Parcel parcel) {

                ImgShotInfo bean = new ImgShotInfo();
                // Reads follow the write order: three ints, then downUrl.
                bean.id = parcel.readInt();
                bean.width = parcel.readInt();
                bean.height = parcel.readInt();
                bean.downUrl = parcel.readString();
                return bean;
            }

            @Override
            public ImgShotInfo[] newArray(int size) {
                return new ImgShotInfo[size];
            }
        };
    }
}
