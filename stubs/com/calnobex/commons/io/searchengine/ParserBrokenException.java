/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.searchengine;

import com.calnobex.commons.util.UnicodeURL;

import java.io.IOException;

/** A page or an API answer did not have the expected structure. */
public class ParserBrokenException extends IOException {

    public ParserBrokenException() {
    }

    public ParserBrokenException(String message) {
        super(message);
    }

    public ParserBrokenException(Throwable cause) {
        super(cause);
    }

    public ParserBrokenException(UnicodeURL url) {
        super(url.toUnicodeString());
    }
}
