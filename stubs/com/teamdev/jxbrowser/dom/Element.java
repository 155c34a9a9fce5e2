/*
 * Stand-in for the embedded browser (JxBrowser), which no registry serves: a page loaded over HTTP and
 * parsed with jsoup, with only the members this project calls. No scripts run.
 */
package com.teamdev.jxbrowser.dom;

import java.util.List;

public class Element extends Node {

    Element(org.jsoup.nodes.Element element) {
        super(element);
    }

    public List<Element> children() {
        return node.children().stream().map(Node::wrap).toList();
    }

    /**
     * Gives jsoup's whitespace-collapsed text with hidden parts kept, unlike a browser's
     * layout-aware innerText.
     */
    public String innerText() {
        return node.text();
    }

    public void innerText(String text) {
        node.text(text);
    }

    public String innerHtml() {
        return node.html();
    }

    /** @return the attribute's value, or "" when the element has no such attribute */
    public String attributeValue(String name) {
        return node.attr(name);
    }
}
