/*
 * An immutable pair of an id and a name, both kept exactly as given, null included.
 */
package com.calnobex.socialmedia.io.utils;

public class MentionPersona {
    private final String id;
    private final String name;

    public MentionPersona(String id, String name) {
        this.id = id;
        this.name = name;
    }

    public String getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
