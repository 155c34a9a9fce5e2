/*
 * Replacement of the maker's shared library com.calnobex.factors, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.factors.data;

/** The Alexa traffic rank of a site. */
public class AlexaPopularityResult implements Comparable<AlexaPopularityResult> {

    private final int globalRank;

    /** @param globalRank the rank, Integer.MAX_VALUE when the site has none */
    public AlexaPopularityResult(int globalRank) {
        this.globalRank = globalRank;
    }

    public int getGlobalRank() {
        return globalRank;
    }

    @Override
    public int compareTo(AlexaPopularityResult other) {
        return Integer.compare(globalRank, other.globalRank);
    }
}
