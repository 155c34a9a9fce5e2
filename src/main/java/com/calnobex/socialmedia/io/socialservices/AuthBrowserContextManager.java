/*
 * Hands out one browser context per account. The subclass's createContext builds each context
 * lazily, the result is cached by account UUID, and a null account gets one shared default
 * context.
 */
package com.calnobex.socialmedia.io.socialservices;

import com.calnobex.commons.io.browser.AuthBrowserContext;
import com.calnobex.socialmedia.io.data.IAccount;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.jetbrains.annotations.NotNull;

public abstract class AuthBrowserContextManager<Context extends AuthBrowserContext> {
    private final Map<String,Context> contexts = new ConcurrentHashMap<>();
    private final Context defaultContext;

    public AuthBrowserContextManager() {
        // createContext runs here with a null id, before any subclass constructor body has run.
        defaultContext = createContext(null);
    }

    
    public Context getContext(IAccount account) {
        if (account == null) {
            return defaultContext;
        }
        String accountUUID = account.getUUID().toString();
        // computeIfAbsent on the concurrent map keeps one context per UUID even when threads race.
        return contexts.computeIfAbsent(accountUUID, this::createContext);
    }

    
    @NotNull
    protected abstract Context createContext(String accountId);

}
