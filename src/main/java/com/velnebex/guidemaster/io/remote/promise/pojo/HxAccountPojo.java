/*
 * Holds an hxUuid and hxPassword pair. The annotated constructor binds it from JSON, or the
 * setters fill a no-arg instance. The fields are package-private, so code outside this package
 * uses only the final getters and setters, and no check runs after construction.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 环信账号信息.
 * 
 */
public final class HxAccountPojo extends BasePojo {

	String hxUuid;

	String hxPassword;

	public HxAccountPojo() {
	}

	public HxAccountPojo(@JsonProperty("hxUuid") String hxUuid, @JsonProperty("hxPassword") String hxPassword) {
		this.hxUuid = hxUuid;
		this.hxPassword = hxPassword;
	}

	public final String getHxPassword() {
		return hxPassword;
	}

	public final String getHxUuid() {
		return hxUuid;
	}

	public final void setHxPassword(String hxPassword) {
		this.hxPassword = hxPassword;
	}

	public final void setHxUuid(String hxUuid) {
		this.hxUuid = hxUuid;
	}

}
