/*
 * Stand-in for a filter that htmlparser 2.1 lacks (org.htmlparser.filters.NodeClassesFilter):
 * written from this project's callers.
 */
package org.htmlparser.filters;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;

/** Accepts the nodes that are instances of any of the classes. */
public class NodeClassesFilter implements NodeFilter {

    private final Class<?>[] classes;

    public NodeClassesFilter(Class<?>... classes) {
        this.classes = classes;
    }

    @Override
    public boolean accept(Node node) {
        for (Class<?> nodeClass : classes) {
            if (nodeClass.isInstance(node)) {
                return true;
            }
        }
        return false;
    }
}
