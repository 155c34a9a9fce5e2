/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.pagereader.api.useragent;

import java.util.concurrent.ThreadLocalRandom;

/** User-Agent strings of desktop browsers. */
public class UserAgentInterval {

    private static final UserAgentInterval INSTANCE = new UserAgentInterval();

    private static final String[] DESKTOP_AGENTS = {
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36",
        "Mozilla/5.0 (Windows NT 10.0; Win64; x64; rv:121.0) Gecko/20100101 Firefox/121.0",
        "Mozilla/5.0 (Macintosh; Intel Mac OS X 10_15_7) AppleWebKit/605.1.15 (KHTML, like Gecko) Version/17.2 Safari/605.1.15",
        "Mozilla/5.0 (X11; Linux x86_64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/120.0.0.0 Safari/537.36"
    };

    private UserAgentInterval() {
    }

    public static UserAgentInterval getInstance() {
        return INSTANCE;
    }

    public String getRandomDesktopAgent() {
        return DESKTOP_AGENTS[ThreadLocalRandom.current().nextInt(DESKTOP_AGENTS.length)];
    }
}
