/*
 * Builds local image paths from a remote URL: it takes the text after the last slash and places it
 * in the messaging library's image directory, adding a "th" prefix for thumbnails. A URL without a
 * slash uses the whole string as the name.
 */
package com.velnebex.guidemaster.util;

import com.easemob.util.EMLog;
import com.easemob.util.PathUtil;

public final class ImagePathUtil {

	public static String buildImageFilePath(String contentUrl) {
		String imageName = contentUrl.substring(
				contentUrl.lastIndexOf("/") + 1, contentUrl.length());
		String filename = PathUtil.getInstance().getImagePath() + "/"
				+ imageName;
		EMLog.d("msg", "image path:" + filename);
		return filename;
	}

	public static String buildThumbnailPath(String contentUrl) {
		String imgName = contentUrl.substring(contentUrl.lastIndexOf("/") + 1,
				contentUrl.length());
		String filename = PathUtil.getInstance().getImagePath() + "/" + "th"
				+ imgName;
		EMLog.d("msg", "thum image path:" + filename);
		return filename;
	}
}
