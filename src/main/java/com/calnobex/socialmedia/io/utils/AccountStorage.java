package com.calnobex.socialmedia.io.utils;

/**
 * Source of account credentials
 */
public interface AccountStorage {
    /**
     * Gets random account
     * @return {@link Credentials} containing pair of account credentials (login, password) 
     */
    Credentials getRandomCredentials();  
}
