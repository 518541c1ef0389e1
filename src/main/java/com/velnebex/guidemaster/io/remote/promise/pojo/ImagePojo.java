/*
 * Describes an image entry: its URL, pixel width and height, description text, a reply-visibility
 * value and a list of PositionedText overlays, all bound from JSON through the annotated
 * constructor. checkMissing runs once every field is set. replyVisible is a primitive int, while
 * width and height are nullable Integer objects.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import java.util.List;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 图片标签的信息.
 * 
 */
public final class ImagePojo extends BasePojo {

	public String imgUrl;

	public Integer width;

	public Integer height;

	public String despWord;

	public List<PositionedText> floatTagList;

	public int replyVisible;

	public ImagePojo(@JsonProperty("imgUrl") String imgUrl, @JsonProperty("width") Integer width, @JsonProperty("height") Integer height, @JsonProperty("despWord") String despWord,
		@JsonProperty("replyVisible") int replyVisible, @JsonProperty("floatTagList") List<PositionedText> floatTagList)
		throws IllegalAccessException, JsonException {

		this.imgUrl = imgUrl;
		this.width = width;
		this.height = height;
		this.despWord = despWord;
		this.floatTagList = floatTagList;
		this.replyVisible = replyVisible;

		checkMissing();
	}

}
