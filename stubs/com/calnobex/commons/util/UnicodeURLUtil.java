/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UnicodeURLUtil {

    private UnicodeURLUtil() {
    }

    /** @return the root of the URL's site: protocol, host and port */
    public static UnicodeURL getDomain(UnicodeURL url) throws MalformedURLException {
        return new UnicodeURL(new URL(url.getProtocol(), url.getHost(), url.getPort(), "/"));
    }
}
