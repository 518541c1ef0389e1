package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 成功结果的信息.
 * 
 */
public final class SuccessPojo extends BasePojo {

	public Long successId;

	public Integer floor;

	/**
	 * Jackson binds "successId" and "floor". checkMissing runs only once both fields hold their
	 * values.
	 */
	public SuccessPojo(@JsonProperty("successId") Long successId, @JsonProperty("floor") Integer floor)
		throws IllegalAccessException, JsonException {

		this.successId = successId;
		this.floor = floor;

		checkMissing();
	}

}
