/*
 * Builds the shared HTTP client lazily on the first getClient call and returns the same instance
 * afterwards. getClient is synchronized, so two threads asking at once cannot build two pools.
 */
package com.velnebex.guidemaster.io.remote.download;

import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.config.RegistryBuilder;
import org.apache.http.conn.socket.ConnectionSocketFactory;
import org.apache.http.conn.socket.PlainConnectionSocketFactory;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

/**
 * The one HTTP client the loaders share; its pooled connections serve the worker threads at once.
 * The hosts (res/values arrays) are plain http: the platform's legacy org.apache.http classes clash
 * with httpclient 4.5's SSL socket factory, so only http is registered.
 */
final class HttpClientHolder {

    private static HttpClient client;

    static synchronized HttpClient getClient() {
        if (client == null) {
            // A URL with any other scheme finds no socket factory in this registry, and its
            // request fails.
            PoolingHttpClientConnectionManager connections = new PoolingHttpClientConnectionManager(RegistryBuilder.<ConnectionSocketFactory>create()
                    .register("http", PlainConnectionSocketFactory.getSocketFactory()).build());
            // Up to 20 connections in all and 10 to any one host, so two hosts can each use ten at
            // once.
            connections.setMaxTotal(20);
            connections.setDefaultMaxPerRoute(10);
            // a worker thread waits at most this long for a connection, a connect or a reply
            RequestConfig timeouts = RequestConfig.custom().setConnectionRequestTimeout(15000)
                    .setConnectTimeout(15000).setSocketTimeout(30000).build();
            // Each request gets these timeouts unless it sets its own RequestConfig.
            client = HttpClients.custom().setConnectionManager(connections).setDefaultRequestConfig(timeouts).build();
        }
        return client;
    }
}
