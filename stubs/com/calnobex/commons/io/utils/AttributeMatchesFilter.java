/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.utils;

import java.util.regex.Pattern;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Tag;

/** Accepts the tags whose attribute value holds a match of a regular expression. */
public class AttributeMatchesFilter implements NodeFilter {

    private final String attributeName;
    private final Pattern pattern;

    public AttributeMatchesFilter(String attributeName, String regex) {
        this.attributeName = attributeName;
        this.pattern = Pattern.compile(regex);
    }

    @Override
    public boolean accept(Node node) {
        if (!(node instanceof Tag)) {
            return false;
        }
        String value = ((Tag) node).getAttribute(attributeName);
        return value != null && pattern.matcher(value).find();
    }
}
