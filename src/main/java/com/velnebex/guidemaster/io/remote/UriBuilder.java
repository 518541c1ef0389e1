/*
 * Turns a redirect key into a full page URL using three string-array resources, which are loaded
 * once into static fields: API hosts, page hosts and an export list. loadExports must run before
 * getApiHost or getPageHost, because the host arrays stay null until it does; buildUri calls it
 * itself. Each export entry supplies a base path and parameter names, and buildUri appends the
 * first page host, that path and a query string whose values come from a ParamResolver.
 */
package com.velnebex.guidemaster.io.remote;

import android.content.Context;

import com.velnebex.guidemaster.R;

import java.util.HashMap;
import java.util.Map;

/**
 * 远程URI构建工具类
 */
public final class UriBuilder {

    /**
     * Null until loadExports fills it, and that null is the only "not yet loaded" marker.
     */
    private static Map<String, ExportEntry> exportMap; // 远程路径导出入口点
    private static String[] apiHosts; // API接口服务器地址
    private static String[] pageHosts; // 页面服务器地址
    private static int counter = 0;

    /**
     * 获取API接口地址
     */
    public static String getApiHost() {
        // Always returns the first configured API host; it throws NullPointerException if
        // loadExports has not run.
        int idx = counter;
        // 默认使用第一个查询地址
        return apiHosts[0];
    }

    /**
     * 根据指定redirect key构建可用的remote uri请求地址
     */
    public static String buildUri(Context context, String redirectKey) {
        return buildUri(context, redirectKey, null);
    }

    /**
     * 根据指定redirect key构建可用的remote uri请求地址
     */
    public static String buildUri(Context context, String redirectKey, ParamResolver paramResolver) {
        loadExports(context);
        ExportEntry entry = exportMap.get(redirectKey);
        // An explicit resolver takes priority; otherwise the Context itself is used when it
        // implements ParamResolver.
        if (paramResolver == null && context instanceof ParamResolver) {
            paramResolver = (ParamResolver) context;
        }
        if (entry != null) {
            StringBuilder uriStr = new StringBuilder();
            // 默认使用查询地址
            int idx = counter;
            uriStr.append(pageHosts[0]).append(entry.baseUri);
            if (entry.params != null && entry.params.length > 0) {
                // Example: baseUri "/guide" with params id and page, resolved to 7 and 2, gives
                // pageHost + "/guide?id=7&page=2". With no resolver it gives "?id=&page=". Values
                // are appended as returned, without URL encoding.
                for (int i = 0, max = entry.params.length; i < max; i++) {
                    if (i == 0) {
                        uriStr.append("?");
                    }
                    uriStr.append(entry.params[i]).append("=").append(paramResolver == null ? "" : paramResolver.resolve(entry.params[i]));
                    if (max - 1 != i) {
                        uriStr.append("&");
                    }
                }
            }
            return uriStr.toString();
        }
        // An unknown key gives null, not an exception.
        return null;
    }

    /**
     * 缓存远程导出基础路径配置
     */
    public static void loadExports(Context context) {
        // Loads only once; later calls with another Context reuse the cached arrays and map.
        if (exportMap == null) {
            String[] items;
            apiHosts = context.getResources().getStringArray(R.array.api_host_list);
            pageHosts = context.getResources().getStringArray(R.array.page_host_list);
            items = context.getResources().getStringArray(R.array.uri_export_list);
            exportMap = new HashMap<String, ExportEntry>();
            for (String str : items) {
                // Each item has the form key`baseUri`param1`param2 and so on; items with fewer
                // than two parts are skipped, and a repeated key replaces the earlier entry.
                String[] datas = str.split("`");
                if (datas.length < 2) {
                    continue;
                }
                ExportEntry entry = new ExportEntry();
                entry.key = datas[0];
                entry.baseUri = datas[1];
                // An item with exactly two parts leaves params null, which buildUri treats as
                // having no query string.
                if (datas.length > 2) {
                    entry.params = new String[datas.length - 2];
                    System.arraycopy(datas, 2, entry.params, 0, datas.length - 2);
                }
                exportMap.put(entry.key, entry);
            }
        }
    }

    /**
     * 获取页面地址
     */
    public static String getPageHost() {
        int idx = counter;
        // 默认使用第一个查询地址
        return pageHosts[0];
    }

    // 远程导出入口
    private static final class ExportEntry {
        public String key;
        public String baseUri;
        public String[] params;
    }
}
