/*
 * Stand-in for the embedded browser (JxBrowser), which no registry serves: a page loaded over HTTP and
 * parsed with jsoup, with only the members this project calls. No scripts run.
 */
package jxbrowser.util;

/** No element of the page matches a lookup. */
public class CannotFindElementException extends RuntimeException {

    public CannotFindElementException(String message) {
        super(message);
    }
}
