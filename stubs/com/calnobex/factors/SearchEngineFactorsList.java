/*
 * Replacement of the maker's shared library com.calnobex.factors, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.factors;

import com.calnobex.factors.data.AlexaPopularityResult;

/** The known factors. */
public class SearchEngineFactorsList {

    public static final SearchEngineFactorType<AlexaPopularityResult> ALEXA = new SearchEngineFactorType<>();

    private SearchEngineFactorsList() {
    }
}
