/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.post;

import java.io.DataOutputStream;
import java.io.IOException;

/** One part of a multipart/form-data body: its header block and its content. */
public abstract class PostParameters {

    private final String name;

    public PostParameters(String name) {
        this.name = name;
    }

    /** @return the header lines of the part, each ending with CRLF */
    public String toContentDisposition() {
        return "Content-Disposition: form-data; name=\"" + name + "\"" + getAdditionalAttributes() + "\r\n";
    }

    /** @return text appended to the Content-Disposition line */
    protected String getAdditionalAttributes() {
        return "";
    }

    public abstract void writeBytes(DataOutputStream outputStream) throws IOException;
}
