/*
 * Composite htmlparser tag for STRONG, gathering the nodes up to its end tag as children.
 */
package com.calnobex.socialmedia.io.utils.htmlparser.tags;

import org.htmlparser.tags.CompositeTag;

public class StrongTag extends CompositeTag {
    private static final String[] IDS = {"STRONG"};

    @Override
    public String[] getIds() {
        return IDS;
    }
}
