package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 回复的信息.
 * 
 */
public final class ReplyPojo extends BasePojo {

	public Long replyId;

	public Integer floor;

	/**
	 * Jackson builds this from the "replyId" and "floor" keys. checkMissing runs after both are
	 * assigned.
	 */
	public ReplyPojo(@JsonProperty("replyId") Long replyId, @JsonProperty("floor") Integer floor)
		throws IllegalAccessException, JsonException {

		this.replyId = replyId;
		this.floor = floor;

		checkMissing();
	}

}
