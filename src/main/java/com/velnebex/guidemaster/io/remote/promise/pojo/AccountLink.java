/*
 * Holds an account string with its url, filled by Jackson through the annotated constructor or
 * left null by the empty one.
 */
package com.velnebex.guidemaster.io.remote.promise.pojo;

import com.velnebex.guidemaster.io.remote.promise.callback.JsonException;

import org.codehaus.jackson.annotate.JsonProperty;

/**
 * 账户及其链接. <br>
 */
public final class AccountLink extends BasePojo {
    public String account;
    public String url;

    public AccountLink(){

    }

    /**
     * checkMissing runs last so that it sees both fields already assigned.
     */
    public AccountLink(
            @JsonProperty("account") String account,
            @JsonProperty("url") String url
    ) throws JsonException, IllegalAccessException {
        this.account = account;
        this.url = url;
        checkMissing();
    }
}
