/*
 * Holds one game's record as eight nullable fields, Integer ids and counts, two strings and a list
 * of package name strings, all supplied by Jackson through the annotated constructor; there is no
 * empty constructor.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import java.util.ArrayList;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 游戏信息. <br>
 */
public final class GameInfo extends BasePojo {
    public Integer gameId;
    public Integer forumId;
    public String packageName;
    public String gameName;
    public Integer guideCount;
    public Integer questionCount;
    public Integer gameZone;
    /**
     * Declared as ArrayList rather than List, so Jackson builds an ArrayList for it and callers
     * may rely on that concrete type; a missing key leaves it null, not empty.
     */
    public ArrayList<String> aiderPkgList;

    public GameInfo(@JsonProperty("gameId") Integer gameId,
                    @JsonProperty("forumId") Integer forumId,
                    @JsonProperty("packageName") String packageName,
                    @JsonProperty("gameName") String gameName,
                    @JsonProperty("guideCount") Integer guideCount,
                    @JsonProperty("questionCount") Integer questionCount,
                    @JsonProperty("gameZone") Integer gameZone,
                    @JsonProperty("aiderPkgList") ArrayList<String> aiderPkgList
    ) throws IllegalAccessException, JsonException {
        this.gameId = gameId;
        this.forumId = forumId;
        this.packageName = packageName;
        this.gameName = gameName;
        this.guideCount = guideCount;
        this.questionCount = questionCount;
        this.gameZone = gameZone;
        this.aiderPkgList = aiderPkgList;
        checkMissing();
    }
}
