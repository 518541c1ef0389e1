/*
 * Saves a screenshot as a PNG file created by FileStore and returns its file Uri, or null on
 * failure. Below API 14 it reads the raw framebuffer and converts it to a Bitmap; from API 14 it
 * writes a screencap command to a root shell. Both routes send commands through the shared
 * instance, and execShellCommand does nothing and returns false until requestRoot has opened a
 * shell. A non-empty result file is passed to the media scanner before its Uri is returned.
 */
package com.velnebex.guidemaster.util;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.net.Uri;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.WindowManager;

import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * 对于android 4.0以上的系统，通过su进程执行自带命令/system/bin/screencap进行截图。
 * 对于android 4.0以下的系统，读取/dev/graphics/fb0的framebuffer生成截图。
 */
public final class ScreenshotTaker {

	/**
	 * Lazily created shared instance. It holds the su process and its input stream between
	 * requestRoot and execShellCommand.
	 */
	private static ScreenshotTaker sInstance = null;
	private DataOutputStream shellStream;
	private Process shellProcess;

	private ScreenshotTaker() {
	}
	
	public static Uri takeScreenshot(Context ctx){
		Uri uri = null;
		File file = null;
		try {
			
			file = FileStore.createTransitFile("screenshot", ".png");
			
			if(DeviceUtil.getSdkVersion() < 14){
				Bitmap bitmap = captureFramebuffer(ctx);
				FileOutputStream out = new FileOutputStream(file);
				bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
				
				try {
					out.close();
				} catch (IOException e) {
					// ignore
				}
			}else{
				if(sInstance == null)
					sInstance = new ScreenshotTaker();
				// screencap writes the image to the file itself. Success is judged afterwards only
				// by whether the file is non-empty.
				sInstance.execShellCommand("/system/bin/screencap -p "
						+ file.getAbsoluteFile());
			}
			
			// A zero length means neither route produced output, so no Uri is returned and the
			// empty file is left in place.
			if(file.length() != 0){
				new MediaScanNotifier(ctx, file);
				uri = Uri.fromFile(file);
			}
		} catch (Exception e1) {
			// On any exception, the partly written file is deleted and the error is logged.
			FileStore.deleteFile(file);
			CrashLogger.logError("create file of screenshot bitmap error:"+e1.getMessage());
		}
		
		return uri;
	}

	public static ScreenshotTaker getInstance() {
		if (sInstance == null)
			sInstance = new ScreenshotTaker();
		return sInstance;
	}

	/**
	 * Each shell opened by requestRoot serves one command, because the stream is closed and the
	 * process awaited here. requestRoot must run again before the next command.
	 */
	private boolean execShellCommand(String cmd) {
		boolean rs = false;
		if (shellStream != null)
			try {
				// 通过su进程执行命令
				shellStream.writeBytes(cmd);
				shellStream.flush();
				shellStream.close();
				shellProcess.waitFor();
				rs = true;
			} catch (Exception e) {
				e.printStackTrace();
			}
		return rs;
	}

	/**
	 * 读取/dev/graphics/fb0获取framebuffer截图，用于4.0之前的系统
	 */
	private static Bitmap captureFramebuffer(Context context) {

		WindowManager windowManager = (WindowManager) context
				.getSystemService(Context.WINDOW_SERVICE);
		DisplayMetrics metrics = new DisplayMetrics();
		Display display = windowManager.getDefaultDisplay();
		display.getMetrics(metrics);
		int heightPixels = metrics.heightPixels;
		int widthPixels = metrics.widthPixels;
		int pixelFormat = display.getPixelFormat();
		PixelFormat formatInfo = new PixelFormat();
		PixelFormat.getPixelFormatInfo(pixelFormat, formatInfo);
		int bytesPerPixel = formatInfo.bytesPerPixel;
		// The buffer holds exactly one screen of pixels; for example, 480×800 at 2 bytes per pixel
		// is 768000 bytes. readFully throws if the device supplies fewer bytes.
		byte[] frameBytes = new byte[heightPixels * widthPixels * bytesPerPixel];
		DataInputStream stream = null;
		FileInputStream file = null;
		Bitmap bitmap = null;
		try {
			if (sInstance == null)
				sInstance = new ScreenshotTaker();
			// 需要root权限
			sInstance.execShellCommand("chmod 777 /dev/graphics/fb0\n");
			file = new FileInputStream(new File("/dev/graphics/fb0"));
			stream = new DataInputStream(file);
			stream.readFully(frameBytes);
			int pixelCount = widthPixels * heightPixels;
			int[] pixels = new int[pixelCount];

			for (int i = 0; i < pixels.length; i++) {
				if (bytesPerPixel == 2) {
					// Two little-endian bytes form an RGB565 value: the top 5 bits are red, the
					// middle 6 green and the low 5 blue. The shifts move each part into the high
					// bits of its 8-bit ARGB channel, with alpha forced opaque. Example: 0xF800
					// becomes 0xFFF80000.
					int rgb565 = (0xFF & frameBytes[i * 2]) | ((0xFF & frameBytes[i * 2 + 1]) << 8);
					pixels[i] = 0xFF000000 | ((rgb565 & 0xF800) << 8) | ((rgb565 & 0x07E0) << 5) | ((rgb565 & 0x001F) << 3);
				} else
				pixels[i] = ((0xFF & frameBytes[(i * 4 + 0)]) +
						((0xFF & frameBytes[(i * 4 + 1)]) << 8)
						+ ((0xFF & frameBytes[(i * 4 + 2)]) << 16) + ((0xFF & frameBytes[(i * 4 + 3)]) << 24));
			}
			bitmap = Bitmap.createBitmap(pixels, widthPixels,
					heightPixels, Bitmap.Config.ARGB_8888);
		} catch (Exception e) {
			CrashLogger.logError("#### 读取屏幕截图失败:"+e.getMessage());
			e.printStackTrace();
		} finally {
			if (stream != null)
				try {
					stream.close();
				} catch (IOException e) {
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			if (file != null)
				try {
					file.close();
				} catch (IOException e) {
				} catch (Exception e1) {
					e1.printStackTrace();
				}
		}
		return bitmap;
	}

	/**
	 * use the system shell 'su' to fork a process which has ROOT authority
	 * <p>
	 */
	public boolean requestRoot() {
		boolean result = false;
		try {
			// Starts su and keeps its standard input for execShellCommand. It returns true once
			// the process has started, which by itself does not show that root was granted.
			shellProcess = Runtime.getRuntime().exec("su");
			shellStream = new DataOutputStream(shellProcess.getOutputStream());
			result = true;
		} catch (Exception e) {
			e.printStackTrace();
			result = false;
		}
		return result;
	}
}
