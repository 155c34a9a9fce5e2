/*
 * Stand-in for the embedded browser (JxBrowser), which no registry serves: a page loaded over HTTP and
 * parsed with jsoup, with only the members this project calls. No scripts run.
 */
package jxbrowser.impl;

import com.teamdev.jxbrowser.dom.Document;
import com.teamdev.jxbrowser.dom.Element;
import com.teamdev.jxbrowser.frame.EditorCommand;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Optional;
import java.util.function.Consumer;

import jxbrowser.util.CannotFindElementException;

import org.jsoup.Jsoup;

/** One browser window: the page last loaded and its location. */
public class JxBrowser {

    private String currentLocation = "about:blank";
    private Document document = new Document(Jsoup.parse("", currentLocation));

    /** Loads the page at this URL (following redirects) and returns once it is parsed. */
    public void loadBlocked(String url) {
        try {
            // Only the HTML is fetched and parsed, unlike a real browser, which would also load
            // scripts, styles and frames; content that those would add never appears in this
            // document.
            org.jsoup.nodes.Document page = Jsoup.connect(url).maxBodySize(0).get();
            document = new Document(page);
            currentLocation = page.location();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getCurrentLocation() {
        return currentLocation;
    }

    public Optional<Document> getDocument() {
        return Optional.of(document);
    }

    public Document getReadyDocument() {
        return document;
    }

    public Optional<Element> getDocumentElement() {
        return document.documentElement();
    }

    public Element findElementByCssSelector(String selector) {
        return document.findElementByCssSelector(selector).orElseThrow(() -> new CannotFindElementException(selector));
    }

    public void findElementByCssSelector(String selector, Consumer<Element> action) {
        action.accept(findElementByCssSelector(selector));
    }

    public Element findElementById(String id) {
        return document.findElementById(id).orElseThrow(() -> new CannotFindElementException(id));
    }

    public void findElementById(String id, Consumer<Element> action) {
        action.accept(findElementById(id));
    }

    public Element findElementByClassName(String className) {
        return document.findElementByClassName(className).orElseThrow(() -> new CannotFindElementException(className));
    }

    public void findElementByClassName(String className, Consumer<Element> action) {
        action.accept(findElementByClassName(className));
    }

    public List<Element> findElementsByClassName(String className) {
        return document.findElementsByClassName(className);
    }

    /** Does nothing: no scripts run in this stand-in. */
    public void executeCommand(EditorCommand command) {
    }

    /** Does nothing: a parsed page has no viewport to scroll. */
    public void scrollToEnd() {
    }
}
