/*
 * Fetches and decodes a user's avatar off the main thread, and stores account records.
 * loadCachedImage uses the user's cached head image from the file store, downloads it when absent,
 * and reports the outcome through the caller's Handler. saveUser writes the user to the account
 * table, makes it the app's current user, and says whether a stored avatar reference changed.
 */
package com.velnebex.guidemaster.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Handler;
import android.os.Message;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.io.db.dao.AccountDao;
import com.velnebex.guidemaster.io.remote.download.Downloader;
import com.velnebex.guidemaster.io.remote.promise.pojo.UserPojo;
import com.velnebex.guidemaster.io.storage.FileHandle;
import com.velnebex.guidemaster.io.storage.FileStore;

import java.io.FileInputStream;
import java.io.IOException;

public final class AvatarHelper {

	/**
	 * Runs on a heavy background thread. The caller's handler gets a message with what set to 1
	 * and the decoded Bitmap in obj. When there is no cached copy and the download fails, it gets
	 * what set to 0 and the FileHandle in obj.
	 */
	public static void loadCachedImage(
		final int userId, final String url, final Handler handler) {
		ThreadUtil.runInHeavyBackground(new Runnable() {
			@Override
			public void run() {
				int result = 0;
				FileHandle file = FileStore.getHeadImage(String.valueOf(userId));
				if (file.exists || Downloader.downloadFile(url, FileStore.toFile(file.path), null)) {
					result = 1;
				}
				Message msg = new Message();
				msg.what = result;
				if (result > 0) {
					try {
						FileInputStream fis = new FileInputStream(file.path);
						Bitmap bm = BitmapFactory.decodeStream(fis);
						// If opening or decoding throws, obj stays null while what remains 1, so
						// receivers must null-check the bitmap.
						msg.obj = bm;
						try {
							fis.close();
						} catch (IOException exp) {
						}
					} catch (Exception exp) {
					}
				} else {
					msg.obj = file;
				}
				handler.sendMessage(msg);
			}
		});
	}

	public static boolean saveUser(UserPojo user) {
		GuideMasterApp app = GuideMasterApp.getInstance();
		AccountDao accountDao = app.getDbManager().getAccountDao();
		UserPojo old = accountDao.findByUid(user.uid);
		boolean exists = old != null;
		app.setCurrentUser(user);
		if (exists) accountDao.update(user);
		else accountDao.insert(user);
		// True only when a stored record existed and the new headIcon is non-null and differs from
		// it; a first insert or a null headIcon gives false.
		return old != null && user.headIcon != null && !user.headIcon.equals(old.headIcon);
	}

}
