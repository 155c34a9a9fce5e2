/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.post;

import java.io.ByteArrayInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLConnection;

/** An image file field of a multipart body; its type is told from its first bytes. */
public class ImagePostParameters extends PostParameters {

    private final byte[] data;
    private final String contentType;

    public ImagePostParameters(String name, byte[] data) {
        super(name);
        this.data = data;
        try {
            String type = URLConnection.guessContentTypeFromStream(new ByteArrayInputStream(data));
            this.contentType = type != null ? type : "application/octet-stream";
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected String getAdditionalAttributes() {
        String extension = contentType.startsWith("image/") ? "." + contentType.substring(6) : "";
        return "; filename=\"image" + extension + "\"";
    }

    @Override
    public String toContentDisposition() {
        return super.toContentDisposition() + "Content-Type: " + contentType + "\r\n";
    }

    @Override
    public void writeBytes(DataOutputStream outputStream) throws IOException {
        outputStream.write(data);
    }
}
