/*
 * Composite htmlparser tag for CITE, gathering the nodes up to its end tag as children.
 */
package com.calnobex.socialmedia.io.utils.htmlparser.tags;

import org.htmlparser.tags.CompositeTag;

public class CiteTag extends CompositeTag {
    private static final String[] IDS = {"CITE"};

    @Override
    public String[] getIds() {
        return IDS;
    }
}
