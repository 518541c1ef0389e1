// Stand-in for the Umeng social SDK: sign-in with a platform (completes with an account of that platform) and share (reports success).
package com.umeng.socialize.controller;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.bean.SocializeConfig;
import com.umeng.socialize.bean.SocializeEntity;
import com.umeng.socialize.controller.listener.SocializeListeners;
import com.umeng.socialize.media.UMediaObject;
import com.umeng.socialize.utils.OauthHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * There is no platform to sign in with here: the device's account on a platform has the id of the
 * app on this device and the name "<platform>_<id>", and doOauthVerify grants it at once. The grant
 * is kept where OauthHelper reads it; getPlatformInfo answers with that account, deleteOauth drops
 * the grant. openShare shares to the first platform the panel offers and reports success.
 */
public class UMSocialService {
    private static final int STATUS_OK = 200;
    private static final int STATUS_NOT_AUTHORIZED = 401;

    private final SocializeConfig config = new SocializeConfig();
    private final SocializeEntity entity = new SocializeEntity();
    private String shareContent;
    private UMediaObject shareMedia;

    UMSocialService() {
    }

    public SocializeConfig getConfig() {
        return config;
    }

    public void setShareContent(String shareContent) {
        this.shareContent = shareContent;
    }

    public void setShareMedia(UMediaObject shareMedia) {
        this.shareMedia = shareMedia;
    }

    /**
     * Shows nothing here, unlike Umeng, which opens its share panel.
     */
    public void openShare(Activity activity, boolean closeAfterShare) {
    }

    public void openShare(Activity activity, SocializeListeners.SnsPostListener listener) {
        listener.onStart();
        listener.onComplete(config.getPlatforms().get(0), STATUS_OK, entity);
    }

    /**
     * Umeng opens the platform's sign-in; here onError and onCancel never fire.
     */
    public void doOauthVerify(Context context, SHARE_MEDIA platform,
                              SocializeListeners.UMAuthListener listener) {
        listener.onStart(platform);
        String uid = Integer.toHexString(context.getPackageName().hashCode());
        OauthHelper.tokens(context).edit().putString(platform.toString(), uid).commit();
        Bundle value = new Bundle();
        value.putString("uid", uid);
        listener.onComplete(value, platform);
    }

    public void getPlatformInfo(Context context, SHARE_MEDIA platform,
                                SocializeListeners.UMDataListener listener) {
        listener.onStart();
        String uid = OauthHelper.tokens(context).getString(platform.toString(), null);
        if (uid == null) {
            listener.onComplete(STATUS_NOT_AUTHORIZED, null);
            return;
        }
        Map<String, Object> info = new HashMap<>();
        info.put("uid", uid);
        info.put("screen_name", platform + "_" + uid);
        info.put("profile_image_url", "");
        info.put("gender", 1);
        listener.onComplete(STATUS_OK, info);
    }

    public void deleteOauth(Context context, SHARE_MEDIA platform,
                            SocializeListeners.SocializeClientListener listener) {
        listener.onStart();
        OauthHelper.tokens(context).edit().remove(platform.toString()).commit();
        listener.onComplete(STATUS_OK, entity);
    }
}
