package com.velnebex.guidemaster.io.remote.promise.pojo;

import java.util.Map;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 子分类的信息.
 * 
 */
public final class SubClassificationPojo extends BasePojo {

	public Map<String, Integer> subCalssification;

	/**
	 * The JSON key is "subClassification" and the field is spelled differently. Renaming the field
	 * leaves the binding unchanged.
	 */
	public SubClassificationPojo(@JsonProperty("subClassification") Map<String, Integer> subCalssification)
		throws IllegalAccessException, JsonException {

		this.subCalssification = subCalssification;

		checkMissing();
	}

}
