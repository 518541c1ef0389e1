/*
 * Holds the result flag and the logo string returned for a group logo. The JSON constructor
 * assigns both fields and then calls checkMissing, so that check sees the complete object.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 圈子头像的结果信息.
 * 
 */
public final class GroupLogoPojo extends BasePojo {

	public Boolean result;

	public String groupLogo;

	public GroupLogoPojo(@JsonProperty("result") Boolean result, @JsonProperty("groupLogo") String groupLogo)
		throws IllegalAccessException, JsonException {

		this.result = result;
		this.groupLogo = groupLogo;

		checkMissing();
	}

}
