/*
 * Carries a group's mute and join flags, member counts, texts, logo, linked game and forum ids and
 * open times. Jackson builds it from JSON through the annotated constructor, and the CREATOR
 * builds it from an Android Parcel. writeToParcel and createFromParcel walk the same twenty fields
 * in the same order, mixing int, long and string slots, so adding, removing or reordering a field
 * means changing both together. The JSON constructor runs no check after assigning, so a property
 * absent from the JSON is stored as null.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 圈子信息POJO
 * 
 */
public class GroupInfoPojo extends BasePojo implements Parcelable {

	public Integer groupMute;

	public Integer isJoin;

	public Integer isRemove;

	public Integer categoryId;

	public Integer topicId;

	public Integer curMember;

	public Integer maxMember;

	public String groupLogo;

	public String introduction;

	public String notice;

	/**
	 * Starts at 0L, but only instances made with the no-arg constructor keep that value. The JSON
	 * constructor always overwrites it, with null when the property is absent.
	 */
	public Long noticeModifyTime = 0L;

	public String title;

	public Integer gameId;

	public Integer guideCount;

	public String gameLogoUrl;

	public Integer forumId;

	public Integer accountMute;

	public String accountOpenTime;

	public Integer deviceMute;

	public String deviceOpenTime;

	/**
	 * Used by CREATOR, which then fills every field from the parcel. Until then all fields other
	 * than noticeModifyTime are null.
	 */
	public GroupInfoPojo() {
	}

	public GroupInfoPojo(@JsonProperty("groupMute") Integer groupMute, @JsonProperty("isJoin") Integer isJoin, @JsonProperty("isRemove")
		Integer isRemove, @JsonProperty("categoryId") Integer categoryId, @JsonProperty("topicId") Integer topicId, @JsonProperty("curMember")
		Integer curMember, @JsonProperty("maxMember") Integer maxMember, @JsonProperty("groupLogo") String groupLogo,
		@JsonProperty("introduction") String introduction, @JsonProperty("notice") String notice, @JsonProperty("noticeModifyTime")
		Long noticeModifyTime, @JsonProperty("title") String title, @JsonProperty("gameId") Integer gameId, @JsonProperty("guideCount")
		Integer guideCount, @JsonProperty("gameLogoUrl") String gameLogoUrl, @JsonProperty("forumId") Integer forumId, @JsonProperty("accountMute")
		Integer accountMute, @JsonProperty("accountOpenTime") String accountOpenTime, @JsonProperty("deviceMute") Integer deviceMute, @JsonProperty("deviceOpenTime")
		String deviceOpenTime) throws IllegalAccessException, JsonException {

		this.groupMute = groupMute;
		this.isJoin = isJoin;
		this.isRemove = isRemove;
		this.categoryId = categoryId;
		this.topicId = topicId;
		this.curMember = curMember;
		this.maxMember = maxMember;
		this.groupLogo = groupLogo;
		this.introduction = introduction;
		this.notice = notice;
		this.noticeModifyTime = noticeModifyTime;
		this.title = title;
		this.gameId = gameId;
		this.guideCount = guideCount;
		this.gameLogoUrl = gameLogoUrl;
		this.forumId = forumId;
		this.accountMute = accountMute;
		this.accountOpenTime = accountOpenTime;
		this.deviceMute = deviceMute;
		this.deviceOpenTime = deviceOpenTime;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Every Integer and Long field is auto-unboxed here, so each must be non-null before
		// parceling or the write throws NullPointerException; the string slots accept null. The
		// order of these writes is the layout that createFromParcel reads back.
		dest.writeInt(groupMute);
		dest.writeInt(isJoin);
		dest.writeInt(isRemove);
		dest.writeInt(categoryId);
		dest.writeInt(topicId);
		dest.writeInt(curMember);
		dest.writeInt(maxMember);
		dest.writeString(groupLogo);
		dest.writeString(introduction);
		dest.writeString(notice);
		dest.writeLong(noticeModifyTime);
		dest.writeString(title);
		dest.writeInt(gameId);
		dest.writeInt(guideCount);
		dest.writeString(gameLogoUrl);
		dest.writeInt(forumId);
		dest.writeInt(accountMute);
		dest.writeString(accountOpenTime);
		dest.writeInt(deviceMute);
		dest.writeString(deviceOpenTime);
	}

	/**
	 * Rebuilds an instance by reading the slots in exactly the order writeToParcel wrote them. A
	 * single mismatch shifts every later field onto the wrong slot.
	 */
	public static final Parcelable.Creator<GroupInfoPojo> CREATOR = new Parcelable.Creator<GroupInfoPojo>() {

		@Override
		public GroupInfoPojo createFromParcel(Parcel source) {
			GroupInfoPojo tagInfoPojo = new GroupInfoPojo();
			tagInfoPojo.groupMute = source.readInt();
			tagInfoPojo.isJoin = source.readInt();
			tagInfoPojo.isRemove = source.readInt();
			tagInfoPojo.categoryId = source.readInt();
			tagInfoPojo.topicId = source.readInt();
			tagInfoPojo.curMember = source.readInt();
			tagInfoPojo.maxMember = source.readInt();
			tagInfoPojo.groupLogo = source.readString();
			tagInfoPojo.introduction = source.readString();
			tagInfoPojo.notice = source.readString();
			// noticeModifyTime is the only long slot. Reading it with readInt would misalign every
			// field after it.
			tagInfoPojo.noticeModifyTime = source.readLong();
			tagInfoPojo.title = source.readString();
			tagInfoPojo.gameId = source.readInt();
			tagInfoPojo.guideCount = source.readInt();
			tagInfoPojo.gameLogoUrl = source.readString();
			tagInfoPojo.forumId = source.readInt();
			tagInfoPojo.accountMute = source.readInt();
			tagInfoPojo.accountOpenTime = source.readString();
			tagInfoPojo.deviceMute = source.readInt();
			tagInfoPojo.deviceOpenTime = source.readString();
			return tagInfoPojo;
		}

		@Override
		public GroupInfoPojo[] newArray(int size) {
			// Part of the Parcelable.Creator contract, so that typed arrays of this class can be
			// unparceled.
			return new GroupInfoPojo[size];
		}
	};
}
