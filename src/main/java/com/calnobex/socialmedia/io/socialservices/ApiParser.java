/*
 * Lets a parser probe a URL through a page reader to decide whether it can handle it, and name its
 * engine class.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.UnicodeURL;

import java.io.IOException;

public interface ApiParser<T> {
    
    boolean isSupportedByThisEngine(PageReader reader, UnicodeURL url) throws IOException, InterruptedException;
    
    Class<T> getApiEngineClass();
}
