// Stand-in for the Umeng social SDK: WeChat handler (friends, or Moments when set to circle).
package com.umeng.socialize.weixin.controller;

import android.content.Context;

import com.umeng.socialize.sso.UMSsoHandler;

public class UMWXHandler extends UMSsoHandler {
    private boolean toCircle;

    public UMWXHandler(Context context, String appId, String appSecret) {
        super(5662);
    }

    public void setToCircle(boolean toCircle) {
        this.toCircle = toCircle;
    }
}
