/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.io.utils;

/** Progress log of a search, shown to the operator. */
public interface IOLogger {

    void log(String message);
}
