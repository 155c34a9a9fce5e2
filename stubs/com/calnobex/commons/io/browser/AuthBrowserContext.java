/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.browser;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import jxbrowser.impl.JxBrowser;

/** The browser session of one account: a main browser and named tabs. */
public class AuthBrowserContext {

    private final JxBrowser browser = new JxBrowser();
    private final Map<String, JxBrowser> tabs = new ConcurrentHashMap<>();

    /** Name and profile of the session; unused, as the stand-in browser keeps no profile. */
    public AuthBrowserContext(String name, String profile) {
    }

    public JxBrowser getBrowser() {
        return browser;
    }

    /** @return the tab of this name, opened on first use */
    public JxBrowser getTab(String name) {
        return tabs.computeIfAbsent(name, key -> new JxBrowser());
    }

    public void closeTab(String name) {
        tabs.remove(name);
    }
}
