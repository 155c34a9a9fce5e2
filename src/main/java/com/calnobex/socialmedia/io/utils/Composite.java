package com.calnobex.socialmedia.io.utils;

import java.util.List;

/**
 * Composite through {@link Composite#getParent()} and {@link Composite#getChildren()}
 */
public interface Composite<T> {
    /**
     * @return parent
     */
    T getParent();

    /**
     * @return {@link java.util.List} of children
     */
    List<T> getChildren();
}
