/*
 * Composite htmlparser tag for TIME, gathering the nodes up to its end tag as children.
 */
package com.calnobex.socialmedia.io.utils.htmlparser.tags;

import org.htmlparser.tags.CompositeTag;

public class TimeTag extends CompositeTag {
    private static final String[] IDS = {"TIME"};

    @Override
    public String[] getIds() {
        return IDS;
    }
}
