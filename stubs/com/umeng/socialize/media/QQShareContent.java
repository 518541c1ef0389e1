// Stand-in for the Umeng social SDK: QQ share content.
package com.umeng.socialize.media;

public class QQShareContent extends BaseShareContent {
    public QQShareContent() {
        super(null);
    }
}
