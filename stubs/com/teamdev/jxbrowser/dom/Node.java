/*
 * Stand-in for the embedded browser (JxBrowser), which no registry serves: a page loaded over HTTP and
 * parsed with jsoup, with only the members this project calls. No scripts run.
 */
package com.teamdev.jxbrowser.dom;

import java.util.List;
import java.util.Optional;

import org.jsoup.select.Evaluator;

/** A node of a loaded page, with lookups among its descendants. */
public class Node {

    final org.jsoup.nodes.Element node;

    Node(org.jsoup.nodes.Element node) {
        this.node = node;
    }

    static Element wrap(org.jsoup.nodes.Element element) {
        return element.normalName().equals("input") ? new InputElement(element) : new Element(element);
    }

    // jsoup's lookups include the node itself: only its descendants are kept
    private Optional<Element> first(List<org.jsoup.nodes.Element> elements) {
        return all(elements).stream().findFirst();
    }

    private List<Element> all(List<org.jsoup.nodes.Element> elements) {
        return elements.stream().filter(e -> e != node).map(Node::wrap).toList();
    }

    /** Does nothing: no scripts run in this stand-in. */
    public void click() {
    }

    /**
     * Selectors follow jsoup's own syntax, not a browser's CSS: it adds :contains and lacks state
     * pseudo-classes such as :hover.
     */
    public Optional<Element> findElementByCssSelector(String selector) {
        return first(node.select(selector));
    }

    public List<Element> findElementsByCssSelector(String selector) {
        return all(node.select(selector));
    }

    public Optional<Element> findElementById(String id) {
        return first(node.select(new Evaluator.Id(id)));
    }

    public List<Element> findElementsById(String id) {
        return all(node.select(new Evaluator.Id(id)));
    }

    public Optional<Element> findElementByClassName(String className) {
        return first(node.getElementsByClass(className));
    }

    public List<Element> findElementsByClassName(String className) {
        return all(node.getElementsByClass(className));
    }

    public Optional<Element> findElementByTagName(String tagName) {
        return first(node.getElementsByTag(tagName));
    }

    public List<Element> findElementsByTagName(String tagName) {
        return all(node.getElementsByTag(tagName));
    }
}
