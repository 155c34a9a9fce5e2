/*
 * Composite htmlparser tag for ARTICLE, gathering the nodes up to its end tag as children.
 */
package com.calnobex.socialmedia.io.utils.htmlparser.tags;

import org.htmlparser.tags.CompositeTag;

public class ArticleTag extends CompositeTag {
    private static final String[] IDS = {"ARTICLE"};

    @Override
    public String[] getIds() {
        return IDS;
    }
}
