/*
 * Composite htmlparser tag for EM, gathering the nodes up to its end tag as children.
 */
package com.calnobex.socialmedia.io.utils.htmlparser.tags;

import org.htmlparser.tags.CompositeTag;

public class EmTag extends CompositeTag {
    private static final String[] IDS = {"EM"};

    @Override
    public String[] getIds() {
        return IDS;
    }
}
