/*
 * Reads the session id and user id from the app's current user on each call, giving an empty
 * string and 0 when no user is set.
 */
package com.velnebex.guidemaster.io.remote.promise.param;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;

import org.codehaus.jackson.annotate.JsonIgnoreProperties;

/**
 * Jackson ignores any property named userInfo for this type.
 */
@JsonIgnoreProperties("userInfo")
public class UserParams implements Params {
    public String getSid() {
        UserPojo curUser = GuideMasterApp.getInstance().getCurrentUser();
        return curUser == null ? "" : curUser.sid;
    }

    public int getUid() {
        UserPojo curUser = GuideMasterApp.getInstance().getCurrentUser();
        return curUser == null ? 0 : curUser.uid.intValue();
    }

}
