/*
 * Declares a lookup that returns a value of one search-engine factor for a message URL, typed by
 * that factor.
 */
package com.calnobex.socialmedia.io.socialservices.reach;

import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.factors.SearchEngineFactorType;

import java.io.IOException;

public interface FactorValueGetter {
    <T extends Comparable<T>> T getFactorValue(SearchEngineFactorType<T> factor, UnicodeURL messageUrl) throws IOException, InterruptedException;
}
