/*
 * Replacement of the maker's shared library com.calnobex.commons, which no registry serves:
 * written from this project's callers, with only the members they call.
 */
package com.calnobex.commons.util;

import java.io.IOException;
import java.util.Collection;
import java.util.Optional;
import java.util.function.BooleanSupplier;

import com.calnobex.commons.util.function.SupplierEx2;

/** Thread and polling helpers. */
public class Util {

    private static final long POLL_INTERVAL_MS = 100;

    private Util() {
    }

    public static void checkInterrupted() throws InterruptedException {
        if (Thread.interrupted()) {
            throw new InterruptedException();
        }
    }

    /** Polls the condition until it holds; throws TimeoutException when timeoutMs pass first. */
    public static void waitFor(long timeoutMs, BooleanSupplier condition) throws TimeoutException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() >= deadline) {
                throw new TimeoutException();
            }
            Thread.sleep(POLL_INTERVAL_MS);
        }
    }

    /**
     * Polls the supplier until it gives a present value (not null, an empty collection or an empty Optional)
     * or timeoutMs pass.
     *
     * @return the last value given
     */
    public static <T> T waitForAndReturn(long timeoutMs, SupplierEx2<T, IOException, InterruptedException> supplier)
            throws IOException, InterruptedException {
        long deadline = System.currentTimeMillis() + timeoutMs;
        T value = supplier.get();
        while (!isPresent(value) && System.currentTimeMillis() < deadline) {
            Thread.sleep(POLL_INTERVAL_MS);
            value = supplier.get();
        }
        return value;
    }

    private static boolean isPresent(Object value) {
        if (value instanceof Collection) {
            return !((Collection<?>) value).isEmpty();
        }
        if (value instanceof Optional) {
            return ((Optional<?>) value).isPresent();
        }
        return value != null;
    }

    /** Raised when a wait times out. */
    public static class TimeoutException extends Exception {
    }
}
