/*
 * A simple VKontakteSource value holding a group's id, name and avatar URL, plus a mutable map of
 * extra string parameters filled through chained addParameter calls.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import java.util.HashMap;
import java.util.Map;

public class VKontakteGroup implements VKontakteSource {
    private String id;
    private String name;
    private String avatarUrl;
    private Map<String, Object> parameters;

    public VKontakteGroup(final String id, final String name, final String avatarUrl) {
        this.id = id;
        this.name = name;
        this.avatarUrl = avatarUrl;
        this.parameters = new HashMap<String, Object>();
    }

    @Override
    public String getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public String getAvatarUrl() {
        return avatarUrl;
    }

    /**
     * Returns this so that calls can be chained; adding a key that is already present replaces its
     * earlier value.
     */
    public VKontakteGroup addParameter(String key, String value) {
        parameters.put(key, value);
        return this;
    }

    @Override
    public Map<String, Object> getParameters() {
        // Returns the live map itself, so changes the caller makes to it alter this group.
        return parameters;
    }
}
