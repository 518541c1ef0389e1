// Stand-in for the Umeng social SDK: whether the user has signed in with a platform (kept in the app's preferences).
package com.umeng.socialize.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.umeng.socialize.bean.SHARE_MEDIA;

public class OauthHelper {
    /** Preferences holding, per platform name, the account id its sign-in gave. */
    public static SharedPreferences tokens(Context context) {
        return context.getSharedPreferences("umeng_socialize_oauth", Context.MODE_PRIVATE);
    }

    /**
     * Presence only here; Umeng also checks the token's expiry.
     */
    public static boolean isAuthenticatedAndTokenNotExpired(Context context, SHARE_MEDIA platform) {
        return tokens(context).contains(platform.toString());
    }
}
