/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.exception;

import java.io.IOException;

/** A chain of redirects grew longer than the reader follows. */
public class TooManyRedirectsException extends IOException {

    public TooManyRedirectsException(String message) {
        super(message);
    }
}
