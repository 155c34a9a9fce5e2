/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.net.MalformedURLException;
import java.net.URL;

public class UrlUtils {

    private UrlUtils() {
    }

    /** @return the URL, possibly relative, resolved against the base */
    public static String resolveUrl(URL base, String url) throws MalformedURLException {
        return new URL(base, url).toString();
    }
}
