/*
 * Interface for supplying LinkedIn credentials, both a general set and a project set.
 */
package com.calnobex.socialmedia.io.messagefinder.linkedin;

import com.calnobex.socialmedia.io.utils.Credentials;

public interface LinkedInAccountsProvider {
    public Credentials getCredentials();

    public Credentials getProjectCredentials();
}
