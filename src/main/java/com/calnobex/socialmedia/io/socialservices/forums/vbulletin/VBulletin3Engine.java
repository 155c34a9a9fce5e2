/*
 * Supplies the vBulletin 3 specifics of AbstractVBulletinEngine: its api and page parsers, the
 * pattern that reads the post count, how a form field is found, and how the profile url is read
 * from the page at the account's service url. findField and findProfileLink are static and
 * package-visible, so VBulletin4Engine reuses them with its own label ending and link pattern.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing.VBulletin3ApiParser;
import com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing.VBulletin3PageContentParser;

import java.io.IOException;
import java.util.AbstractMap;
import java.util.Date;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Engine of vBulletin 3 forums.
 */
public class VBulletin3Engine extends AbstractVBulletinEngine {

    // the page navigation titles end with the count of posts: "Showing results 1 to 15 of 42"
    private static final Pattern postCountPattern = Pattern.compile("class=\"smallfont\"[^>]*title=\"[^\"]*?(\\d[\\d.,]*)\"");
    // the welcome link of the navigation bar
    private static final Pattern profileLinkPattern = Pattern.compile("href=\"([^\"]*member\\.php\\?(?:[^\"]*?&amp;)?u=\\d+)\"");

    public VBulletin3Engine(PageReader pageReader) {
        super(pageReader, new VBulletin3ApiParser(), new VBulletin3PageContentParser());
    }

    @Override
    protected Map.Entry<String, String> findFormField(String html, String fieldName) {
        // With an empty label ending, the label text must be exactly the field name, with
        // surrounding whitespace allowed.
        return findField(html, fieldName, "");
    }

    @Override
    protected String findUserProfileUrl(IAccount account, Date networkIterationDate) throws IOException, InterruptedException {
        // The service url page is fetched again on every call.
        return findProfileLink(fetchPage(account.getServiceUrl(), networkIterationDate).createPage(), profileLinkPattern,
                account.getServiceUrl());
    }

    @Override
    protected Pattern getPageCountPattern() {
        return postCountPattern;
    }

    /**
     * @param labelEnd what may follow the field label in its label tag
     * @return the POST name and the value of the input or textarea that the label names (or of that name), null if none
     */
    static Map.Entry<String, String> findField(String html, String fieldName, String labelEnd) {
        // fieldName is quoted, but labelEnd is inserted as raw regex, so callers pass a pattern
        // fragment. Matching ignores case.
        Matcher label = Pattern.compile("<label for=\"([^\"]+)\">\\s*" + Pattern.quote(fieldName) + "\\s*" + labelEnd + "</label>",
                Pattern.CASE_INSENSITIVE).matcher(html);
        // Without a matching label, tags are matched by their name attribute instead of their id.
        String id = label.find() ? label.group(1) : null;
        // Inputs are searched before textareas, and the first hit returns.
        for (String tagName : new String[]{"input", "textarea"}) {
            for (HtmlUtils.Tag tag : HtmlUtils.findTags(html, tagName)) {
                String name = tag.getAttribute("name");
                if (name != null && (id == null ? name.equals(fieldName) : id.equals(tag.getAttribute("id")))) {
                    // The entry key is the tag's own name attribute, which can differ from
                    // fieldName when the tag was found through the label id.
                    String value = tagName.equals("input") ? tag.getAttribute("value") : tag.getInnerText(html);
                    return new AbstractMap.SimpleEntry<>(name, StringUtil.decode(StringUtil.getStringOrEmpty(value)));
                }
            }
        }
        return null;
    }

    static String findProfileLink(String html, Pattern linkPattern, UnicodeURL serviceUrl) {
        Matcher matcher = linkPattern.matcher(html);
        // The &amp; entities of the attribute are turned back into & before the link is resolved
        // against serviceUrl.
        return matcher.find() ? toAbsoluteUrl(serviceUrl, matcher.group(1).replace("&amp;", "&")) : null;
    }
}
