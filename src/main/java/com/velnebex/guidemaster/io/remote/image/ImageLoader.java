/*
 * Loads remote images into ImageViews. Each display call records the view's latest URL. It then
 * shows a bitmap from the shared memory cache if one is there; otherwise it shows a placeholder
 * and queues a LoadTask on the heavy background thread. The task decodes the on-disk cache file or
 * downloads it, stores the raw bitmap in the memory cache and posts an ImageSetter to the handler.
 * The ImageSetter applies the rotate, corner or circle transforms and sets the view. The
 * view-to-URL map is checked before the download, after it and on the handler, so a view that has
 * been rebound never receives an older image.
 */
package com.velnebex.guidemaster.io.remote.image;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.widget.ImageView;

import com.velnebex.guidemaster.GuideMasterApp;
import com.velnebex.guidemaster.R;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.log.CrashLogger;
import com.velnebex.guidemaster.util.BitmapUtil;
import com.velnebex.guidemaster.util.StreamUtils;
import com.velnebex.guidemaster.util.ThreadUtil;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

public final class ImageLoader
{
  /**
   * Resource shown while loading by the overloads that set no placeholder of their own.
   */
  public int  defaultResId;
  /**
   * Shown by ImageSetter when a failed request has neither a placeholder nor its own nonzero
   * errorResId.
   */
  public int  errorResId;
  /**
   * Weak keys let discarded views be collected. The map is synchronized because callers write it
   * and background tasks read it.
   */
  private Map<ImageView, String> viewUrls;

  Handler     mainHandler;
  /**
   * Static, so every instance shares it. It holds bitmaps before any transform, keyed by URL only.
   */
  static BitmapCache  bitmapCache = new BitmapCache();
  static ImageLoader       instance;

  /**
   * Receives the result of loadBitmapAsync, or null when decoding and downloading both fail.
   */
  public static interface BitmapCallback
  {
    void onBitmapReady(Bitmap bitmap);
  }

  public ImageLoader()
  {
    this.viewUrls = Collections.synchronizedMap(new WeakHashMap<ImageView, String>());
    // The no-argument Handler binds to the constructing thread's Looper, so ImageSetter runs on
    // that thread. Construct this on the UI thread for setters to touch views.
    this.mainHandler    = new Handler();
    this.defaultResId   = R.drawable.default_pic;
    this.errorResId     = R.drawable.image_error;
  }

  public static Bitmap downloadBitmap(String url, int desiredWidth, int desiredHeight)
  {
    // Same as the four-argument form with fade false.
    return downloadBitmap(url, desiredWidth, desiredHeight, false);
  }

  public static Bitmap downloadBitmap(String url, int desiredWidth, int desiredHeight, boolean fade)
  {
    final File cachedFile = FileStore.getImageCacheFile(url);
    // Tries the on-disk copy first, so a URL downloaded earlier needs no network.
    Bitmap bitmap = BitmapUtil.decodeFile(cachedFile, desiredWidth, desiredHeight, fade);
    if (bitmap == null)
    {
      try
      {
        final HttpURLConnection conn = (HttpURLConnection)(new URL(url).openConnection());
        // Connecting and reading may each wait up to 30 seconds before throwing into the catch
        // below.
        conn.setConnectTimeout(30000);
        conn.setReadTimeout(30000);
        conn.setInstanceFollowRedirects(true);
        final InputStream imageIn = conn.getInputStream();
        final OutputStream imageOut = new FileOutputStream(cachedFile);
        StreamUtils.copyStream(imageIn, imageOut);
        // Closing first flushes the file, so its length counts every byte written. If the server
        // sends no length, getContentLength returns -1 and the check below never throws.
        imageOut.close();
        // copyStream stops quietly when the connection breaks; a short file is not kept
        if (cachedFile.length() < conn.getContentLength())
          throw new EOFException("image truncated");
        conn.disconnect();

        // Decodes the newly written file with the same size and fade arguments as the first
        // attempt.
        bitmap = BitmapUtil.decodeFile(cachedFile, desiredWidth, desiredHeight, fade);

      }
      catch(final Throwable e)
      {
        // Any failure, including truncation or OutOfMemoryError, ends here. The partial file is
        // deleted so the next call downloads again, and the memory cache is emptied on
        // out-of-memory. The method then returns null instead of throwing.
        CrashLogger.logError("download image(" + url + ") error:" + e.getMessage());
        cachedFile.delete();
        e.printStackTrace();
        if(e instanceof OutOfMemoryError)
          bitmapCache.clear();
        bitmap = null;
      }
    }
    return bitmap;
  }



  public static ImageLoader getInstance()
  {
    // Created on the first call; later calls return the same object.
    if (instance == null)
    {
      instance = new ImageLoader();
    }

    return instance;
  }

  public final void loadBitmapAsync(final String url, final int desiredWidth, final int desiredHeight, final BitmapCallback callback)
  {
    // The callback runs on the background thread, not the UI thread. With a null callback nothing
    // is downloaded.
    ThreadUtil.runInHeavyBackground(new Runnable()
    {
      @Override
      public final void run()
      {
        if (callback != null)
          callback.onBitmapReady(ImageLoader.downloadBitmap(url, desiredWidth, desiredHeight, false));
      }
    });
  }

  public final void display(String url, ImageView imageView)
  {
    // Recording the URL first makes any pending request for this view under an earlier URL stale.
    viewUrls.put(imageView, url);
    // The key is the URL alone, so a hit returns whatever size was decoded first, whatever size
    // this call asks for.
    Bitmap bitmap = bitmapCache.get(url);

    if( bitmap != null ){
        // With every flag false, transform returns the same bitmap.
        imageView.setImageBitmap(transform(bitmap, false, false, false));
    }else
    {
      imageView.setImageResource(R.drawable.bg_game_guide_area_head);
      Drawable placeholder = GuideMasterApp.getInstance().getResources().getDrawable(R.drawable.bg_game_guide_area_head);
      // This request always decodes at a fixed 339 by 117 and keeps this placeholder if loading
      // fails.
      ImageRequest request = new ImageRequest(url, imageView, placeholder);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  /**
   * The request sets fade true. Nothing is shown until the load ends; on failure the loader's
   * errorResId is shown.
   */
  public final void display(String url, ImageView imageView, int desiredWidth){
    this.viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);

    if( bitmap != null ){
      imageView.setImageBitmap(transform(bitmap, false, false, false));
    }
    else
    {
      ImageRequest request = new ImageRequest(url, imageView, desiredWidth);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  public final void display(String url, ImageView imageView, int desiredWidth, int desiredHeight){
    this.viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);

    if( bitmap != null ){
      imageView.setImageBitmap(transform(bitmap, false, false, false));
    }
    else
    {
      imageView.setImageResource(defaultResId);
      ImageRequest request = new ImageRequest(url, imageView, desiredWidth, desiredHeight);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  public final void displayWithFallback(String url, ImageView imageView, int desiredWidth, int desiredHeight, int errorResId, int fallbackResId)
  {
    // A fallbackResId of -1 means defaultResId is shown while loading. An errorResId of 0 makes
    // ImageSetter fall back to the loader's errorResId.
    viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);
    if( bitmap != null ){
        imageView.setImageBitmap(transform(bitmap, false, false, false));
    }
    else
    {
      if(fallbackResId != -1)
        imageView.setImageResource(fallbackResId);
      else
        imageView.setImageResource(defaultResId);
      ImageRequest request = new ImageRequest(url, imageView, desiredWidth, desiredHeight, errorResId, fallbackResId);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  public final void display(String url, ImageView imageView, int reqWidth, Drawable placeholder)
  {
    this.viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);

    if( bitmap != null ){
      imageView.setImageBitmap(transform(bitmap, false, false, false));
    }else {
      // The placeholder stays in the view on failure, because ImageSetter restores it rather than
      // an error resource.
      imageView.setImageDrawable(placeholder);
      ImageRequest request = new ImageRequest(url, imageView, reqWidth, placeholder);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  public final void display(String url, ImageView imageView, int reqWidth, Drawable placeholder, ImageCallback imageCallback){
    this.viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);

    if( bitmap != null ){
      imageView.setImageBitmap(transform(bitmap, false, false, false));
    }else {
      imageView.setImageDrawable(placeholder);
      // The callback is told onLoaded or onFailed on the handler thread, and only if the request
      // is still current.
      ImageRequest request = new ImageRequest(url, imageView, reqWidth, placeholder, imageCallback);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  private void displayInternal(String url, ImageView imageView, int desiredWidth, Drawable placeholder, boolean blur, boolean rotate)
  {
    this.viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);

    if(bitmap != null){
      // Unlike the public overloads, a cache hit here applies rotate and blur at once, matching
      // what ImageSetter does after a download.
      imageView.setImageBitmap(transform(bitmap, rotate, blur, false));
    }else {
      imageView.setImageDrawable(placeholder);
      ImageRequest request = new ImageRequest(url, imageView, desiredWidth, placeholder, blur, rotate);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  public final void displayRotated(String url, ImageView imageView, int reqWidth, Drawable placeholder)
  {
    this.displayInternal(url, imageView, reqWidth, placeholder, false, true);
  }

  public final void displayBlurred(String url, ImageView imageView, int reqWidth, Drawable placeholder){
    this.displayInternal(url, imageView, reqWidth, placeholder, true, false);
  }

  // A request is stale once its view has been bound to another URL.
  final boolean isRequestStale(ImageRequest request)
  {
    // Example: a view is bound to A, then display is called with B, so the map holds B and A's
    // request is stale. A view missing from the map also counts as stale.
    String url = viewUrls.get(request.view);
    if (url == null || !url.equals(request.url)) {
      return true;
    } else {
      return false;
    }
  }

  // Task for the queue
  final class ImageSetter implements Runnable
  {
    ImageRequest request;
    Bitmap       bitmap;

    public ImageSetter(Bitmap bitmap, ImageRequest request) {
      this.bitmap = bitmap;
      this.request = request;
    }

    @Override
    public final void run()
    {
      // Checked again on the handler thread, because the view can be rebound between posting and
      // running.
      if (!ImageLoader.this.isRequestStale(this.request))
      {
        if (this.bitmap != null) {
          // Transforms run at display time, so the cached bitmap stays raw and one URL can appear
          // plain in one view and rotated in another.
          bitmap = ImageLoader.transform(bitmap,
                  request.rotate, request.blur, request.circle);
          request.view.setImageBitmap(bitmap);
          if (request.callback != null) {
            request.callback.onLoaded();
          }
        } else if (request.placeholder != null) {
          request.view.setImageDrawable(request.placeholder);
          if (request.callback != null) {
            request.callback.onFailed();
          }
        } else {
          // A request-specific error resource wins; 0 means none was given.
          if (request.errorResId != 0)
            request.view.setImageResource(request.errorResId);
          else {
            request.view.setImageResource(ImageLoader.this.errorResId);
          }
          if (request.callback != null)
            request.callback.onFailed();
        }
      }
    }
  }

  /**
   * Fields left unset by a constructor keep Java defaults: false, 0 or null. ImageSetter reads 0
   * and null as "not given".
   */
  private final class ImageRequest
  {
    public boolean          blur;
    public boolean          circle;
    public ImageCallback    callback;
    public boolean          fade;
    public int              errorResId;
    public Drawable         placeholder;
    private boolean         rotate;
    public int              fallbackResId;
    public int              reqHeight;
    public int              reqWidth;
    public String           url;
    public ImageView        view;

    public ImageRequest(String url, ImageView imageView, int desiredWidth, int desiredHeight)
    {
      this.url = url;
      this.view = imageView;
      this.reqHeight = desiredHeight;
      this.reqWidth = desiredWidth;
    }

    public ImageRequest(String url, ImageView imageView, int desiredWidth)
    {
      this.url = url;
      this.view = imageView;
      this.fade = true;
      this.reqWidth = desiredWidth;
    }

    /**
     * The char argument is never read; it only selects this overload, which decodes without fade.
     */
    public ImageRequest(String url, ImageView view, int reqWidth,int reqHeight, char i) {
      this.url = url;
      this.view = view;
      this.fade = false;
      this.reqWidth = reqWidth;
      this.reqHeight = reqHeight;
    }

    public ImageRequest(String url, ImageView imageView, int desiredWidth, int desiredHeight, int errorResId, int fallbackResId)
    {
      this.url = url;
      this.view = imageView;
      this.reqHeight = desiredHeight;
      this.reqWidth = desiredWidth;
      this.errorResId = errorResId;
      this.fallbackResId = fallbackResId;
    }


    public ImageRequest(String url, ImageView imageView, Drawable placeholder){
      this.url = url;
      this.view = imageView;
      // Fixed decode size used by the two-argument display.
      this.reqWidth = 339;
      this.reqHeight = 117;
      this.placeholder = placeholder;
    }

    public ImageRequest(String url, ImageView imageView, int reqWidth, Drawable placeholder){
      this.url = url;
      this.view = imageView;
      this.reqWidth = reqWidth;
      // Only the width is chosen by the caller; height is passed to decoding as 1.
      this.reqHeight = 1;
      this.placeholder = placeholder;
    }

    public ImageRequest(String url, ImageView imageView, int reqWidth, Drawable placeholder, ImageCallback imageCallback){
      this.url = url;
      this.view = imageView;
      this.reqWidth = reqWidth;
      this.reqHeight = 1;
      this.placeholder = placeholder;
      this.callback = imageCallback;
    }

    public ImageRequest(String url, ImageView imageView, int reqWidth, Drawable placeholder, boolean blur, boolean rotate){
      this.url = url;
      this.view = imageView;
      this.reqWidth = reqWidth;
      this.reqHeight = 1;
      this.placeholder = placeholder;
      this.blur = blur;
      this.rotate = rotate;
    }

    /**
     * The byte argument is never read; it only selects this overload, which turns on circular
     * cropping.
     */
    public ImageRequest(String url, ImageView imageView, int desiredWidth, int desiredHeight, byte c){
      this.url = url;
      this.view = imageView;
      this.reqHeight = desiredHeight;
      this.reqWidth = desiredWidth;
      this.circle = true;
    }
  }

  // Task for the queue
  final class LoadTask implements Runnable{
    ImageRequest request;
    LoadTask(ImageRequest request) {
      this.request = request;
    }

    @Override
    public final void run(){
      try {
        // Skips the download entirely if the view was rebound while this task waited in the queue.
        if (!ImageLoader.this.isRequestStale(this.request)) {
          final Bitmap bitmap = downloadBitmap(request.url, request.reqWidth, request.reqHeight, request.fade);
          // Stored before any transform, under the URL alone.
          ImageLoader.bitmapCache.put(request.url, bitmap);
          // Checked again because the download can take long enough for the view to be rebound.
          if (!ImageLoader.this.isRequestStale(request)) {
            ImageSetter setter = new ImageSetter(bitmap, request);
            mainHandler.post(setter);
          }
        }
      } catch (final Throwable e) { e.printStackTrace(); }
    }
  }

  /**
   * Applies up to three steps in a fixed order: rotation, then the BitmapUtil corner step, then
   * oval cropping. Each step works on the output of the one before.
   */
  private static Bitmap transform(Bitmap src, boolean rotate, boolean blur, boolean circle){
    Bitmap result = src;
    if (rotate) {
      int width = result.getWidth();
      int height = result.getHeight();
      // Only landscape or square bitmaps turn 90 degrees. A 400 by 300 bitmap becomes 300 by 400,
      // while a 300 by 400 one is left as it is.
      if(height <= width) {
        Matrix matrix = new Matrix(); // 创建操作图片用的matrix对象
        matrix.setRotate(90);
        result = Bitmap.createBitmap(result, 0, 0, width, height, matrix, true);
      }
    }
    if(blur) {
      // The flag named blur applies BitmapUtil.toRoundedCorners with 22, not a blur.
      result = BitmapUtil.toRoundedCorners(result, 22);
    }
    if(circle){
      if (result == null) return null;
      // ARGB_8888 keeps an alpha channel, so the area outside the oval stays transparent.
      Bitmap output = Bitmap.createBitmap(result.getWidth(),result.getHeight(), Bitmap.Config.ARGB_8888);
      Canvas canvas = new Canvas(output);

      final int color = 0xff424242;
      final Paint paint = new Paint();
      final Rect rect = new Rect(0, 0, result.getWidth(), result.getHeight());
      final RectF rectF = new RectF(rect);

      paint.setAntiAlias(true);
      canvas.drawARGB(0, 0, 0, 0);
      paint.setColor(color);
      // The oval fills the whole bitmap, so a 200 by 100 image gives an ellipse, not a circle.
      canvas.drawOval(rectF, paint);

      // SRC_IN keeps source pixels only where the oval was drawn, cutting the image to its shape.
      paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
      canvas.drawBitmap(result, rect, rect, paint);

      result = output;
    }
    return result;
  }

  public final ImageLoader setDefaultGroupIcon(){
    // Changes this object's field but returns the static instance.
    defaultResId = R.drawable.group_default_icon;
    return instance;
  }

  public final ImageLoader setErrorGroupIcon(){
    errorResId = R.drawable.group_default_icon;
    return instance;
  }

  public final void displayWithBeautifulPlaceholder(final String url, final ImageView imageView, final int desiredWidth,
      final int desiredHeight)
  {
    this.viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);
    if(bitmap != null){
      imageView.setImageBitmap(transform(bitmap, false, false, false));
    }
    else
    {
      imageView.setImageResource(R.drawable.beautiful_deafult_image);
      // The '\0' argument selects the char constructor, so this request decodes without fade.
      final ImageRequest request = new ImageRequest(url, imageView, desiredWidth, desiredHeight, '\0');
      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }

  public final void displayCircular(String url, ImageView imageView, int desiredWidth, int desiredHeight)
  {
    this.viewUrls.put(imageView, url);
    Bitmap bitmap = bitmapCache.get(url);

    if( bitmap != null ){
      imageView.setImageBitmap(transform(bitmap, false, false, true));
    }
    else
    {
      imageView.setImageResource(defaultResId);
      // The byte constructor sets circle, so ImageSetter crops the downloaded bitmap to an oval.
      ImageRequest request = new ImageRequest(url, imageView, desiredWidth, desiredHeight, (byte)0);

      ThreadUtil.runInHeavyBackground(new LoadTask(request));
    }
  }
}
