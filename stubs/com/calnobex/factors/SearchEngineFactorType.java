/*
 * Replacement of the maker's shared library com.calnobex.factors, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.factors;

/** A metric of a site that a search-engine lookup gives, with values of type T. */
public class SearchEngineFactorType<T extends Comparable<T>> {
}
