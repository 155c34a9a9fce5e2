/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.util.ArrayList;

import org.jsoup.nodes.Comment;
import org.jsoup.nodes.Node;

public class JsoupUtil {

    private JsoupUtil() {
    }

    /** Removes every comment below the node. */
    public static void removeComments(Node node) {
        for (Node child : new ArrayList<>(node.childNodes())) {
            if (child instanceof Comment) {
                child.remove();
            } else {
                removeComments(child);
            }
        }
    }
}
