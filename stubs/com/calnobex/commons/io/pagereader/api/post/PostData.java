/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.post;

import java.io.IOException;
import java.io.OutputStream;

/** The body of a POST request, which writes itself. */
public abstract class PostData {

    /** @return the Content-Type header of the body, or null for none */
    public abstract String getContentType();

    public abstract void execute(OutputStream stream) throws IOException;
}
