/*
 * Carries one video's identity, source, position, playing flag and shape between players, and
 * crosses intent or process boundaries as a Parcel. The private constructor reads the fields in
 * exactly the order writeToParcel writes them, so a new field must go in the same place in both.
 */
package com.velnebex.guidemaster.media;

import android.net.Uri;
import android.os.Parcel;
import android.os.Parcelable;

/**
 * What a player plays and where it is: handed between the page's player and the floating window.
 */
public class VideoPlayInfo implements Parcelable {
    public long videoId;
    public String title;
    public Uri videoUri;
    /** The page the video uri is resolved from when videoUri is not known yet. */
    public String pageUrl;
    public boolean playing;
    /** Playback position in milliseconds. */
    public int position;
    /** Width to height; the floating window sizes itself by it. */
    public float aspectRatio;

    public VideoPlayInfo() {
    }

    private VideoPlayInfo(Parcel in) {
        videoId = in.readLong();
        title = in.readString();
        // Uri's own class loader is needed to rebuild the stored Uri.
        videoUri = in.readParcelable(Uri.class.getClassLoader());
        pageUrl = in.readString();
        // The boolean travels as an int, 1 for true and 0 for false.
        playing = in.readInt() == 1;
        position = in.readInt();
        aspectRatio = in.readFloat();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(videoId);
        dest.writeString(title);
        dest.writeParcelable(videoUri, flags);
        dest.writeString(pageUrl);
        dest.writeInt(playing ? 1 : 0);
        dest.writeInt(position);
        dest.writeFloat(aspectRatio);
    }

    public static final Parcelable.Creator<VideoPlayInfo> CREATOR = new Parcelable.Creator<VideoPlayInfo>() {
        @Override
        public VideoPlayInfo createFromParcel(Parcel in) {
            return new VideoPlayInfo(in);
        }

        @Override
        public VideoPlayInfo[] newArray(int size) {
            return new VideoPlayInfo[size];
        }
    };
}
