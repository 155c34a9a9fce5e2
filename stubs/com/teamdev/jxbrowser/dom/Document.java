/*
 * Stand-in for the embedded browser (JxBrowser), which no registry serves: a page loaded over HTTP and
 * parsed with jsoup, with only the members this project calls. No scripts run.
 */
package com.teamdev.jxbrowser.dom;

import java.util.Optional;

/** A loaded page. */
public class Document extends Node {

    public Document(org.jsoup.nodes.Document document) {
        super(document);
    }

    /** @return the root element (`html`) */
    public Optional<Element> documentElement() {
        return Optional.of(wrap(node.child(0)));
    }
}
