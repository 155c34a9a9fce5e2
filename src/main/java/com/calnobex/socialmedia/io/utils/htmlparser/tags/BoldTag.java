/*
 * Composite htmlparser tag for B, gathering the nodes up to its end tag as children.
 */
package com.calnobex.socialmedia.io.utils.htmlparser.tags;

import org.htmlparser.tags.CompositeTag;

public class BoldTag extends CompositeTag {
    private static final String[] IDS = {"B"};

    @Override
    public String[] getIds() {
        return IDS;
    }
}
