/*
 * Builds Facebook MessageResult objects for posts, direct messages and comments. Each public
 * method goes through createResult, which wraps MessageResult.fakeMessageResult with the current
 * time and fills a missing avatar URL from the account id, then sets the fields specific to its
 * message kind. Post and direct-message text first passes through normalizeText, which applies a
 * regex and replacement pair built once by the static initializer.
 */
package com.calnobex.socialmedia.io.socialservices.facebook;

import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.MessageCreator;
import com.calnobex.socialmedia.io.socialservices.forums.phpbb.MessageConvertUtils;

import java.util.Date;

public class FacebookMessageCreator implements MessageCreator
{
  /**
   * Index 1 holds a regex and index 0 its replacement text, both used by normalizeText.
   */
  private static final String[] replacements;

  @Override
  public MessageResult createMessage(IAccount account, String text, Emotion emotion, String sourceUrl, MessageType messageType, StreamType streamType)
  {
    // For a plain post the source URL doubles as the container URL.
    MessageResult result = createResult(
      account, normalizeText(text), emotion, sourceUrl, 
      messageType, sourceUrl, ServiceType.FACEBOOK, streamType);

    result.setCanFavorite(true);
    result.setFirstMessageOfContainer(true);
    // Only page accounts get OPEN replies; every other account is marked FORBIDDEN.
    result.setReplyStatus(account.isPageAccount() ? ReplyStatus.OPEN : ReplyStatus.FORBIDDEN);

    return result;
  }

  @Override
  public MessageResult createDirectMessage(IAccount account, IMessage message, String text, Emotion emotion, String sourceUrl)
  {
    MessageResult result = createResult(
      account, normalizeText(text), emotion, sourceUrl, 
      MessageType.DIRECT_MESSAGE, 
      sourceUrl, ServiceType.FACEBOOK, StreamType.DIRECT_MESSAGES);

    // The container URL is built from both participants' ids, so it matches whichever side is
    // logged in; see FacebookUtil.getDirectContainerUrl.
    result.setContainerUrl(FacebookUtil.getDirectContainerUrl(account.getAccountId(), message.getAuthor().getAccountId()));
    result.setRecipientAccountId(message.getAuthor().getAccountId());
    result.setRecipientName(message.getAuthor().getName());
    result.setRecipientAvatarUrl(FacebookUtil.getAvatarUrl(message.getAuthor().getAccountId()));

    // Called last, after the container URL and all recipient fields have been set.
    MessageConvertUtils.setContainerText(result);

    return result;
  }

  @Override
  public MessageResult createComment(IAccount account, IMessage message, String text, Emotion emotion, String sourceUrl)
  {
    // The comment text is passed unchanged here, without normalizeText, unlike the other two
    // builders.
    MessageResult result = createResult(
      account, text, emotion, sourceUrl, 
      MessageType.FACEBOOK_COMMENT, 
      sourceUrl, ServiceType.FACEBOOK, StreamType.MY_MESSAGES);

    // The comment takes the container URL of the message it is attached to.
    result.setContainerUrl(message.getContainerUrl());

    result.setCanFavorite(true);

    return result;
  }

  private String normalizeText(String text)
  {
    // replaceAll treats replacements[1] as a regex and replaces every match; in replacements[0]
    // the characters $ and \ have special meaning.
    return text.replaceAll(replacements[1], replacements[0]);
  }

  private MessageResult createResult(IAccount account, String text, Emotion emotion, String url, MessageType messageType, String containerUrl, ServiceType serviceType, StreamType streamType)
  {
    MessageResult result = MessageResult.fakeMessageResult(
      account, text, emotion, url, messageType, containerUrl, 
      serviceType, streamType, new Date());
    // When fakeMessageResult leaves no avatar, fall back to the Facebook avatar URL for the
    // result's account id.
    if (result.getAvatarUrl() == null) {
      result.setAvatarUrl(FacebookUtil.getAvatarUrl(result.getAccountId()));
    }

    return result;
  }
  // Decodes the obfuscated string constants; each chunk after the first is prefixed by its length.
  static {
    String[] strings = new String[2];
    int index = 0;
    String data = "";
    int length = data.length();
    // Length of the first chunk; each later chunk length is read from the character just before
    // that chunk.
    char chunkLength = '(';
    int offset = -1;

    while (true) {
      // Steps past the length character; on the first pass this moves offset from -1 to 0.
      offset++;
      char[] chars = data.substring(offset, offset + chunkLength).toCharArray();

      for (int i = 0; i < chars.length; i++) {
        int key;
        switch (i % 7) {
        case 0:
          key = 114;
          break;
        case 1:
          key = 52;
          break;
        case 2:
          key = 39;
          break;
        case 3:
          key = 22;
          break;
        case 4:
          key = 20;
          break;
        case 5:
          key = 45;
          break;
        default:
          key = 57;
        }
        chars[i] = (char)(chars[i] ^ key);
      }

      strings[index++] = new String(chars).intern();

      offset += chunkLength;
      if (offset >= length) {
        break;
      }
      // Example: with first length 40 and a character of value 5 at index 40, the second chunk
      // spans indices 41 to 45.
      chunkLength = data.charAt(offset);
    }

    // Assigned after the loop, so the final field only ever sees the fully filled array.
    replacements = strings;
  }
}
