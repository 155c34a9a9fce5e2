/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util.function;

/** A supplier that may throw two checked exception types. */
@FunctionalInterface
public interface SupplierEx2<T, E1 extends Exception, E2 extends Exception> {

    T get() throws E1, E2;
}
