/*
 * Static HTTP helpers that use the shared client from HttpClientHolder: two POSTs to the API host
 * that decode the reply, and a GET that saves a URL to a file with retries. postText gzips bodies
 * over 1024 bytes, marks this in the "isgzip-based" header and encrypts with DesCipher.
 * readResponse reverses that by decrypting the reply and gunzipping it when the response header
 * says "1". postStream sends its bytes unencrypted but reads its reply through the same decrypting
 * readResponse. Callers get null rather than an exception for a non-200 status, an empty body or a
 * decode failure.
 */
package com.velnebex.guidemaster.io.remote.download;

import com.velnebex.guidemaster.io.remote.UriBuilder;
import com.velnebex.guidemaster.io.storage.FileStore;
import com.velnebex.guidemaster.util.DesCipher;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.BufferedHttpEntity;
import org.apache.http.entity.ByteArrayEntity;
import org.apache.http.entity.InputStreamEntity;

/**
 * 数据加载器
 */
public final class Downloader {

    /**
     * Post二进制数据到服务器
     */
    public static String postStream(String uri, InputStream stream) throws Exception {
        // The stream's available() count is used as the declared length, and chunked transfer is
        // requested.
        InputStreamEntity entity = new InputStreamEntity(stream, stream.available());
        entity.setContentType("binary/octet-stream");
        entity.setChunked(true);
        // InputStreamEntity can be read only once, so BufferedHttpEntity reads the whole stream
        // into memory before sending.
        BufferedHttpEntity httpEntity = new BufferedHttpEntity(entity);

        // The given path is appended directly to the first API host, which exists only after
        // UriBuilder.loadExports has run.
        StringBuilder urlBuilder = new StringBuilder(UriBuilder.getApiHost()).append(uri);
        String urlStr = urlBuilder.toString();
        HttpPost httpPost = new HttpPost(urlStr);
        httpPost.setEntity(httpEntity);
        HttpResponse response = HttpClientHolder.getClient().execute(httpPost);
        return readResponse(response); // 读取服务器返回字符串
    }

    /**
     * Post字符串数据到服务器
     * 以UTF-8字符流读取数据
     */
    public static String postText(String uri, String postData) throws Exception {
        StringBuilder urlBuilder = new StringBuilder(UriBuilder.getApiHost()).append(uri);
        String urlStr = urlBuilder.toString();
        HttpPost httpPost = new HttpPost(urlStr);
        // The threshold below is measured in encoded bytes, not characters: 400 Chinese characters
        // take 1200 bytes and are compressed.
        byte[] data = postData.getBytes("UTF-8");
        // 如果字符串比较长，就先进行压缩，减少传输数据的大小，加快速度。
        if (data.length > 1024) {
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            GZIPOutputStream gzout = new GZIPOutputStream(baos);
            gzout.write(data);
            gzout.flush();
            gzout.close();

            // Taken only after close, which writes the gzip trailer; bytes taken earlier would not
            // be a complete gzip stream.
            data = baos.toByteArray();
            // 为服务器设置该节点，以告知服务器是gzip数据
            httpPost.setHeader("isgzip-based", "1");
        } else { // 不需要压缩
            // 为服务器设置该节点，以告知服务器不是gzip数据
            httpPost.setHeader("isgzip-based", "0");
        }
        // 加密数据
        byte[] postByte = DesCipher.getInstance().encrypt(data);
        // Compression happens before encryption; readResponse undoes them in reverse order,
        // decrypting first.
        ByteArrayEntity entity = new ByteArrayEntity(postByte);
        entity.setContentType("application/octet-stream");
        httpPost.setEntity(entity);
        HttpResponse response = HttpClientHolder.getClient().execute(httpPost);
        try {
            // Releases the request body after execution; a failure here is ignored and does not
            // affect the returned reply.
            entity.consumeContent();
        } catch (IOException i) {
        }
        return readResponse(response); // 读取服务器返回字符串
    }


    /**
     * 读取服务器返回数据
     */
    private static String readResponse(HttpResponse response) throws IOException {
        HttpEntity entity = null;
        try {
            if (response == null) {
                return null;
            }
            entity = response.getEntity();
            // The entity is assigned before this check, so a non-200 response is still consumed in
            // finally.
            if (response.getStatusLine().getStatusCode() != HttpStatus.SC_OK) {
                return null;
            }
            // 是否被压缩了
            Header header = response.getLastHeader("isgzip-based");
            // Only the exact value "1" means gzip; a missing header or any other value means
            // plain.
            boolean isGZip = header != null && "1".equals(header.getValue());

            InputStream is = entity.getContent();

            // 首先读取字节信息, 并进行gzip解压缩
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] tempBuf = new byte[4096];
            int readBytes;
            // The whole body is buffered in memory before decryption.
            while ((readBytes = is.read(tempBuf)) != -1) {
                if (readBytes > 0) {
                    bos.write(tempBuf, 0, readBytes);
                }
            }
            // An empty body returns null, not an empty string.
            if (bos.size() > 0) {
                byte[] baos = bos.toByteArray();
                // 解密、解压缩，返回读取到了UTF-8字符串
                return new String(isGZip ? gunzip(DesCipher.getInstance().decrypt(baos)) : DesCipher.getInstance().decrypt(baos),
                        "UTF-8");
            }
            return null;
        } catch (Exception e) {
            // Decryption, gunzip and read errors all end here and return null after printing the
            // trace.
            e.printStackTrace();
            return null;
        } finally {
            // Consuming the entity releases the connection back to the shared client.
            if (entity != null) {
                try {
                    entity.consumeContent();
                } catch (IOException e) {
                }
            }
        }
    }

    /**
     * @param listener 下载监听
     */
    public static boolean downloadFile(String url, File destFile, Callback listener) {
        FileOutputStream fos = null;
        try {
            fos = new FileOutputStream(destFile);
        } catch (Exception e) {

        }
        // Allows three attempts.
        boolean status = download(url, fos, 3, listener);
        if (!status) {
            // On failure the destination is deleted so no partial file remains; on success the
            // callback has already run.
            FileStore.deleteFile(destFile);
        }
        return status;
    }


    private static boolean download(String url, OutputStream stream, int tryCount, Callback callback) {
        HttpEntity entity = null;
        InputStream is = null;
        OutputStream os = stream;
        // A null stream returns false without any network call.
        if (os != null) {
            while (--tryCount >= 0) {
                entity = null;
                is = null;
                try {
                    HttpGet httpget = new HttpGet(URI.create(url));
                    HttpResponse httpResponse = HttpClientHolder.getClient().execute(httpget);
                    if (httpResponse != null) {
                        entity = httpResponse.getEntity();
                        if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
                            // a retry writes the file again from its start
                            if (os instanceof FileOutputStream) ((FileOutputStream) os).getChannel().truncate(0);
                            is = entity.getContent();
                            // 缓冲
                            byte[] bytes = new byte[8192];
                            // A Content-Length that is not a decimal int makes parseInt throw, and
                            // the catch below counts that as a failed attempt.
                            Header clHeader = httpResponse.getFirstHeader("Content-Length");
                            if (clHeader != null) {
                                String value = clHeader.getValue();
                                if (value != null) {
                                    Integer.parseInt(value);
                                }
                            }
                            int readBytes;
                            while ((readBytes = is.read(bytes)) != -1) {
                                os.write(bytes, 0, readBytes);
                            }
                            // The stream is closed here on success and after the loop on failure,
                            // so the caller must not reuse it.
                            os.close();
                            if (callback != null) {
                                callback.onComplete();
                            }
                            return true;
                        }
                    }
                } catch (Exception e) {
                    // Exceptions are only printed; the loop then tries again until the attempts
                    // run out.
                    e.printStackTrace();
                } finally {
                    if (is != null) {
                        try {
                            is.close();
                        } catch (IOException e) {
                        }
                    }
                    if (entity != null) {
                        try {
                            entity.consumeContent();
                        } catch (IOException e) {
                        }
                    }
                }
            }
            // Reached only after every attempt failed or returned a non-200 status.
            try {
                os.close();
            } catch (IOException e) {
            }
        }
        return false;
    }

    /**
     * 解压缩
     */
    private static byte[] gunzip(byte[] zippedBytes) throws IOException {
        // Decompresses fully into memory; input that is not valid gzip throws IOException, which
        // readResponse turns into null.
        ByteArrayInputStream bais = new ByteArrayInputStream(zippedBytes);
        GZIPInputStream gzin = new GZIPInputStream(bais);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] tempBuf = new byte[4096];
        int readBytes = 0;
        while ((readBytes = gzin.read(tempBuf)) != -1) {
            if (readBytes > 0) {
                baos.write(tempBuf, 0, readBytes);
            }
        }
        gzin.close();
        return baos.toByteArray();
    }

    /**
     * Reports only success; failure shows up as a false return from downloadFile.
     */
    public interface Callback {
        void onComplete();
    }
}
