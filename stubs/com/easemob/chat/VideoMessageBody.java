// Stand-in for the Easemob chat SDK: video message body (video file, thumbnail path, length, size).
package com.easemob.chat;

import java.io.File;

public class VideoMessageBody extends FileMessageBody {
    private final String localThumb;
    private final int length;
    private final long fileLength;

    public VideoMessageBody(File videoFile, String localThumb, int length, long fileLength) {
        super(videoFile);
        this.localThumb = localThumb;
        this.length = length;
        this.fileLength = fileLength;
    }

    public int getLength() {
        return length;
    }

    public String getLocalThumb() {
        return localThumb;
    }
}
