/*
 * Falls back to scraping the post page itself: it fetches the URL, runs WordpressPageContentParser
 * over the HTML, and keeps the first message found, giving null when none is found. The requested
 * URL replaces whatever URL and container URL the content parser set, so both point at the post
 * that was asked for.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.wordpress;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;

import java.io.IOException;
import java.util.Date;
import java.util.List;

public class WordpressContentPostParser implements WordpressPostParser {
    private final PageReader pageReader;
    private final PageContentParser contentParser;

    public WordpressContentPostParser(PageReader pageReader) {
        this.pageReader = pageReader;
        this.contentParser = new WordpressPageContentParser();
    }

    @Override
    public MessageResult readBlogPost(UnicodeURL url, Date postDate) throws IOException, InterruptedException {
        boolean singleAttempt = WordpressDateParser.singleAttempt;
        PageReaderContent pageContent = this.pageReader.getContent(url);
        // postDate is not used; the page is fetched on every call, and an IOException from the
        // fetch propagates to WordpressApi, which treats it as a miss.
        List messageResults = this.contentParser.parsePage(pageContent.createPage());

        if(messageResults.isEmpty()) {
            return null;
        }

        MessageResult messageResult = (MessageResult)messageResults.get(0);
        messageResult.setUrl(url.toUnicodeString());
        messageResult.setContainerUrl(url.toUnicodeString());
        if(!MessageResult.stateFlag) {
            return messageResult;
        }
        return messageResult;
    }
}
