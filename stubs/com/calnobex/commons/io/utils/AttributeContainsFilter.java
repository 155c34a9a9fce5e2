/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.utils;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Tag;

/** Accepts the tags whose attribute contains a text. */
public class AttributeContainsFilter implements NodeFilter {

    private final String attributeName;
    private final String text;

    public AttributeContainsFilter(String attributeName, String text) {
        this.attributeName = attributeName;
        this.text = text;
    }

    @Override
    public boolean accept(Node node) {
        if (!(node instanceof Tag)) {
            return false;
        }
        String value = ((Tag) node).getAttribute(attributeName);
        return value != null && value.contains(text);
    }
}
