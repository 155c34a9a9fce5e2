/*
 * Builds Facebook URLs for messages, pages, comments, direct-message containers and avatars with
 * UrlBuilder, and extracts graph ids from URLs. All URL pieces and the graph-id regex come from
 * fifteen strings built once by the static initializer and indexed by position. Methods that add
 * query parameters wrap UnsupportedEncodingException in a RuntimeException, so their callers
 * handle no checked exception.
 */
package com.calnobex.socialmedia.io.socialservices.facebook;

import com.calnobex.commons.util.UrlBuilder;

import java.io.UnsupportedEncodingException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

public class FacebookUtil
{
  public static final int MESSAGE_LENGTH_LIMIT = 63206;
  public static final int MAX_COMMENT_MESSAGE_LENGTH = 8000;
  public static boolean enabled;
  private static final Pattern graphIdPattern;
  private static final String[] urlStrings;

  public static String getDirectMessageUrl(String recipient)
  {
    try
    {
      // Base URL, a fixed path, then two query parameters, the second carrying the recipient.
      return UrlBuilder.url(urlStrings[14]).append(urlStrings[7]).queryParam(urlStrings[10], urlStrings[0]).queryParam(urlStrings[6], recipient).build();
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getMessageUrl(String messageId)
  {
    return UrlBuilder.url(urlStrings[14]).append(false, messageId.replaceFirst("", urlStrings[13])).build();
  }

  public static String getMessageUrl(String accountId, String messageId)
  {
    return UrlBuilder.url(urlStrings[14]).append(accountId).append(urlStrings[8]).append(messageId).build();
  }

  public static String createCommentUrl(String id)
  {
    return UrlBuilder.url(urlStrings[14]).append(id).build();
  }

  public static String getPageUrl(String graphId) {
    return UrlBuilder.url(urlStrings[14]).append(graphId).build();
  }

  public static String getDirectContainerUrl(String loggedFbAccountId, String fbAccountId) {
    // The id that is larger by String.compareTo goes first, so both participants get the same URL.
    // Example: ids "200" and "100" give "200100" in either argument order; the order is
    // lexicographic, so "9" sorts after "10".
    return UrlBuilder.url(urlStrings[12]).append(loggedFbAccountId.compareTo(fbAccountId) > 0 ? loggedFbAccountId + fbAccountId : fbAccountId + loggedFbAccountId).build();
  }

  public static String getAvatarUrl(String graphId) {
    try {
      // Without an explicit size, one fixed query parameter selects the avatar variant.
      return getAvatarUrlBuilder(graphId).queryParam(urlStrings[1], urlStrings[4]).build();
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  public static String getAvatarUrl(String graphId, int width, int height) {
    try {
      // Width and height are sent as two separate query parameters, width first.
      return getAvatarUrlBuilder(graphId).queryParam(urlStrings[3], width).queryParam(urlStrings[2], height).build();
    } catch (UnsupportedEncodingException e) {
      throw new RuntimeException(e);
    }
  }

  private static UrlBuilder getAvatarUrlBuilder(String graphId) {
    // Prefix shared by both avatar variants: base URL, graph id, then a fixed path suffix.
    return UrlBuilder.url(urlStrings[9]).append(graphId).append(urlStrings[5]);
  }

  @Nullable
  public static String getGraphIdFromUrl(String url) {
    Matcher matcher = graphIdPattern.matcher(url);
    // find accepts the first match anywhere in the url rather than requiring the whole string to
    // match; with no match the method returns null.
    if (matcher.find()) {
      String typeId = matcher.group(1);
      String id = matcher.group(2);
      // Group 1 may be absent; then the bare id in group 2 is already the graph id.
      if (typeId == null) return id;
      return getGraphId(typeId, id);
    }
    return null;
  }

  public static String getGraphId(String typeId, String id) {
    // Joins typeId and id by string concatenation into one graph id.
    return typeId + "" + id;
  }
  // Decodes the obfuscated string constants from two encoded blocks; each chunk after the first is prefixed by its length.
  static {
    String[] arrayOfString = new String[15];
    int k = 0;

    // Two encoded blocks, with first chunk lengths 4 and 7; their strings go into one array in
    // order, so the second block's entries follow the first's.
    String[] blocks = { "", "" };
    char[] firstChunkLengths = { '\004', '\007' };

    for (int block = 0; block < blocks.length; block++) {
      String str1 = blocks[block];
      int i = str1.length();
      char c = firstChunkLengths[block];
      int j = -1;

      while (true) {
        j++;
        char[] chars = str1.substring(j, j + c).toCharArray();

        for (int n = 0; n < chars.length; n++) {
          int key;
          switch (n % 7) {
          case 0:
            key = 79;
            break;
          case 1:
            key = 78;
            break;
          case 2:
            key = 78;
            break;
          case 3:
            key = 83;
            break;
          case 4:
            key = 75;
            break;
          case 5:
            key = 56;
            break;
          default:
            key = 42;
          }
          chars[n] = (char)(chars[n] ^ key);
        }

        arrayOfString[(k++)] = new String(chars).intern();

        j += c;
        if (j >= i) {
          break;
        }
        // The next chunk length is the character just before that chunk; the j++ at the top of the
        // loop steps past it.
        c = str1.charAt(j);
      }
    }

    urlStrings = arrayOfString;

    // Must come after the assignment above, because the pattern source is urlStrings[11].
    graphIdPattern = Pattern.compile(urlStrings[11]);
  }
}
