/*
 * Carries a notice's type, pop-up flag, title, content, download and open URLs, app id and several
 * new-item and flower counters. Jackson builds it from JSON through the annotated constructor,
 * which runs checkMissing after all assignments. The CREATOR rebuilds it from an Android Parcel.
 * writeToParcel and createFromParcel share one fixed sequence of seven int slots and four string
 * slots, so any field change has to be mirrored in both, in the same position.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 公告信息POJO
 * 
 */
public class NoticePojo extends BasePojo implements Parcelable {

	/**
	 * 公告类型
	 */
	public Integer type;

	/**
	 * 是否需要弹窗提示
	 */
	public Integer needPop;

	public String title;

	/**
	 * 公告内容
	 */
	public String content;

	/**
	 * 公告中的下载地址
	 */
	public String pkgDownUrl;

	public Integer appId;

	public String openUrl;

	public Integer newCommentCount;

	public Integer newReplyCount;

	public Integer newCustomCount;

	public Integer flowerCount;

	/**
	 * Used only as the empty shell that CREATOR fills slot by slot. Every field stays null until
	 * it is read.
	 */
	public NoticePojo() {
	}

	public NoticePojo(@JsonProperty("type") Integer type, @JsonProperty("needPop") Integer needPop, @JsonProperty("title") String title, @JsonProperty("content")
		String content, @JsonProperty("pkgDownUrl") String pkgDownUrl, @JsonProperty("appId") Integer appId, @JsonProperty("openUrl") String openUrl,
		@JsonProperty("newCommentCount") Integer newCommentCount, @JsonProperty("newReplyCount") Integer newReplyCount, @JsonProperty("newCustomCount")
		Integer newCustomCount, @JsonProperty("flowerCount") Integer flowerCount)
		throws IllegalAccessException, JsonException {

		this.type = type;
		this.needPop = needPop;
		this.title = title;
		this.content = content;
		this.pkgDownUrl = pkgDownUrl;
		this.appId = appId;
		this.openUrl = openUrl;
		this.newCommentCount = newCommentCount;
		this.newReplyCount = newReplyCount;
		this.newCustomCount = newCustomCount;
		this.flowerCount = flowerCount;

		// Called after all eleven assignments, so it runs against the fully populated object. Per
		// the constructor's throws clause it can raise IllegalAccessException or JsonException,
		// which aborts construction.
		checkMissing();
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
		// type, needPop, appId and the four counters are auto-unboxed into int slots, so each must
		// be non-null before parceling or a NullPointerException is thrown. The three string
		// fields and openUrl may be null.
		dest.writeInt(type);
		dest.writeInt(needPop);
		dest.writeString(title);
		dest.writeString(content);
		dest.writeString(pkgDownUrl);
		dest.writeInt(appId);
		dest.writeString(openUrl);
		dest.writeInt(newCommentCount);
		dest.writeInt(newReplyCount);
		dest.writeInt(newCustomCount);
		dest.writeInt(flowerCount);
	}

	/**
	 * Reads back in the exact order writeToParcel wrote: int, int, string, string, string, int,
	 * string, then four ints. Swapping two reads of different kinds desynchronizes every later
	 * field.
	 */
	public static final Parcelable.Creator<NoticePojo> CREATOR = new Parcelable.Creator<NoticePojo>() {

		@Override
		public NoticePojo createFromParcel(Parcel source) {
			NoticePojo upgradePojo = new NoticePojo();
			upgradePojo.type = source.readInt();
			upgradePojo.needPop = source.readInt();
			upgradePojo.title = source.readString();
			upgradePojo.content = source.readString();
			upgradePojo.pkgDownUrl = source.readString();
			upgradePojo.appId = source.readInt();
			upgradePojo.openUrl = source.readString();
			upgradePojo.newCommentCount = source.readInt();
			upgradePojo.newReplyCount = source.readInt();
			upgradePojo.newCustomCount = source.readInt();
			upgradePojo.flowerCount = source.readInt();
			return upgradePojo;
		}

		@Override
		public NoticePojo[] newArray(int size) {
			return new NoticePojo[size];
		}
	};
}
