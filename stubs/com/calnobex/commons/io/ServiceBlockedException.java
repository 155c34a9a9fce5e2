/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io;

import com.calnobex.commons.util.UnicodeURL;

import java.io.IOException;

/** A site refused service (it showed a captcha that could not be answered). */
public class ServiceBlockedException extends IOException {

    public ServiceBlockedException(UnicodeURL url) {
        super(url.toUnicodeString());
    }
}
