/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.post;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.UUID;

/** A multipart/form-data body made of parts. */
public class MultipartPostData extends PostData {

    protected static final String TWO_DASHES = "--";
    protected static final String CR_LF = "\r\n";

    protected final String boundary = UUID.randomUUID().toString().replace("-", "");
    protected final PostParameters[] postParameters;

    public MultipartPostData(PostParameters... postParameters) {
        this.postParameters = postParameters;
    }

    @Override
    public String getContentType() {
        return "multipart/form-data; boundary=" + boundary;
    }

    @Override
    public void execute(OutputStream stream) throws IOException {
        DataOutputStream outputStream = new DataOutputStream(stream);
        for (PostParameters part : postParameters) {
            String head = TWO_DASHES + boundary + CR_LF + part.toContentDisposition() + CR_LF;
            outputStream.write(head.getBytes(StandardCharsets.UTF_8));
            part.writeBytes(outputStream);
            outputStream.writeBytes(CR_LF);
        }
        outputStream.writeBytes(TWO_DASHES + boundary + TWO_DASHES + CR_LF);
        outputStream.flush();
    }
}
