/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/** A readable resource of the application. */
public class Resource {

    private final URL url;

    public Resource(URL url) {
        this.url = url;
    }

    public InputStream getInputStream() throws IOException {
        return url.openStream();
    }
}
