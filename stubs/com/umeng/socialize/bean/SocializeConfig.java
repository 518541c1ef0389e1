// Stand-in for the Umeng social SDK: a social service's configuration (SSO handlers by request code, share platforms).
package com.umeng.socialize.bean;

import com.umeng.socialize.sso.UMSsoHandler;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SocializeConfig {
    private final Map<Integer, UMSsoHandler> ssoHandlers = new HashMap<>();
    private final List<SHARE_MEDIA> platforms = new ArrayList<>(Arrays.asList(SHARE_MEDIA.values()));

    public void setSsoHandler(UMSsoHandler handler) {
        ssoHandlers.put(handler.getRequestCode(), handler);
    }

    public UMSsoHandler getSsoHandler(int requestCode) {
        return ssoHandlers.get(requestCode);
    }

    /** The platforms the share panel offers, in order. */
    public void setPlatforms(SHARE_MEDIA... platforms) {
        this.platforms.clear();
        this.platforms.addAll(Arrays.asList(platforms));
    }

    public List<SHARE_MEDIA> getPlatforms() {
        return platforms;
    }
}
