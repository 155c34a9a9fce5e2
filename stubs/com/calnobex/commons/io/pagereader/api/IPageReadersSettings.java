/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api;

import com.calnobex.commons.io.pagereader.api.proxy.ProxySettings;

/** Connection settings of a PageReader. */
public interface IPageReadersSettings {

    /** @return milliseconds */
    int getConnectionTimeOut();

    /** @return milliseconds */
    int getReadTimeOut();

    /** @return the proxy, or null for a direct connection */
    ProxySettings getProxySettings();

    /** Sets the User-Agent of the reader's later requests. */
    void setUserAgent(String userAgent);
}
