/*
 * Builds Apache HttpClient instances for the feed services and checks whether the network is
 * reachable. The first non-skipped checkNetworkConnections picks a route planner from the proxy
 * setting. It then sends one HEAD request per listed site on parallel threads and waits for all of
 * them; an I/O failure on any of them sets the flag that isNetworkDown reports. getClient reuses
 * the cached route planner, so it only follows the proxy setting once a check has run. Every
 * client from getClient asks for gzip and unpacks gzip replies.
 */
package com.zaltevia.minion.util;

import com.zaltevia.minion.model.ProxyConfig;

import java.io.IOException;
import java.net.ProxySelector;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpHost;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.entity.GzipDecompressingEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.client.protocol.HttpClientContext;
import org.apache.http.conn.routing.HttpRoutePlanner;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClientBuilder;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.DefaultProxyRoutePlanner;
import org.apache.http.impl.conn.DefaultRoutePlanner;
import org.apache.http.impl.conn.DefaultSchemePortResolver;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;
import org.apache.http.impl.conn.SystemDefaultRoutePlanner;
import org.apache.http.protocol.HttpContext;

public class FeedClient {

    private static final Logger logger = Logger.getLogger(FeedClient.class.getName());

    /**
     * Written by the HeadThread instances and by the skip path; joining the threads in
     * checkNetworkConnections makes their writes visible to its caller.
     */
    private static boolean networkDown = false;
    /**
     * Null until checkNetworkConnections runs its non-skip path; from then on the same planner is
     * kept and never rebuilt.
     */
    private static HttpRoutePlanner routePlanner = null;

    /**
     * NONE routes directly, CUSTOM sends every request through the configured host and port, and
     * any other type defers to the JVM's default ProxySelector.
     */
    private static HttpRoutePlanner getRoutePlanner() {

        ProxyConfig pc = ConfigurationManager.getProxyConfig();
        HttpRoutePlanner hrp;

        switch (pc.getType()) {
            case NONE:
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("Http Proxy Disabled.");
                }
                hrp = new DefaultRoutePlanner(DefaultSchemePortResolver.INSTANCE);
                break;
            case CUSTOM:
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Custom Http Proxy ({0}:{1}).", new Object[]{pc.getProxyHost(),
                        pc.getProxyPort()});
                }
                hrp = new DefaultProxyRoutePlanner(new HttpHost(pc.getProxyHost(), pc.getProxyPort()));
                break;
            default:
                if (logger.isLoggable(Level.FINE)) {
                    logger.fine("System Default Http Proxy.");
                }
                hrp = new SystemDefaultRoutePlanner(ProxySelector.getDefault());
        }
        return hrp;
    }

    /*
     * Builds a client that requests gzip and transparently decompresses
     * gzip-encoded responses
     */
    public static HttpClient getClient() {

        // Builds a new client on each call; when routePlanner is still null the builder falls back
        // to its own default routing.
        return HttpClientBuilder.create()
                .setRoutePlanner(routePlanner)
                .addInterceptorFirst(new HttpRequestInterceptor() {
                    @Override
                    public void process(
                            final HttpRequest request,
                            final HttpContext context) {
                        // An Accept-Encoding header already set by the caller is left as it is.
                        if (!request.containsHeader("Accept-Encoding")) {
                            request.addHeader("Accept-Encoding", "gzip");
                        }
                    }
                })
                .addInterceptorFirst(new HttpResponseInterceptor() {
                    @Override
                    public void process(final HttpResponse response, final HttpContext context) {
                        HttpEntity entity = response.getEntity();
                        if (entity != null) {
                            Header ceheader = entity.getContentEncoding();
                            if (ceheader != null) {
                                HeaderElement[] codecs = ceheader.getElements();
                                for (int i = 0; i < codecs.length; i++) {
                                    // The entity is wrapped at most once: the method returns at
                                    // the first gzip coding found.
                                    if (codecs[i].getName().equalsIgnoreCase("gzip")) {
                                        response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                                        return;
                                    }
                                }
                            }
                        }
                    }
                })
                .build();

    }

    /**
     * Each entry gets one HEAD request on its own thread per check.
     */
    private static final String[] sitesToPing = new String[]{"http://api.feedhub.example/", "http://cdn.feedhub.example/"};

    public static void checkNetworkConnections() {

        if (ConfigurationManager.skipNetworkCheck()) {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Skipping network check ...");
            }
            // Skipping the check clears the flag, so callers treat the network as up.
            networkDown = false;
        } else {
            if (logger.isLoggable(Level.FINE)) {
                logger.fine("Starting network check ...");
            }

            if (routePlanner == null) {
                routePlanner = getRoutePlanner();
            }

            // Connect, socket and pool-lease timeouts are each 30000 ms, which bounds how long an
            // unreachable site can hold up the join below.
            RequestConfig defaultRequestConfig = RequestConfig.custom().setSocketTimeout(30000).setConnectTimeout(30000)
                    .setConnectionRequestTimeout(30000).setStaleConnectionCheckEnabled(true).build();
            // The pooling manager lets the ping threads use one client at the same time; each
            // HeadThread keeps its own context.
            PoolingHttpClientConnectionManager cm = new PoolingHttpClientConnectionManager();
            CloseableHttpClient httpClient = HttpClients.custom().setDefaultRequestConfig(defaultRequestConfig).setConnectionManager(cm).setRoutePlanner(routePlanner).build();

            HeadThread[] threads = new HeadThread[sitesToPing.length];

            for (int i = 0; i < threads.length; i++) {
                HttpHead httphead = new HttpHead(sitesToPing[i]);
                threads[i] = new HeadThread(httpClient, httphead);
            }

            // All threads start before any join, so the pings run in parallel and the check lasts
            // about as long as the slowest one.
            for (HeadThread thread : threads) {
                thread.start();
            }

            for (HeadThread thread : threads) {
                try {
                    thread.join();
                } catch (InterruptedException ex) {
                    Logger.getLogger(FeedClient.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
        }
    }

    /**
     * Sends one HEAD request on the shared client with its own HttpClientContext;
     * try-with-resources closes the response after its status is logged.
     */
    static class HeadThread extends Thread {

        private final CloseableHttpClient httpClient;
        private final HttpContext context;
        private final HttpHead httphead;

        public HeadThread(CloseableHttpClient httpClient, HttpHead httphead) {
            this.httpClient = httpClient;
            this.context = HttpClientContext.create();
            this.httphead = httphead;
        }

        @Override
        public void run() {

            // Any HTTP status, even an error code, counts as reachable. ClientProtocolException is
            // an IOException subclass caught first, so protocol errors are only logged; only other
            // I/O failures mark the network down.
            try (CloseableHttpResponse response = httpClient.execute(httphead, context)) {
                if (logger.isLoggable(Level.FINE)) {
                    logger.log(Level.FINE, "Ping Status for {0}: {1}", new Object[]{httphead.getURI(),
                        response.getStatusLine().getStatusCode()});
                }
            } catch (ClientProtocolException ex) {
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "ClientProtocolException: {0}", ex.getLocalizedMessage());
                }
            } catch (IOException ex) {
                // Set a flag here.
                networkDown = true;
                if (logger.isLoggable(Level.WARNING)) {
                    logger.log(Level.WARNING, "IOException: {0}", ex.getLocalizedMessage());
                }
            }
        }
    }

    public static boolean isNetworkDown() {
        return networkDown;
    }

}
