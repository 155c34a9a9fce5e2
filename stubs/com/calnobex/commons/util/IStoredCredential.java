/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

/** An application's OAuth credential: its key (id) and secret. */
public interface IStoredCredential {

    String getKey();

    String getSecret();
}
