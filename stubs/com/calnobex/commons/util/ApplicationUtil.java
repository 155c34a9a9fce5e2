/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.net.URL;

public class ApplicationUtil {

    private ApplicationUtil() {
    }

    /**
     * @param path path of a resource on the application's classpath
     * @return the resource, or null when there is none at that path
     */
    public static Resource getResource(String path) {
        URL url = Thread.currentThread().getContextClassLoader().getResource(path);
        return url == null ? null : new Resource(url);
    }
}
