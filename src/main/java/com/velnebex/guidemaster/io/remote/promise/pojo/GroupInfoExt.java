/*
 * Keeps a chat group's details as public fields named after their JSON keys. One constructor
 * leaves everything null, and the other takes each value by its key.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 群组信息. <br>
 */
public final class GroupInfoExt extends BasePojo {

    /**
     * Group details, also carried as the ext of MessagePayload. Every field is a reference type,
     * so keys absent from the JSON stay null.
     */
    public Integer topicId;
    public String headUrl;
    public String groupName;
    public String groupId;
    public String groupLogo;
    public String nickname;

    /**
     * Leaves every field null for callers that fill them one by one; the history callback treats a
     * null or empty nickname as no group details.
     */
    public GroupInfoExt(){

    }
    /**
     * Assigns all six fields without a checkMissing call.
     */
    public GroupInfoExt(
            @JsonProperty("topicId") Integer topicId,
            @JsonProperty("headUrl") String headUrl,
            @JsonProperty("groupName") String groupName,
            @JsonProperty("groupId") String groupId,
            @JsonProperty("groupLogo") String groupLogo,
            @JsonProperty("nickname") String nickname
    ) throws JsonException, IllegalAccessException {
        this.topicId = topicId;
        this.headUrl = headUrl;
        this.groupName = groupName;
        this.groupId = groupId;
        this.groupLogo = groupLogo;
        this.nickname = nickname;
    }
}
