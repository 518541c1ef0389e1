// Stand-in for the Umeng social SDK: share-by-e-mail handler.
package com.umeng.socialize.sso;

public class EmailHandler extends UMSsoHandler {
    public EmailHandler() {
        super(5661);
    }
}
