// Stand-in for the Easemob chat SDK: image message body (file plus thumbnail url and secret).
package com.easemob.chat;

import java.io.File;

public class ImageMessageBody extends FileMessageBody {
    private String thumbnailUrl;
    private String thumbnailSecret;

    public ImageMessageBody() {
    }

    public ImageMessageBody(File imageFile) {
        super(imageFile);
    }

    public void setThumbnailUrl(String thumbnailUrl) {
        this.thumbnailUrl = thumbnailUrl;
    }

    public void setThumbnailSecret(String thumbnailSecret) {
        this.thumbnailSecret = thumbnailSecret;
    }
}
