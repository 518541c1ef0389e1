/*
 * Represents a user account: identity, session token, profile texts, social and score counters,
 * binding flags, hxUuid and hxPassword, and a game list. It can come from JSON through the
 * annotated constructor, from plain constructors, or from a Parcel through CREATOR. copyTo pushes
 * the current values into another existing instance. writeToParcel and createFromParcel share one
 * ordered sequence of twenty-two slots. isUsing, gameList and headIconId are outside that
 * sequence, so an unparceled copy has them at their declared defaults.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 账号信息
 * 
 */
public class UserPojo extends BasePojo implements Parcelable {

	// ---------------------------------------------------------

	/** 性别，0保密，1男，2女 */
	public static final int GENDER_OTHER = 0;

	/** 性别，0保密，1男，2女 */
	public static final int GENDER_MALE = 1;

	/** 性别，0保密，1男，2女 */
	public static final int GENDER_FEMALE = 2;

	// ---------------------------------------------------------

	public int headIconId;

	/** 用户ID */
	public Integer uid;

	/** token */
	public String sid;

	/** 账号名称 */
	public String accountName;

	/** 昵称 */
	public String nickName;

	/** 绑定的手机号 */
	public String bindPhone;

	/** 头像ICON */
	public String headIcon;

	/** 心情 */
	public String mood;

	/** 关注数 */
	public Integer followCount = 0;

	/** 粉丝数 */
	public Integer fansCount = 0;

	/** 积分 */
	public Integer coin = 0;

	/** 提问数 */
	public Integer questionCount = 0;

	/** 回复数 */
	public Integer replyCount = 0;

	/** 性别，0保密，1男，2女 */
	public Integer gender = 0;

	/** 是否绑定了新浪微博 */
	public Integer isBindSina = 0;

	/** 是否绑定了qq帐户 */
	public Integer isBindQQ = 0;

	/** 是否在线 */
	public Integer isOnline = 0;
	/** 是否正在被使用，0不使用，1使用 */
	public Integer isUsing = 0;

	/** 管理员标志位 */
	public Integer management = 0;

	/** 环信账号 */
	public String hxUuid;

	/** 环信密码 */
	public String hxPassword;

	/** 是否绑定手机号 */
	public int isBindMobile;
	/** 收到的鲜花数 */
	public int flowerCount;



	/**
	 * Set only by the JSON constructor. The plain constructors, copyTo and parceling leave it
	 * untouched or null.
	 */
	public List<GameSummary> gameList;

	/** 是否已关注 */
	public int isFollow;

	// ---------------------------------------------------------

	public UserPojo() {
	}

	/**
	 * Fills only uid. Every other field keeps its declared default: the counters and flags are 0,
	 * and the strings and gameList are null.
	 */
	public UserPojo(int uid){
		this.uid = uid;
	}
	/**
	 * Has no JSON annotations and runs no checkMissing. isUsing comes from the caller here, and
	 * gameList and isFollow are left at null and 0. The Integer isBindMobile is auto-unboxed into
	 * an int field, so passing null throws NullPointerException.
	 */
	public UserPojo(Integer uid, String sid, String accountName, String nickName, String bindPhone, String headIcon, String mood, Integer followCount, Integer fansCount, Integer coin, Integer questionCount, Integer replyCount, Integer gender, Integer isBindSina, Integer isBindQQ, Integer isOnline, Integer isUsing, Integer management, String hxUuid, String hxPassword, Integer isBindMobile, int flowerCount) {
		this.uid = uid;
		this.sid = sid;
		this.accountName = accountName;
		this.nickName = nickName;
		this.bindPhone = bindPhone;
		this.headIcon = headIcon;
		this.mood = mood;
		this.followCount = followCount;
		this.fansCount = fansCount;
		this.coin = coin;
		this.questionCount = questionCount;
		this.replyCount = replyCount;
		this.gender = gender;
		this.isBindSina = isBindSina;
		this.isBindQQ = isBindQQ;
		this.isOnline = isOnline;
		this.isUsing = isUsing;
		this.management = management;
		this.hxUuid = hxUuid;
		this.hxPassword = hxPassword;
		this.isBindMobile = isBindMobile;
		this.flowerCount = flowerCount;
	}

	/**
	 * Jackson binds each named property to its parameter. Boxed parameters absent from the JSON
	 * arrive as null and replace the field defaults of 0.
	 */
	public UserPojo(@JsonProperty("uid") Integer uid, @JsonProperty("sid") String sid, @JsonProperty("accountName")
		String accountName, @JsonProperty("nickName") String nickName, @JsonProperty("bindPhone") String bindPhone, @JsonProperty("headIcon")
		String headIcon, @JsonProperty("mood") String mood, @JsonProperty("followCount") Integer followCount, @JsonProperty("fansCount")
		Integer fansCount, @JsonProperty("coin") Integer coin, @JsonProperty("questionCount") Integer questionCount, @JsonProperty("replyCount")
		Integer replyCount, @JsonProperty("gender") Integer gender, @JsonProperty("isBindSina") Integer isBindSina, @JsonProperty("isBindQQ")
		Integer isBindQQ, @JsonProperty("isOnline") Integer isOnline, @JsonProperty("management") Integer management, @JsonProperty("hxUuid")
		String hxUuid, @JsonProperty("hxPassword") String hxPassword, @JsonProperty("gameList") List<GameSummary> gameList,
		@JsonProperty("isFollow") int isFollow, @JsonProperty("isBindMobile") int isBindMobile, @JsonProperty("flowerCount") int flowerCount)
		throws IllegalAccessException, JsonException {

		this.uid = uid;
		this.sid = sid;
		this.accountName = accountName;
		this.nickName = nickName;
		this.bindPhone = bindPhone;
		this.headIcon = headIcon;
		this.mood = mood;
		this.followCount = followCount;
		this.fansCount = fansCount;
		this.coin = coin;
		this.questionCount = questionCount;
		this.replyCount = replyCount;
		this.gender = gender;
		this.isBindSina = isBindSina;
		this.isBindQQ = isBindQQ;
		this.isOnline = isOnline;
		this.management = management;
		// isUsing is not read from JSON. Every instance built here is marked 1, which the field's
		// own comment defines as in use.
		this.isUsing = 1;
		this.hxUuid = hxUuid;
		this.hxPassword = hxPassword;
		this.gameList = gameList;
		this.isFollow = isFollow;
		this.isBindMobile = isBindMobile;
		this.flowerCount = flowerCount;

		// Runs last, so it inspects the object with every field, including the forced isUsing,
		// already set.
		checkMissing();
	}

	/**
	 * Overwrites the target's fields with this object's values, so other holders of that target
	 * see the change at once. A null target is silently ignored. gameList and headIconId are not
	 * copied and keep whatever the target already had.
	 */
	public void copyTo(UserPojo userPojo){
		if(null == userPojo)
			return;

		userPojo.uid = uid;
		userPojo.sid = sid;
		userPojo.accountName = accountName;
		userPojo.nickName = nickName;
		userPojo.bindPhone = bindPhone;
		userPojo.headIcon = headIcon;
		userPojo.mood = mood;
		userPojo.followCount = followCount;
		userPojo.fansCount = fansCount;
		userPojo.coin = coin;
		userPojo.questionCount = questionCount;
		userPojo.replyCount = replyCount;
		userPojo.gender = gender;
		userPojo.isBindSina = isBindSina;
		userPojo.isBindQQ = isBindQQ;
		userPojo.isOnline = isOnline;
		userPojo.isUsing = isUsing;
		userPojo.management = management;
		userPojo.hxUuid = hxUuid;
		userPojo.hxPassword = hxPassword;
		userPojo.isFollow = isFollow;
		userPojo.isBindMobile = isBindMobile;
		userPojo.flowerCount = flowerCount;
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
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		// Concatenates the current field values, printing null for unset boxed fields. gameList
		// and headIconId are not included.
		return "AccountInfo [uid=" + uid + ", sid=" + sid + ", accountName=" + accountName + ", nickName=" + nickName + ", bindPhone=" + bindPhone + ", headIcon=" + headIcon
			+ ", mood=" + mood + ", followCount=" + followCount + ", fansCount=" + fansCount + ", coin=" + coin + ", questionCount=" + questionCount + ", replyCount="
			+ replyCount + ", gender=" + gender + ", isBindSina=" + isBindSina + ", isBindQQ=" + isBindQQ + ", isOnline=" + isOnline + ", isOsing=" + isUsing + ", management="
			+ management + ", hxUuid=" + hxUuid + ", hxPassword=" + hxPassword + ", isFollow="+ isFollow + ", isBindMobile=" + isBindMobile
			+ ", flowerCount=" + flowerCount + "]";
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// uid and the boxed counters and flags are auto-unboxed. The counters start at 0, but uid
		// has no default and the JSON constructor can set any of them to null, which makes
		// writeInt throw NullPointerException. isUsing, gameList and headIconId are not written.
		dest.writeInt(uid);
		dest.writeString(sid);
		dest.writeString(accountName);
		dest.writeString(nickName);
		dest.writeString(bindPhone);
		dest.writeString(headIcon);
		dest.writeString(mood);
		dest.writeInt(followCount);
		dest.writeInt(fansCount);
		dest.writeInt(coin);
		dest.writeInt(questionCount);
		dest.writeInt(replyCount);
		dest.writeInt(gender);
		dest.writeInt(isBindSina);
		dest.writeInt(isBindQQ);
		dest.writeInt(isOnline);
		dest.writeInt(management);
		dest.writeString(hxUuid);
		dest.writeString(hxPassword);
		dest.writeInt(isFollow);
		dest.writeInt(isBindMobile);
		dest.writeInt(flowerCount);

	}

	public static final Parcelable.Creator<UserPojo> CREATOR = new Parcelable.Creator<UserPojo>() {

		@Override
		public UserPojo createFromParcel(Parcel source) {
			// Reads the twenty-two slots in the order writeToParcel wrote them. Fields never
			// written keep their defaults, so an unparceled user has isUsing 0 even if the
			// original had 1.
			UserPojo accountInfo = new UserPojo();
			accountInfo.uid = source.readInt();
			accountInfo.sid = source.readString();
			accountInfo.accountName = source.readString();
			accountInfo.nickName = source.readString();
			accountInfo.bindPhone = source.readString();
			accountInfo.headIcon = source.readString();
			accountInfo.mood = source.readString();
			accountInfo.followCount = source.readInt();
			accountInfo.fansCount = source.readInt();
			accountInfo.coin = source.readInt();
			accountInfo.questionCount = source.readInt();
			accountInfo.replyCount = source.readInt();
			accountInfo.gender = source.readInt();
			accountInfo.isBindSina = source.readInt();
			accountInfo.isBindQQ = source.readInt();
			accountInfo.isOnline = source.readInt();
			accountInfo.management = source.readInt();
			accountInfo.hxUuid = source.readString();
			accountInfo.hxPassword = source.readString();
			accountInfo.isFollow = source.readInt();
			accountInfo.isBindMobile = source.readInt();
			accountInfo.flowerCount = source.readInt();
			return accountInfo;
		}

		@Override
		public UserPojo[] newArray(int size) {
			// Part of the Parcelable.Creator contract, so that typed UserPojo arrays can be
			// unparceled.
			return new UserPojo[size];
		}
	};
}
