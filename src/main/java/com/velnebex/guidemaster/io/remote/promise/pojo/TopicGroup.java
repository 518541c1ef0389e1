/*
 * Links an Integer topicId with a String groupId, bound by key through the annotated constructor;
 * because the two ids have different types, passing them in the wrong order fails to compile.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 话题和群组关系. <br>
 */
public final class TopicGroup extends BasePojo {

    public Integer topicId;
    public String groupId;

    public TopicGroup(){

    }

    public TopicGroup(
            @JsonProperty("topicId") Integer topicId,
            @JsonProperty("groupId") String groupId
    ) throws IllegalAccessException, JsonException {
        this.topicId = topicId;
        this.groupId = groupId;
    }
}
