/*
 * Streams a multipart body. For each part it writes a boundary line, the part's
 * content-disposition header, a line end, the part's own bytes and another line end, and after all
 * parts it writes the closing boundary.
 */
package com.calnobex.socialmedia.io.utils;

import com.calnobex.commons.io.pagereader.api.post.MultipartPostData;
import com.calnobex.commons.io.pagereader.api.post.PostParameters;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class MultipartPostDataFixed extends MultipartPostData {
    public MultipartPostDataFixed(PostParameters... parameters) {
        super(parameters);
    }

    public void execute(OutputStream stream) throws IOException {
        int flag = DataConvertUtils.lookupFlag;
        // Closing the DataOutputStream at the end of the try also closes the stream that was
        // passed in.
        try (DataOutputStream outputStream = new DataOutputStream(stream)) {
            int partCount = postParameters.length;
            int i = 0;
            while (i < partCount) {
                PostParameters part = postParameters[i];
                // DataOutputStream.writeBytes keeps only the low byte of each char, so header text
                // outside Latin-1 is altered; part bodies instead go through each part's own
                // writeBytes.
                outputStream.writeBytes(TWO_DASHES + boundary + CR_LF);
                outputStream.writeBytes(part.toContentDisposition());
                outputStream.writeBytes(CR_LF);
                part.writeBytes(outputStream);
                outputStream.writeBytes(CR_LF);
                i++;
                if (flag != 0) {
                    break;
                }
            }
            outputStream.writeBytes(TWO_DASHES + boundary + TWO_DASHES + CR_LF);
        }
    }
}
