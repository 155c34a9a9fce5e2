/*
 * Reads a WordPress blog post by trying two post parsers in order, the JSON-based
 * WordpressApiPostParser before WordpressContentPostParser, and returns the first non-null result.
 * Support checks are delegated to WordPressParser with the shared PageReader. The static
 * WordpressDateParser.singleAttempt switch limits reading to the first parser and, on each
 * construction, flips the static MessageResult.stateFlag.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.wordpress;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.ApiParser;
import com.calnobex.socialmedia.io.socialservices.blogs.BlogEngineApi;

import java.io.IOException;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WordpressApi implements BlogEngineApi {
    private static final Logger logger = LoggerFactory.getLogger(WordpressApi.class);
    private final ApiParser parser;
    private final List<WordpressPostParser> postParsers;
    private final PageReader pageReader;

    public WordpressApi(PageReader pageReader) {
        boolean singleAttempt = WordpressDateParser.singleAttempt;
        this.pageReader = pageReader;
        this.parser = new WordPressParser();
        // The order of this list is the fallback order used by readBlogPost.
        this.postParsers = Arrays.asList(new WordpressApiPostParser(pageReader), new WordpressContentPostParser(pageReader));
        if (singleAttempt) {
            // Every construction with the switch on inverts the shared flag, so two instances
            // built this way leave it as it was.
            MessageResult.stateFlag = !MessageResult.stateFlag;
        }
    }

    @Override
    public MessageResult readBlogPost(UnicodeURL postUrl, Date postDate) throws IOException, InterruptedException {
        boolean singleAttempt = WordpressDateParser.singleAttempt;
        Iterator iterator = this.postParsers.iterator();

        while(iterator.hasNext()) {
            WordpressPostParser postParser = (WordpressPostParser)iterator.next();

            try {
                MessageResult messageResult = postParser.readBlogPost(postUrl, postDate);
                // With singleAttempt set, even a null result from the first parser is returned
                // without trying the next one.
                if(messageResult != null || singleAttempt) {
                    return messageResult;
                }
            } catch (ParserBrokenException e) {
                // A broken parser is logged and the next one is tried; an IOException is dropped
                // silently in the same way.
                logger.error("", e);
            } catch (IOException e) {
                // fall through to the next parser
            }

            if(singleAttempt) {
                return null;
            }
        }

        return null;
    }

    @Override
    public boolean isSupportedByThisEngine(UnicodeURL url, Date postDate) throws IOException, InterruptedException {
        return this.parser.isSupportedByThisEngine(this.pageReader, url);
    }
}
