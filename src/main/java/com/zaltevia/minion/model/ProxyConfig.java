/*
 * Plain bean with a getter and a setter for each of the proxy type, host and port.
 */
package com.zaltevia.minion.model;

/**
 * Proxy settings kept in minion.xml. The type starts as DEFAULT, the system proxy.
 */
public class ProxyConfig {

    private ProxyType type = ProxyType.DEFAULT;
    private String proxyHost;
    /**
     * The port stays 0 and the host stays null until they are set.
     */
    private int proxyPort;

    public ProxyType getType() {
        return type;
    }

    public void setType(ProxyType type) {
        this.type = type;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(int proxyPort) {
        this.proxyPort = proxyPort;
    }
}
