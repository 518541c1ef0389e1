/*
 * Describes an available app update: whether a new version exists, its code, name and build, the
 * download URL, a force flag and the description text. The JSON constructor assigns all seven
 * fields and then calls checkMissing. writeToParcel and the CREATOR move the same seven fields
 * through a Parcel in identical order: int, int, three strings, int, string.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 升级信息POJO
 * 
 */
public class UpgradePojo extends BasePojo implements Parcelable {

	/**
	 * 是否存在新版本
	 */
	public Integer existNew;

	public Integer newVc;

	/**
	 * 新版本的名称
	 */
	public String newVn;

	public String newBuild;

	/**
	 * 下载地址
	 */
	public String downUrl;

	/**
	 * 是否强制升级
	 */
	public Integer isForce;

	/**
	 * 更新描述
	 */
	public String updateDesp;

	/**
	 * Gives CREATOR an empty instance to fill. All fields are null until read from the parcel.
	 */
	public UpgradePojo() {
	}

	public UpgradePojo(@JsonProperty("existNew") Integer existNew, @JsonProperty("newVc") Integer newVc, @JsonProperty("newVn")
		String newVn, @JsonProperty("newBuild") String newBuild, @JsonProperty("downUrl") String downUrl, @JsonProperty("isForce") Integer isForce,
		@JsonProperty("updateDesp") String updateDesp)
		throws IllegalAccessException, JsonException {

		this.existNew = existNew;
		this.newVc = newVc;
		this.newVn = newVn;
		this.newBuild = newBuild;
		this.downUrl = downUrl;
		this.isForce = isForce;
		this.updateDesp = updateDesp;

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
		// existNew, newVc and isForce are unboxed into int slots and must be non-null here. The
		// four string fields tolerate null.
		dest.writeInt(existNew);
		dest.writeInt(newVc);
		dest.writeString(newVn);
		dest.writeString(newBuild);
		dest.writeString(downUrl);
		dest.writeInt(isForce);
		dest.writeString(updateDesp);
	}

	/**
	 * Each read mirrors one write in writeToParcel. For example, isForce is the sixth slot, so it
	 * is read after downUrl and before updateDesp.
	 */
	public static final Parcelable.Creator<UpgradePojo> CREATOR = new Parcelable.Creator<UpgradePojo>() {

		@Override
		public UpgradePojo createFromParcel(Parcel source) {
			UpgradePojo upgradePojo = new UpgradePojo();
			upgradePojo.existNew = source.readInt();
			upgradePojo.newVc = source.readInt();
			upgradePojo.newVn = source.readString();
			upgradePojo.newBuild = source.readString();
			upgradePojo.downUrl = source.readString();
			upgradePojo.isForce = source.readInt();
			upgradePojo.updateDesp = source.readString();
			return upgradePojo;
		}

		@Override
		public UpgradePojo[] newArray(int size) {
			return new UpgradePojo[size];
		}
	};
}
