/*
 * Holds a fixed login and password pair, as returned by AccountStorage; both values are set once
 * in the constructor and cannot change.
 */
package com.calnobex.socialmedia.io.utils;

public class Credentials {
    private final String login;
    private final String password;

    public Credentials(String login, String password) {
        this.login = login;
        this.password = password;
    }

    public String getLogin() {
        return login;
    }
    
    public String getPassword() {
        return password;
    }
}
