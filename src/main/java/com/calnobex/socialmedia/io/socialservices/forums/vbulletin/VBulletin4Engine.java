/*
 * Gives the vBulletin 4 specifics of AbstractVBulletinEngine: its own parsers, the post-count
 * pattern and the profile-link pattern. Field lookup and link lookup are delegated to the static
 * helpers of VBulletin3Engine.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing.VBulletin4ApiParser;
import com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing.VBulletin4PageContentParser;

import java.io.IOException;
import java.util.Date;
import java.util.Map;
import java.util.regex.Pattern;

/**
 * Engine of vBulletin 4 forums.
 */
public class VBulletin4Engine extends AbstractVBulletinEngine {

    // the page statistics end with the count of posts: "Results 1 to 10 of 25"
    private static final Pattern postCountPattern = Pattern.compile("class=\"postpagestats\">[^<]*?(\\d[\\d.,]*)\\s*<");
    // the welcome link of the navigation bar
    private static final Pattern profileLinkPattern = Pattern.compile("class=\"welcomelink\"[^>]*>[^<]*<a href=\"([^\"]+)\"");

    public VBulletin4Engine(PageReader pageReader) {
        super(pageReader, new VBulletin4ApiParser(), new VBulletin4PageContentParser());
    }

    @Override
    protected Map.Entry<String, String> findFormField(String html, String fieldName) {
        // vBulletin 4 labels end with a colon
        return VBulletin3Engine.findField(html, fieldName, ":?\\s*");
    }

    @Override
    protected String findUserProfileUrl(IAccount account, Date networkIterationDate) throws IOException, InterruptedException {
        // Same lookup as vBulletin 3, but with the welcome-link pattern.
        return VBulletin3Engine.findProfileLink(fetchPage(account.getServiceUrl(), networkIterationDate).createPage(),
                profileLinkPattern, account.getServiceUrl());
    }

    @Override
    protected Pattern getPageCountPattern() {
        return postCountPattern;
    }
}
