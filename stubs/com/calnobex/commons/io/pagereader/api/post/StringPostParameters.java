/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.post;

import java.io.DataOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/** A text field of a multipart body, sent in UTF-8. */
public class StringPostParameters extends PostParameters {

    private final String value;

    public StringPostParameters(String name, String value) {
        super(name);
        this.value = value;
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws IOException {
        outputStream.write(value.getBytes(StandardCharsets.UTF_8));
    }
}
