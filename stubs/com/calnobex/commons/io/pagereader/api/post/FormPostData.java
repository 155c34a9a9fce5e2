/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.post;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

/** An application/x-www-form-urlencoded body. */
public class FormPostData extends PostData {

    private final MethodParameters parameters;

    public FormPostData(MethodParameters parameters) {
        this.parameters = parameters;
    }

    @Override
    public String getContentType() {
        return "application/x-www-form-urlencoded";
    }

    @Override
    public void execute(OutputStream stream) throws IOException {
        stream.write(parameters.buildQueryString().getBytes(StandardCharsets.US_ASCII));
    }
}
