/*
 * Judges a social service broken from the status code of one page read, and reports it only by
 * throwing ParserBrokenException.
 */
package com.calnobex.socialmedia.io.utils;

import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.socialmedia.io.data.enums.ServiceType;

import java.util.Date;

public class SocialServiceKnowledgeBaseDataModel {

    // A service that answers a page read with a server error (HTTP 5xx) is broken.
    public static void checkIfSocialServiceBroken(ServiceType serviceType, Date lastCheckingDate, PageReaderContent content)
            throws ParserBrokenException {
        int responseCode = content.getResponseCode();
        // Any code from 500 up throws, while 404 or 429 return normally. For 503 the message is
        // the service type, then "HTTP 503 from" and the request URL.
        if (responseCode >= 500) {
            throw new ParserBrokenException(serviceType + ": HTTP " + responseCode + " from "
                    + content.getRequestUrl().toUnicodeString());
        }
    }
}
