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
    long totalSize;
    long currentSize;
    DownloadSource downloader;
    String url;
    boolean paused;
    int type;
    String fileName;
    String savePath;
    FileHandle resource;
    String checksum;

    public final String getFileName() {
        return fileName;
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

    public final int getType() {
        return type;
    }

    public final String getChecksum() {
        return checksum;
    }

    public final void setUrl(String url) {
        this.url = url;
    }

    public final void setFileName(String fileName) {
        this.fileName = fileName;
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

    public final String getSavePath() {
        return savePath;
    }

    public final void setType(int type) {
        this.type = type;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel paramParcel, int paramInt) {
        paramParcel.writeInt(this.status);
        paramParcel.writeLong(this.currentSize);
        paramParcel.writeLong(this.totalSize);
        paramParcel.writeInt(this.type);
        paramParcel.writeString(this.url);
        paramParcel.writeString(this.savePath);
        paramParcel.writeString(this.fileName);
        paramParcel.writeString(this.checksum);
    }

    public final DownloadSource getDownloader() {
        return downloader;
    }

    public final void setCurrentSize(long currentSize) {
        this.currentSize = currentSize;
    }

    public final String getUrl() {
        return url;
    }

    public final void setChecksum(String checksum) {
        this.checksum = checksum;
    }

    public final void setSavePath(String savePath) {
        this.savePath = savePath;
    }

    public final void setResource(FileHandle resource) {
        this.resource = resource;
    }

    public static final Parcelable.Creator<DownloadInfo> CREATOR = ((Parcelable.Creator)(new Parcelable.Creator() {
        public final DownloadInfo createFromParcel(Parcel paramParcel) {
            DownloadInfo downloadinfo = new DownloadInfo();
            downloadinfo.setStatus(paramParcel.readInt());
            downloadinfo.setCurrentSize(paramParcel.readLong());
            downloadinfo.setTotalSize(paramParcel.readLong());
            downloadinfo.setType(paramParcel.readInt());
            downloadinfo.setUrl(paramParcel.readString());
            downloadinfo.setSavePath(paramParcel.readString());
            downloadinfo.setFileName(paramParcel.readString());
            downloadinfo.setChecksum(paramParcel.readString());
            return downloadinfo;
        }

        public final DownloadInfo[] newArray(int paramInt) {
            return new DownloadInfo[paramInt];
        }

    }));
}
