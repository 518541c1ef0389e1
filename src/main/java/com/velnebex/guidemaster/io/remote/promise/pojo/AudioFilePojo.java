/*
 * Holds one audio item's number, size, duration in seconds, key, file id and source string as
 * Jackson binds them from JSON. The annotated constructor stores each named property and then
 * calls the inherited checkMissing last, so that check sees every field already assigned.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 语音标签的信息.
 * 
 */
public final class AudioFilePojo extends BasePojo {

	public Integer no;

	public Long size;

	public Long seconds;

	public String key;

	public String fileId;

	public String src;

	public AudioFilePojo(@JsonProperty("no") Integer no, @JsonProperty("size") Long size, @JsonProperty("seconds") Long seconds, @JsonProperty("key") String key,
		@JsonProperty("fileId") String fileId, @JsonProperty("src") String src)
		throws IllegalAccessException, JsonException {

		this.no = no;
		this.size = size;
		this.seconds = seconds;
		this.key = key;
		this.fileId = fileId;
		this.src = src;

		checkMissing();
	}

}
