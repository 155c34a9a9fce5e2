/*
 * Common view of a VKontakte source: its id, name, avatar URL and extra parameters.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

import java.util.Map;

public interface VKontakteSource {
    String getId();

    String getName();

    String getAvatarUrl();

    Map<String, Object> getParameters();
}
