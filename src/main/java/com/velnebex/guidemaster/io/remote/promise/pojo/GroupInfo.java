/*
 * Group record passed between Android components as a Parcelable. Unlike the pojo classes, it
 * neither extends BasePojo nor carries Jackson annotations, and its constructor runs no checks.
 * writeToParcel and CREATOR share one field order.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

public class GroupInfo implements Parcelable{
    public Integer categoryId;
    public Integer topicId;
    public Integer curMember;
    public Integer maxMember;
    public String groupLogo;
    public String introduction;
    public String notice;
    public String title;
    public Integer gameId;
    public String gameLogoUrl;
    
    /**
     * Used by CREATOR, which then sets every field from the parcel.
     */
    public GroupInfo() {
        
    }
    
    public GroupInfo(Integer categoryId,
            Integer topicId,
            Integer curMember,
            Integer maxMember,
            String groupLogo,
            String introduction,
            String notice,
            String title,
            Integer gameId,
            String gameLogoUrl){
        this.categoryId = categoryId;
        this.topicId = topicId;
        this.curMember = curMember;
        this.maxMember = maxMember;
        this.groupLogo = groupLogo;
        this.introduction = introduction;
        this.notice = notice;
        this.title = title;
        this.gameId = gameId;
        this.gameLogoUrl = gameLogoUrl;
    }
    
    /**
     * No file descriptors are written, so no content flags are set.
     */
    public int describeContents(){
        return 0;
    }    
    
    public void writeToParcel(Parcel parcel, int flag){
        // Integer fields are unboxed with no null check or catch, so a null categoryId, topicId,
        // curMember, maxMember or gameId throws NullPointerException and ends the write.
        parcel.writeInt(categoryId);
        parcel.writeInt(topicId);
        parcel.writeInt(curMember);
        parcel.writeInt(maxMember);
        parcel.writeString(groupLogo);
        parcel.writeString(introduction);
        parcel.writeString(notice);
        parcel.writeString(title);
        // gameId is written after title, between the strings, and the reader takes it at the same
        // point.
        parcel.writeInt(gameId);
        parcel.writeString(gameLogoUrl);
    }

    public static final Parcelable.Creator<GroupInfo> CREATOR = new Creator<GroupInfo>() {
        public GroupInfo createFromParcel(final Parcel parcel) {
            final GroupInfo bean = new GroupInfo();
            // Reads mirror the write order: four ints, four strings, an int, a string.
            bean.categoryId = parcel.readInt();
            bean.topicId = parcel.readInt();
            bean.curMember = parcel.readInt();
            bean.maxMember = parcel.readInt();
            bean.groupLogo = parcel.readString();
            bean.introduction = parcel.readString();
            bean.notice = parcel.readString();
            bean.title = parcel.readString();
            bean.gameId = parcel.readInt();
            bean.gameLogoUrl = parcel.readString();
            return bean;
        }

        @Override
        public GroupInfo[] newArray(final int size) {
            return new GroupInfo[size];
        }
    };
    
}
