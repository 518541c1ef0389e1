/*
 * Copies a URL into a RandomAccessFile with an HTTP Range request, so a download can resume at a
 * known byte offset, and retries up to a given number of attempts. download wraps tryDownload and
 * closes the file once all attempts are over, so the caller hands ownership of the file to it. The
 * running flag is set through setRunning and checked before each buffered read; it must be true
 * before download starts, or nothing is read and the call returns false. Progress, completion and
 * errors go to an optional DownloadListener.
 */
package com.velnebex.guidemaster.io.remote.download;

import com.velnebex.guidemaster.log.CrashLogger;

import java.io.BufferedInputStream;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;

public final class DownloadSource {
    /**
     * Setting this false stops the copy at the next read; the call then returns false with neither
     * onFinish nor onError.
     */
    private boolean running;

    public final void setRunning(boolean flag) {
        running = flag;
    }

    /**
     * 下载文件,断点续传
     *
     * @param url         请求地址
     * @param file        填充的指定文件
     * @param position    已下载文件大小
     * @param tryCount    重试次数
     * @param infoListener 下载监听
     */
    public final boolean download(String url, RandomAccessFile file, long position, int tryCount, DownloadListener infoListener) {
        try {
            // True only when the whole body was written while running stayed true.
            return tryDownload(url, file, position, tryCount, infoListener);
        } finally {
            // closed once, after the last attempt: a retry writes into the same file
            try {
                file.close();
            } catch (IOException e) {
            }
        }
    }

    private boolean tryDownload(String url, RandomAccessFile file, long position, int tryCount, DownloadListener infoListener) {
        HttpURLConnection connection;
        URL httpUrl;
        int totalLength;
        byte[] buffer;
        BufferedInputStream bis;
        long currentLength;
        do {
            // tryCount is the number of attempts: 3 allows three, and 0 or less returns false at
            // once with no listener call.
            if (--tryCount < 0) {
                return false;
            }
            bis = null;
            connection = null;
            try {
                httpUrl = new URL(url);
                connection = (HttpURLConnection) httpUrl.openConnection();
                connection.setRequestMethod("GET");
                connection.setRequestProperty("Connection", "Keep-Alive");
                connection.setConnectTimeout(5 * 60 * 1000); //设置连接超时
                connection.setReadTimeout(60 * 1000);
                connection.setAllowUserInteraction(true);
                // Asks for everything from position onward; a server that ignores Range answers
                // 200 with the whole file.
                connection.setRequestProperty("Range", "bytes=" + position + "-");// 设置获取实体数据的范围
                if (connection.getResponseCode() == 206 || connection.getResponseCode() == 200) {
                    // a retry starts again where this range starts, not where a failed attempt stopped
                    file.seek(connection.getResponseCode() == 206 ? position : 0);
                    bis = new BufferedInputStream(connection.getInputStream(), 8192);
                    buffer = new byte[8192];
                    // Length of this response body only, which is the remaining bytes for 206, the
                    // whole file for 200, and -1 if the server sends none.
                    totalLength = connection.getContentLength();
                    // For 206, progress counts from the existing offset: with position 1000 and an
                    // 8192-byte first read, onProgress first receives 9192.
                    currentLength = connection.getResponseCode() == 206 ? position : 0;
                    while (running) {
                        int readSize = bis.read(buffer);
                        if (readSize == -1) {
                            break;
                        }
                        file.write(buffer, 0, readSize);
                        currentLength += readSize;
                        if (infoListener != null) {
                            infoListener.onProgress(currentLength, totalLength);
                        }
                    }
                    if (running) {
                        if (infoListener != null) {
                            infoListener.onFinish();
                        }
                        return true;
                    }
                    // 下载被停止
                    return false;
                } else if (tryCount == 0 && infoListener != null) {
                    infoListener.onError(null);
                }
            } catch (Exception e) {
                e.printStackTrace();
                StringBuilder sb = new StringBuilder().append("connect error:").append(e.getMessage());
                CrashLogger.logError(sb.toString());
                // Every failure is logged, but the listener hears only about the final one.
                if (tryCount == 0 && infoListener != null) {
                    infoListener.onError(e);
                }
            } finally {
                // Stream and connection are released after every attempt, while the file stays
                // open for the next one.
                if (bis != null) {
                    try {
                        bis.close();
                    } catch (IOException e) {
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } while (true);
    }

    public interface DownloadListener {

        void onFinish();

        void onProgress(long currentSize, long totalSize);

        void onError(Exception e);
    }
}
