/*
 * Contract for a single forum theme: detect the theme from page source, then parse thread pages,
 * own-message search results, direct messages and profile avatar URLs.
 */
package com.calnobex.socialmedia.io.socialservices.forums.phpbb.parsing.themes;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.util.List;

public interface ITheme {

    boolean isThisTheme(String pageSource);

    List<MessageResult> parse(String pageSource);

    List<MessageResult> parseMyMessageSearchResult(String pageSource);

    String getUserAvatarUrl(String profilePageSource);

    List<MessageResult> parseDirectMessages(String pageSource);

}
