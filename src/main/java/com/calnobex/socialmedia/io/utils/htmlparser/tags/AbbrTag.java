/*
 * Composite htmlparser tag for ABBR, gathering the nodes up to its end tag as children.
 */
package com.calnobex.socialmedia.io.utils.htmlparser.tags;

import org.htmlparser.tags.CompositeTag;

public class AbbrTag extends CompositeTag {
    private static final String[] IDS = {"ABBR"};

    @Override
    public String[] getIds() {
        return IDS;
    }
}
