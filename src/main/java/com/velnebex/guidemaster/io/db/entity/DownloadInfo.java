/*
 * Holds the state of one file download (URL, byte counts, status, pause flag, game id, app and apk
 * names, icon URL) together with the live DownloadSource and FileHandle that serve it, and lets it
 * move between Android components as a Parcelable. writeToParcel and CREATOR.createFromParcel must
 * handle the same fields in the same order: status, currentSize, totalSize, gameId, then appName,
 * apkName, downloadUrl and iconUrl. Only those eight fields cross the parcel, so a rebuilt copy
 * has a null downloader and resource and paused set to false.
 */
package com.velnebex.guidemaster.io.db.entity;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnebex.guidemaster.io.remote.download.DownloadSource;
import com.velnebex.guidemaster.io.storage.FileHandle;

/**
 * 文件下载信息
 */
public class DownloadInfo implements Parcelable {

    int status;
    /**
     * Read through getTotalSize and set through setTotalSize; nothing here checks it against
     * currentSize.
     */
    long totalSize;
    long currentSize;
    /**
     * An in-process object reference that is never parcelled; it must be set again after an
     * instance is rebuilt from a parcel.
     */
    DownloadSource downloader;
    String appName;
    /**
     * Written only through setPaused and absent from the parcel, so a copy rebuilt by CREATOR
     * always starts unpaused.
     */
    boolean paused;
    int gameId;
    String downloadUrl;
    String apkName;
    /**
     * Like downloader, this is not written to the parcel and comes back null on the receiving
     * side.
     */
    FileHandle resource;
    String iconUrl;

    public final String getDownloadUrl() {
        return downloadUrl;
    }

    public final void setTotalSize(long totalSize) {
        this.totalSize = totalSize;
    }

    public final long getCurrentSize() {
        return currentSize;
    }

    public final FileHandle getResource() {
        return resource;
    }

    public final void setStatus(int status) {
        this.status = status;
    }

    public final void setDownloader(DownloadSource downloader) {
        this.downloader = downloader;
    }

    public final int getGameId() {
        return gameId;
    }

    public final String getIconUrl() {
        return iconUrl;
    }

    public final void setAppName(String appName) {
        this.appName = appName;
    }

    public final void setDownloadUrl(String downloadUrl) {
        this.downloadUrl = downloadUrl;
    }

    public final long getTotalSize() {
        return totalSize;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final int getStatus() {
        return status;
    }

    public final String getApkName() {
        return apkName;
    }

    public final void setGameId(int gameId) {
        this.gameId = gameId;
    }

    @Override
    public int describeContents() {
        // Returns 0 because none of the fields written to the parcel is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel parcel, int flags) {
        // The write order here is the read order in createFromParcel; currentSize goes before
        // totalSize, and swapping either side alone would exchange the two values.
        parcel.writeInt(this.status);
        parcel.writeLong(this.currentSize);
        parcel.writeLong(this.totalSize);
        parcel.writeInt(this.gameId);
        parcel.writeString(this.appName);
        parcel.writeString(this.apkName);
        parcel.writeString(this.downloadUrl);
        parcel.writeString(this.iconUrl);
    }

    public final DownloadSource getDownloader() {
        return downloader;
    }

    public final void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public final String getAppName() {
        return appName;
    }

    public final void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }

    public final void setApkName(String apkName) {
        this.apkName = apkName;
    }

    public final void setResource(FileHandle resource) {
        this.resource = resource;
    }

    /**
     * Android looks up this static field by name to rebuild instances; the raw Creator is cast to
     * the typed one.
     */
    public static final Parcelable.Creator<DownloadInfo> CREATOR = ((Parcelable.Creator)(new Parcelable.Creator() {
        public final DownloadInfo createFromParcel(Parcel parcel) {
            // The no-argument constructor leaves the unparcelled fields at their defaults: null
            // references and false.
            DownloadInfo info = new DownloadInfo();
            info.setStatus(parcel.readInt());
            info.setCurrentSize(parcel.readLong());
            info.setTotalSize(parcel.readLong());
            info.setGameId(parcel.readInt());
            info.setAppName(parcel.readString());
            info.setApkName(parcel.readString());
            info.setDownloadUrl(parcel.readString());
            info.setIconUrl(parcel.readString());
            return info;
        }

        // Returns an array of the requested size with every slot null.
        public final DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }

    }));
}
