/*
 * Decodes, downsamples, rotates, scales, rounds and saves bitmaps. decodeFile drives the main
 * path: it reads a file into bytes, readBounds measures the image without allocating pixels, and
 * calculateInSampleSize picks a power-of-two reduction. decodeScaledBitmap or decodeAndScale then
 * decodes the bytes and fits them to a target width, with rotateBitmap applying any angle. The
 * decode helpers close the byte stream passed to them, so each stream serves one decode. Several
 * helpers recycle their input bitmap, which callers must not reuse afterwards.
 */
package com.velnebex.guidemaster.util;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Bitmap.CompressFormat;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff.Mode;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.ExifInterface;
import android.net.Uri;

import com.velnebex.guidemaster.log.CrashLogger;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

public final class BitmapUtil {

    /**
     * Returns null for a null source; otherwise the result has the source's size with transparent
     * corners of the given radius in pixels.
     */
    public static Bitmap toRoundedCorners(Bitmap src, int pixels) {
        Bitmap output = null;
        if (src != null) {
            output = Bitmap.createBitmap(src.getWidth(), src.getHeight(), Config.ARGB_8888);
            Canvas canvas = new Canvas(output);

            // Only this paint's opaque alpha matters, because SRC_IN later takes colour from the
            // source and coverage from this shape.
            final int color = 0xff424242;
            final Paint paint = new Paint();
            final Rect rect = new Rect(0, 0, src.getWidth(), src.getHeight());
            final RectF rectF = new RectF(rect);
            final float roundPx = pixels;

            paint.setAntiAlias(true);
            canvas.drawARGB(0, 0, 0, 0);
            paint.setColor(color);
            canvas.drawRoundRect(rectF, roundPx, roundPx, paint);

            // keep only the source pixels that fall inside the rounded rect
            paint.setXfermode(new PorterDuffXfermode(Mode.SRC_IN));
            canvas.drawBitmap(src, rect, rect, paint);
        }
        return output;
    }

	/**
	 * Doubles the sample size while both halved dimensions still exceed the request, then
	 * quadruples it once more if either side is still over four times its request. Example: a
	 * 4000x400 image asked for 100x100 stops the loop at 2, since 200/2 is not above 100; then
	 * 2000/2=1000 exceeds 400, giving 8. A null options gives 1.
	 */
	public static int calculateInSampleSize(Options options, int reqWidth, int reqHeight) {
		int sampleSize = 1;
		if (options != null) {
			final int imageHeight = options.outHeight;
			final int imageWidth = options.outWidth;
			if (imageHeight > reqHeight || imageWidth > reqWidth) {
				final int halfHeight = imageHeight / 2;
				final int halfWidth = imageWidth / 2;
				while ((halfHeight / sampleSize) > reqHeight
					&& (halfWidth / sampleSize) > reqWidth) {
					sampleSize *= 2;
				}
				// Requests of 0 or 1 are left out of the extra reduction.
				if (((halfHeight / sampleSize) > (reqHeight * 4)
					&& (reqHeight != 1 && reqHeight != 0))
					|| ((halfWidth / sampleSize) > (reqWidth * 4)
					&& (reqWidth != 1 && reqWidth != 0))) {
					sampleSize *= 4;
				}
			}
		}
		return sampleSize;
	}

	/**
	 * The angle is in degrees, as produced by readExifRotation; with recycle set, the source is
	 * freed once the rotated copy exists.
	 */
	private static Bitmap rotateBitmap(Bitmap bitmap,
							   final int exifOrientation, boolean recycle) throws OutOfMemoryError {
		if (bitmap == null) {
			return null;
		}
		Matrix matrix = new Matrix();
		matrix.setRotate(exifOrientation);
		Bitmap bmp = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(),
			bitmap.getHeight(), matrix, true);
		if (recycle && !bitmap.isRecycled())
			bitmap.recycle();
		return bmp;
	}

	/**
	 * Decodes the bytes using the sample size already in options, rotates when the angle is
	 * nonzero, and then only shrinks to reqWidth. Any exception or out-of-memory error yields
	 * null, and out-of-memory is also logged.
	 */
	public static Bitmap decodeAndScale(ByteArrayOutputStream baos, Options options, int rotateAngle, int reqWidth) {
		if (null == baos || null == options) {
			return null;
		}
		Bitmap bitmap = null;
		ByteArrayInputStream bais = null;
		try {
			bais = new ByteArrayInputStream(baos.toByteArray());
			// The options may come from a bounds-only pass, so the flag is cleared to get real
			// pixels.
			options.inJustDecodeBounds = false;
			bitmap = BitmapFactory.decodeStream(bais, null, options);
			if (bitmap != null) {
				if (rotateAngle != 0)
					bitmap = rotateBitmap(bitmap, rotateAngle, true);
				bitmap = scaleToWidth(bitmap, reqWidth);
			}

		} catch (Exception exp) {
			bitmap = null;

		} catch (OutOfMemoryError oom) {
			bitmap = null;
			CrashLogger.logError("out of memory while image rendering");

		} finally {
			// Closes the caller's stream too, so its bytes should not be read again.
			if (null != baos) {
				try {
					baos.close();
				} catch (IOException exp) { }
			}
			if (null != bais) {
				try {
					bais.close();
				} catch (IOException exp) {
				}
			}
		}

		return bitmap;
	}

	public static Drawable scaleDrawable(Drawable drawable, int newWidth, int newHeight) {
		if ( drawable == null ) {
			return null;
		} else {
			int width = drawable.getIntrinsicWidth();
			int height = drawable.getIntrinsicHeight();
			Bitmap oldbmp = drawableToBitmap(drawable);// drawable转换成bitmap
			Matrix matrix = new Matrix();// 创建操作图片用的Matrix对象
			// Scales each axis on its own, so aspect ratio is not kept: a 100x50 drawable scaled
			// to 200x200 uses factors 2 and 4.
			float sx = ((float) newWidth / width);// 计算缩放比例
			float sy = ((float) newHeight / height);
			matrix.postScale(sx, sy);
			Bitmap newbmp = Bitmap.createBitmap(oldbmp, 0, 0, width, height, matrix, true);// 创建新的图片
			return new BitmapDrawable(newbmp);
		}
	}

	/**
	 * A BitmapDrawable hands back its own backing bitmap. Any other drawable is painted into a new
	 * bitmap at its intrinsic size, using RGB_565 only when it reports itself opaque, and its
	 * bounds are reset as a side effect.
	 */
	public static Bitmap drawableToBitmap(Drawable drawable) {
		if (drawable == null) {
			return null;
		}
		Bitmap bitmap;
		if (drawable instanceof BitmapDrawable) {
			return ((BitmapDrawable) drawable).getBitmap();
		} else {
			bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), drawable.getOpacity() != PixelFormat.OPAQUE ? Bitmap.Config.ARGB_8888 : Bitmap.Config.RGB_565);
			Canvas canvas = new Canvas(bitmap);
			drawable.setBounds(0, 0, drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight());
			drawable.draw(canvas);
			return bitmap;
		}
	}

	/**
	 * Always yields 200x200 and stretches non-square input: 400x100 is scaled by 0.5 and 2.
	 */
	public static Bitmap scaleToThumbnail(Bitmap bitmap) {
		final int thumbSize = 200;
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		Matrix matrix = new Matrix();
		float scaleWidth = ((float) thumbSize) / width;
		float scaleHeight = ((float) thumbSize) / height;
		matrix.postScale(scaleWidth, scaleHeight);
		Bitmap scaledBitmap = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix, true);
		return scaledBitmap;
	}

	/**
	 * Only shrinks, keeping aspect ratio: 800x600 at width 400 uses factor 0.5 and gives 400x300,
	 * and the original is recycled. A width equal to or above the current one returns the same
	 * bitmap untouched.
	 */
	public static Bitmap scaleToWidth(Bitmap bitmap, int desWidth) {
		if (bitmap == null) {
			return null;
		}
		int preWidth = bitmap.getWidth();
		int preHeight = bitmap.getHeight();

		Bitmap scaledBitmap;

		if (desWidth < preWidth) {
			float s = (float) desWidth / (float) preWidth;
			int desHeight = (int) (s * (float) preHeight);
			scaledBitmap = Bitmap.createScaledBitmap(bitmap, desWidth, desHeight, true);
			if (!bitmap.isRecycled()) {
				bitmap.recycle();
			}
		} else {
			scaledBitmap = bitmap;
		}
		return scaledBitmap;
	}

	/**
	 * Maps the EXIF orientation tag to 90, 180 or 270 degrees. Normal, mirrored or unknown
	 * orientations, and files that cannot be read, give 0.
	 */
	public static int readExifRotation(String filepath) {
		int degree = 0;
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(filepath);
		} catch (IOException e) {
			e.printStackTrace();
		}

		if (exif != null) {
			int ori = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION,
				ExifInterface.ORIENTATION_NORMAL);

			switch (ori) {
				case ExifInterface.ORIENTATION_ROTATE_90:
					degree = 90;
					break;
				case ExifInterface.ORIENTATION_ROTATE_180:
					degree = 180;
					break;
				case ExifInterface.ORIENTATION_ROTATE_270:
					degree = 270;
					break;
			}
		}

		return degree;
	}

	/**
	 * With accurate set, the result is scaled to exactly desWidth, enlarging if needed; otherwise
	 * it is only shrunk. No rotation is applied here.
	 */
	public static Bitmap decodeFile(File file, int desWidth, int desHeight,	boolean accurate) {
		if (!file.exists()) {
			return null;
		}
		Bitmap bitmap;
		ByteArrayOutputStream baos = StreamUtils.readFileToBytes(file);
		Options opts = readBounds(baos);
		opts.inSampleSize = calculateInSampleSize(opts, desWidth, desHeight);
		// A fresh Options carries only the sample size and leaves behind the bounds-only flag and
		// the measured sizes.
		Options newOpts = new Options();
		newOpts.inSampleSize = opts.inSampleSize;
		if (accurate) {
			bitmap = decodeScaledBitmap(baos, newOpts, 0, desWidth);
		} else {
			bitmap = decodeAndScale(baos, newOpts, 0, desWidth);
		}
		return bitmap;
	}

	/**
	 * Decoding with inJustDecodeBounds fills outWidth, outHeight and outMimeType without
	 * allocating pixels. Returns null for a null stream.
	 */
	public static Options readBounds(final ByteArrayOutputStream out) {
		if (null != out) {
			final Options options = new Options();
			options.inJustDecodeBounds = true;
			ByteArrayInputStream bais = new ByteArrayInputStream(out.toByteArray());
			BitmapFactory.decodeStream(bais, null, options);
			if (null != bais) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
			return options;
		} else {
			return null;
		}
	}

	/**
	 * Unlike decodeAndScale, this always passes through rotateBitmap and always scales to
	 * reqWidth, taking height from the aspect ratio: a 300x200 decode at reqWidth 600 becomes
	 * 600x400. Errors give null, as in decodeAndScale.
	 */
	public static Bitmap decodeScaledBitmap(ByteArrayOutputStream baos, Options options, int rotateAngle, int reqWidth) {
		if (null == baos || null == options) {
			return null;
		}
		Bitmap bitmap = null;
		ByteArrayInputStream bais = null;

		try {
			bais = new ByteArrayInputStream(baos.toByteArray());
			options.inJustDecodeBounds = false;
			Bitmap tmp =  BitmapFactory.decodeStream(bais, null, options);

			if (tmp != null) {
				bitmap = rotateBitmap(tmp, rotateAngle, false);
			}

			if ( bitmap != null ) {
				bitmap = Bitmap.createScaledBitmap(bitmap, reqWidth, (int)((((float)reqWidth / (float)bitmap.getWidth())) * bitmap.getHeight()), true);
			}

			// The decoded bitmap is freed once a different bitmap has replaced it.
			if (bitmap != tmp && !tmp.isRecycled()) {
				tmp.recycle();
			}
		} catch (Exception exp) {
			bitmap = null;
		} catch (OutOfMemoryError oom) {
			bitmap = null;
			CrashLogger.logError("out of memory while image rendering");
		} finally {
			if (null != baos) {
				try {
					baos.close();
				} catch (IOException exp) {
				}
			}
			if (null != bais) {
				try {
					bais.close();
				} catch (IOException e) {
				}
			}
		}
		return bitmap;
	}

	/**
	 * Creates the folder and file when missing, writes a quality-100 JPEG, and on success
	 * broadcasts a media scan request so the file appears in media listings. Returns false for a
	 * null bitmap, a failed create or write, or a failed compress.
	 */
	public static boolean saveBitmapToFile(Bitmap bmp, String path, String fileName, Context context) {
		File folder;
		boolean success = false;

		if ( bmp != null ) {
			folder = new File(path);

			if (!folder.exists()) {
				folder.mkdirs();
			}

			File file = new File(path, fileName);
			if (!file.exists()) {
				try {
					file.createNewFile();
				} catch (IOException e) {
					e.printStackTrace();
					return success;
				}
			}

			FileOutputStream out;

			try {
				out = new FileOutputStream(file);
				boolean compressed = bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
				out.flush();
				out.close();
				if (!compressed) {
					return success;
				}
			} catch (FileNotFoundException e) {
				e.printStackTrace();
				return success;
			} catch (IOException e) {
				e.printStackTrace();
				return success;
			}

			Intent media = new Intent(
				Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
			media.setData(Uri.fromFile(file));
			context.sendBroadcast(media);
			success = true;
		}

		return success;
	}

	/**
	 * Encodes the bitmap as a quality-80 JPEG in memory and recycles it, so the caller gives up
	 * the bitmap.
	 */
	public static InputStream bitmapToInputStream(Bitmap bitmap) {
		if (null == bitmap)
			return null;
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		bitmap.compress(CompressFormat.JPEG, 80, baos);
		bitmap.recycle();
		return new ByteArrayInputStream(baos.toByteArray());
	}

}
