/*
 * Every lookup throws an IllegalStateException naming the index, so any call that reaches get
 * fails.
 */
package com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing;

/**
 * The hidden string table of the vBulletin parsers; it holds no strings here.
 */
final class StringTable {

    private StringTable() {
    }

    static String get(int index) {
        throw new IllegalStateException("Hidden string " + index + " is not available");
    }
}
