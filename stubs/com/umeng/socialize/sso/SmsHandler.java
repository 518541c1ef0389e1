// Stand-in for the Umeng social SDK: share-by-SMS handler.
package com.umeng.socialize.sso;

public class SmsHandler extends UMSsoHandler {
    public SmsHandler() {
        super(5660);
    }
}
