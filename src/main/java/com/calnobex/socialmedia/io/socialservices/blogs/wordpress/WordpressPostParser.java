/*
 * Contract for reading one WordPress blog post at a URL into a MessageResult; implementations may
 * throw on I/O failure or interruption.
 */
package com.calnobex.socialmedia.io.socialservices.blogs.wordpress;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.io.IOException;
import java.util.Date;

/**
 * Parser for blog posts from wordpress.
 */
public interface WordpressPostParser {

    MessageResult readBlogPost(UnicodeURL unicodeURL, Date date) throws IOException, InterruptedException;
}
