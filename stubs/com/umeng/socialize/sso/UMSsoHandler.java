// Stand-in for the Umeng social SDK: base of the platform handlers (single sign-on and share); sign-in completes without the platform's app here.
package com.umeng.socialize.sso;

import android.content.Intent;

public abstract class UMSsoHandler {
    private final int requestCode;

    protected UMSsoHandler(int requestCode) {
        this.requestCode = requestCode;
    }

    public int getRequestCode() {
        return requestCode;
    }

    /** The platform app's answer to a sign-in; sign-in completes in doOauthVerify here. */
    public void authorizeCallBack(int requestCode, int resultCode, Intent data) {
    }

    /** Offers the platform in the share panel; every platform is offered here. */
    public void addToSocialSDK() {
    }
}
