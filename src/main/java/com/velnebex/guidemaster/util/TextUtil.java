/*
 * Static text helpers. escapeXml replaces the four XML-sensitive characters. containsConfiguredKey
 * checks a string against the filter word list held by the application instance.
 * getFileNameFromUrl opens a connection to a download address and pulls a file name out of a
 * response header, falling back to the last path segment of the address. The methods share no
 * state and can be called in any order.
 */
package com.velnebex.guidemaster.util;

import android.text.TextUtils;

import com.velnebex.guidemaster.GuideMasterApp;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * 文本操作工具类。
 * 1. 文本中的特殊字符处理。
 * 2. 关键字判断。
 * 3. 从下载地址获取文件名。
 */
public final class TextUtil {

    /**
     * 转换非法的XML字符：& --> &amp; " --> &quot; < --> &lt; > --> &gt;
     *
     * @param input 待转换的文本
     */
    public static String escapeXml(final String input) {
        // Null, empty and whitespace-only input all give an empty string, so blank text is not
        // kept: "  " returns "", not "  ".
        if (input == null || input.equals("") || input.trim().equals("")) {
            return "";
        }
        StringBuilder builder = new StringBuilder();
        // Only &, ", < and > are replaced; for example a<b&c becomes a&lt;b&amp;c.
        for (int i = 0; i < input.length(); i++) {
            char currentChar = input.charAt(i);
            if (currentChar == '&') {
                builder.append("&amp;");
            } else if (currentChar == '"') {
                builder.append("&quot;");
            } else if (currentChar == '<') {
                builder.append("&lt;");
            } else if (currentChar == '>') {
                builder.append("&gt;");
            } else {
                builder.append(currentChar);
            }
        }
        return builder.toString();
    }

    /**
     * 判断字符串中是否包含了过滤关键字
     *
     * @param chaseKey String 要判定的字符串
     * @return 若包含，返回true，否则返回false
     */
    public static boolean containsConfiguredKey(String chaseKey) {
        // 判断字符串中是否包含了敏感字符串
        boolean result = false;
        // Returns true at the first filter word found as a substring of chaseKey; a null or empty
        // chaseKey, or an empty word list, leaves the result false.
        for (String filterWord : GuideMasterApp.getInstance().getFilterWords()) {
            if (!TextUtils.isEmpty(chaseKey)) {
                if (chaseKey.indexOf(filterWord) >= 0) {
                    result = true;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * 从指定的Url串中利用HTTP协议获取文件名（带扩展名）
     *
     * @param downUrl String 下载url
     * @return 文件名（带扩展名）
     */
    public static String getFileNameFromUrl(String downUrl) {
        String fileName = "";
        boolean isGet = false;
        try {
            // The connection is opened here and getHeaderFields makes the request. A malformed
            // address or an I/O failure is caught below and leaves fileName empty, so the fallback
            // applies.
            URL url = new URL(downUrl);
            URLConnection conn = url.openConnection();
            if (conn == null) {
                return null;
            }

            Map<String, List<String>> hf = conn.getHeaderFields();
            if (hf == null) {
                return null;
            }
            Set<String> key = hf.keySet();
            if (key == null) {
                return null;
            }
            for (Object anKey : key) {
                List<String> values = hf.get(anKey);
                for (String value : values) {
                    try {
                        // Header text arrives as ISO-8859-1 chars; turning those back into bytes
                        // and decoding them as GBK recovers names sent in that charset.
                        value = new String (value.getBytes("ISO-8859-1"), "GBK");
                        int pos = value.indexOf("filename");
                        if (pos >= 0) {
                            // Skips the 8 characters of "filename" and keeps the text after the
                            // next "=" up to any ";". For example, attachment; filename="a.zip"
                            // yields a.zip with the quotes removed.
                            String temp = value.substring(pos + 8);
                            fileName  = temp.substring(temp.indexOf("=") + 1);
                            int end = fileName.indexOf(";");
                            if (end >= 0) {
                                fileName = fileName.substring(0, end);
                            }
                            fileName = fileName.trim().replace("\"", "");
                            isGet = true;
                        }
                    } catch (UnsupportedEncodingException e) {
                        e.printStackTrace();
                    }
                }

                // The loop stops after the first header whose values held a match; within that
                // header's list, a later matching value overwrites an earlier one.
                if (isGet) {
                    break;
                }
            }
        } catch (MalformedURLException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (fileName == null || "".equals(fileName)) {
            fileName = downUrl.substring(downUrl.lastIndexOf("/") + 1);
        }
        return fileName;
    }

}
