package com.velnebex.guidemaster.io.remote.download;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client the loaders share; its pooled connections serve the worker threads at once.
 */
final class HttpClientHolder {

    private static HttpClient client;

    static synchronized HttpClient getClient() {
        if (client == null) {
            PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager();
            connections.setMaxTotal(20);
            connections.setDefaultMaxPerRoute(10);
            RequestConfig timeouts = RequestConfig.custom().setConnectTimeout(15000).setSocketTimeout(30000).build();
            client = HttpClients.custom().setConnectionManager(connections).setDefaultRequestConfig(timeouts).build();
        }
        return client;
    }
}
