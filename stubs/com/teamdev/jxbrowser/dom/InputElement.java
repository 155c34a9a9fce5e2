/*
 * Stand-in for the embedded browser (JxBrowser), which no registry serves: a page loaded over HTTP and
 * parsed with jsoup, with only the members this project calls. No scripts run.
 */
package com.teamdev.jxbrowser.dom;

/** An `input` element. */
public class InputElement extends Element {

    InputElement(org.jsoup.nodes.Element element) {
        super(element);
    }

    /**
     * Uses the value attribute, not a browser's live property.
     */
    public String value() {
        return node.val();
    }

    public void value(String value) {
        node.val(value);
    }
}
