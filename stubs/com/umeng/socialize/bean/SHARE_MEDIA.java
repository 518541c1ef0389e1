// Stand-in for the Umeng social SDK: the share and sign-in platforms; toString() is the lowercase name sent to the app's server.
package com.umeng.socialize.bean;

import java.util.Locale;

public enum SHARE_MEDIA {
    WEIXIN, WEIXIN_CIRCLE, QQ, QZONE, SINA, SMS, EMAIL;

    @Override
    public String toString() {
        return name().toLowerCase(Locale.US);
    }
}
