/*
 * Serves both as a search query built from a type and a keyword, and as one search hit read from
 * JSON with the game, guide, user and question it points to. The query constructor fills only type
 * and one text field, while the JSON constructor assigns every field and then calls checkMissing.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

public final class SearchResult extends BasePojo {
    /**
     * These are not final, so they are not compile-time constants. They cannot serve as case
     * labels and can be reassigned at run time.
     */
    public static int SEARCH_TYPE_GUIDE = 1;
    public static int SEARCH_TYPE_POST = 2;
    public static int SEARCH_TYPE_FORUM = 3;
    public static int SEARCH_TYPE_USER = 4;
    public static int SEARCH_TYPE_TOPIC = 5;
    /**
     * Hit fields; the ids are boxed, so a key absent from the reply passes null rather than 0.
     */
    public String title;
    public Integer type;
    public String gameName;
    public Long guideId;
    public Integer gameId;
    public Integer userId;
    public String nickName;
    public Long questionId;


    /**
     * Unboxes type, so a null type throws NullPointerException. Whichever of title and nickName is
     * not set stays null. There is no checkMissing call and no checked exception to catch.
     */
    public SearchResult(Integer type, String keyword) {
        this.type = type;

        // type 3 searches by nickname, every other type by title
        if (type.intValue() == 3) nickName = keyword;
        else title = keyword;
    }

    /**
     * The JSON side: each argument is the value under the key in its annotation.
     */
    public SearchResult(
            @JsonProperty("title") String title,
            @JsonProperty("type") Integer type,
            @JsonProperty("gameName") String gameName,
            @JsonProperty("guideId") Long guideId,
            @JsonProperty("gameId") Integer gameId,
            @JsonProperty("userId") Integer userId,
            @JsonProperty("nickName") String nickName,
            @JsonProperty("questionId") Long questionId)
            throws IllegalAccessException, JsonException {
        this.title = title;
        this.type = type;
        this.gameName = gameName;
        this.guideId = guideId;
        this.gameId = gameId;
        this.userId = userId;
        this.nickName = nickName;
        this.questionId = questionId;
        // Runs after every assignment, so it sees the final field values.
        checkMissing();
    }
}
