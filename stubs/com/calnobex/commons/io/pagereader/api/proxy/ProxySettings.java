/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.proxy;

/** An HTTP proxy; user and password are null or empty when it needs none. */
public class ProxySettings {

    private final String proxyHost;
    private final int proxyPort;
    private final String user;
    private final String password;

    public ProxySettings(String proxyHost, int proxyPort, String user, String password) {
        this.proxyHost = proxyHost;
        this.proxyPort = proxyPort;
        this.user = user;
        this.password = password;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public int getProxyPort() {
        return proxyPort;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }
}
