package com.calnobex.socialmedia.io.urlshorteners;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.UnicodeURL;

import java.io.IOException;

import org.jetbrains.annotations.Nullable;

/**
 * Link shortening service
 */
public interface UrlShortenerService {
    /**
     * Shorten link using {@link PageReader} pageReader
     * @param pageReader Page reader for receiving page with shorten URL
     * @return Shortened URL or null if none was found
     * @throws IOException URL Shortener problems
     */
    @Nullable
    UnicodeURL shortenUrl(UnicodeURL url, PageReader pageReader) throws IOException, InterruptedException;
}
