/*
 * Finds messages for a keyword and language dated after a given date, using a page reader and
 * logger. Results go to a callback rather than a return value.
 */
package com.calnobex.socialmedia.io.messagefinder;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.utils.IOLogger;

import java.io.IOException;
import java.util.Date;

public interface MessageFinder {

    void findMessages(PageReader reader, String keyword,
                      String lang, Date afterDate,
                      IOLogger logger, AppendMessagesCallback callback) throws IOException, InterruptedException;

    String getStringKeyName();
}
