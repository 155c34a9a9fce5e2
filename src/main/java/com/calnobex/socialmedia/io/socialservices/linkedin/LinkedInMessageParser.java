package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.Util;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.LinkedInRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.teamdev.jxbrowser.dom.Element;

import java.io.IOException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

import jxbrowser.impl.JxBrowser;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class LinkedInMessageParser {
  private static final String[] strings = decodeStrings();
  private static final Logger logger = LoggerFactory.getLogger(LinkedInMessageParser.class);
  private static final Pattern postUrlPattern;
  private static final Pattern articleUrlPattern;

  static {
    postUrlPattern = Pattern.compile(strings[20]);
    articleUrlPattern = Pattern.compile(strings[44]);
  }

  private LinkedInMessageParser() {
  }

  // The string table is stored as two length-prefixed segments whose characters are XOR-encoded.
  private static String[] decodeStrings() {
    final String[] decoded = new String[69];
    int index = 0;
    index = decodeSegment("", '/', decoded, index);
    decodeSegment("", '\u0004', decoded, index);
    return decoded;
  }

  private static int decodeSegment(final String data, final int firstLength, final String[] decoded, int index) {
    int length = firstLength;
    int position = 0;

    while (true) {
      decoded[index++] = decodeChunk(data.substring(position, position + length));
      position += length;

      if (position >= data.length()) {
        return index;
      }
      length = data.charAt(position);
      position++;
    }
  }

  private static String decodeChunk(final String chunk) {
    final int[] key = {43, 47, 67, 71, 121, 5, 76};
    final char[] chars = chunk.toCharArray();

    for (int i = 0; i < chars.length; i++) {
      chars[i] = (char) (chars[i] ^ key[i % 7]);
    }
    return new String(chars).intern();
  }

  static List<MessageResult> findMessages(final JxBrowser jxBrowser, final Map<String, Element> extractedPosts, final String pageLanguage) throws IOException, InterruptedException {
    final List<MessageResult> results = new ArrayList<>();

    for (final Map.Entry<String, Element> postElement : extractedPosts.entrySet()) {
      MessageResult result;

      if (RegPatternUtil.getMatch(postElement.getKey(), postUrlPattern) != null) {
        result = LinkedInMessageParser.parsePost(postElement, pageLanguage);
      } else if (RegPatternUtil.getMatch(postElement.getKey(), articleUrlPattern) != null) {
        result = LinkedInMessageParser.parseArticle(jxBrowser, postElement);
      } else {
        throw new ParserBrokenException(LinkedInMessageParser.strings[22]);
      }
      results.add(result);
      results.addAll(LinkedInMessageParser.parseComments(postElement, result, pageLanguage));

      if (LinkedInLocalDateParser.controlFlag) {
        break;
      }
    }
    return results;
  }

  private static MessageResult parsePost(final Map.Entry<String, Element> postElement, final String pageLanguage) throws ParserBrokenException {
    final Element postValueElement = postElement.getValue();
    final Date date = LinkedInMessageParser.parseDate(postValueElement.findElementByClassName(strings[57]), pageLanguage);
    final String postId = postElement.getKey();
    final MessageResult result = new MessageResult(LinkedInMessageParser.strings[55] + postId, date);
    final Optional<Element> companyElementOptional = postValueElement.findElementByCssSelector(strings[62]);

    if (companyElementOptional.isPresent()) {
      final String accountId = companyElementOptional.get().attributeValue(LinkedInMessageParser.strings[27]);
      result.putAdditionalParameter(strings[29], accountId);
      result.setAccountId(accountId);
    }

    LinkedInMessageParser.setAuthorInfo(result, postValueElement);
    final String postText = LinkedInMessageParser.extractContent(postValueElement);
    LinkedInMessageParser.setPostDetails(result, postText, postId);
    LinkedInMessageParser.setMetrics(result, postValueElement);
    return result;
  }

  private static MessageResult parseArticle(final JxBrowser jxBrowser, final Map.Entry<String, Element> postElement) throws InterruptedException, ParserBrokenException {
    final Element postValueElement = postElement.getValue();
    final Element articleLink = requireElementByTagName(postValueElement, "");
    final String articleUrl = articleLink.attributeValue(strings[45]);
    MessageResult result;

    if (articleUrl.startsWith(LinkedInMessageParser.strings[10])) {
      result = LinkedInMessageParser.parseLoadedArticle(jxBrowser, postElement, articleUrl);

      if (LinkedInLocalDateParser.controlFlag) {
        result = LinkedInMessageParser.parseUpdate(postValueElement, postElement.getKey());
      }
    } else {
      result = LinkedInMessageParser.parseUpdate(postValueElement, postElement.getKey());
    }

    result.putAdditionalParameter(strings[37], ReachType.LI_POST_FROM_ARTICLE.getKey());
    return result;
  }

  private static MessageResult parseLoadedArticle(final JxBrowser jxBrowser, final Map.Entry<String, Element> postElement, final String articleUrl) throws InterruptedException, ParserBrokenException {
    final String postUrl = strings[32] + articleUrl;
    jxBrowser.loadBlocked(postUrl);
    final Element articleContainerElement = jxBrowser.findElementByCssSelector(strings[33]);
    final Date date;
    final Optional<Element> dateElement = articleContainerElement.findElementByCssSelector(strings[17]);

    if (dateElement.isPresent()) {
      final String dateStr = dateElement.get().attributeValue(strings[12]);
      date = LinkedInMessageParser.parseDate(new SimpleDateFormat(strings[9]), dateStr);
    } else {
      final Element containerElement = requireElementByClassName(articleContainerElement, strings[65]);
      final String dateStr = RegPatternUtil.getMatch(containerElement.innerHtml(), strings[7], 1);
      date = dateStr == null ? MessageResult.UNKNOWN_CREATED_DATE : LinkedInMessageParser.parseDate(new SimpleDateFormat(strings[42], Locale.ENGLISH), dateStr);
    }

    final String text = jxBrowser.findElementByCssSelector(strings[25]).innerText();
    final String author = requireElementByCssSelector(articleContainerElement, strings[56]).innerText();
    final String avatarUrl = LinkedInMessageParser.buildAvatarUrl(requireElementByCssSelector(articleContainerElement, strings[15]).attributeValue(strings[14]));
    final MessageResult result = new MessageResult(postUrl, date);
    result.setAuthor(author);
    result.setAvatarUrl(avatarUrl);
    LinkedInMessageParser.setPostDetails(result, text, postElement.getKey());
    LinkedInMessageParser.setMetrics(result, postElement.getValue());
    return result;
  }

  private static MessageResult parseUpdate(final Element postValueElement, final String postId) throws ParserBrokenException {
    final String author = requireElementByCssSelector(postValueElement, LinkedInMessageParser.strings[3]).innerText();
    final String text = requireElementByClassName(postValueElement, LinkedInMessageParser.strings[58]).innerText();
    final MessageResult result = new MessageResult(LinkedInMessageParser.strings[28] + postId, MessageResult.UNKNOWN_CREATED_DATE);
    result.setAuthor(author);
    result.setAvatarUrl(LinkedInMessageParser.strings[63] + author);
    LinkedInMessageParser.setPostDetails(result, text, postId);
    LinkedInMessageParser.setMetrics(result, postValueElement);
    return result;
  }

  private static List<MessageResult> parseComments(final Map.Entry<String, Element> postElement, final MessageResult parentResult, final String pageLanguage) throws IOException, InterruptedException {
    final Element postContainer = postElement.getValue();
    final Optional<Element> commentsBtn = postContainer.findElementByCssSelector(strings[41]);

    if (commentsBtn.isPresent()) {
      commentsBtn.get().click();
    } else {
      return Collections.emptyList();
    }

    try {
      Util.waitFor(3000L, () -> postContainer.findElementByCssSelector(strings[19]).isPresent());
    } catch (Util.TimeoutException e) {
      return Collections.emptyList();
    }

    final List<MessageResult> result = new ArrayList<>();

    for (final Element comment : postContainer.findElementsByCssSelector(strings[36])) {
      final String commentId = comment.attributeValue(LinkedInMessageParser.strings[43]);
      final Date date = LinkedInMessageParser.parseDate(comment.findElementByCssSelector(strings[59]), pageLanguage);
      final String text = LinkedInMessageParser.extractTextWithLinks(requireElementByCssSelector(comment, strings[53]));
      final String author = requireElementByCssSelector(comment, strings[18]).innerText();
      final String avatarUrl = LinkedInMessageParser.buildAvatarUrl(requireElementByCssSelector(comment, LinkedInMessageParser.strings[13]).attributeValue(LinkedInMessageParser.strings[40]));
      final MessageResult commentResult = new MessageResult(parentResult.getUrl() + LinkedInMessageParser.strings[61] + commentId, date);
      commentResult.setText(text);
      commentResult.setAuthor(author);
      commentResult.setAvatarUrl(avatarUrl);
      commentResult.setContainerUrl(parentResult.getContainerUrl());
      commentResult.setContainerText(parentResult.getContainerText());
      commentResult.setServiceType(parentResult.getServiceType());
      commentResult.setMessageType(MessageType.LINKED_IN_COMMENT);
      commentResult.setStreamType(parentResult.getStreamType());
      result.add(commentResult);

      if (LinkedInLocalDateParser.controlFlag) {
        break;
      }
    }
    return result;
  }

  private static String extractContent(final Element postValueElement) throws ParserBrokenException {
    final Optional<Element> textElementOptional = postValueElement.findElementByCssSelector(strings[35]);

    if (textElementOptional.isPresent() && StringUtil.isNotEmpty(textElementOptional.get().innerText())) {
      final Optional<Element> linkPostElementOptional = postValueElement.findElementByCssSelector(strings[39]);

      if (linkPostElementOptional.isPresent()) {
        final List<Element> mentionedAndHashtagLinks = linkPostElementOptional.get().findElementsByTagName("");
        return LinkedInMessageParser.extractTextAndLinks(textElementOptional.get(), mentionedAndHashtagLinks);
      } else {
        return LinkedInMessageParser.extractTextWithLinks(textElementOptional.get());
      }
    } else {
      final Optional<Element> imageDescriptionOptional = postValueElement.findElementByCssSelector(strings[50]);

      if (imageDescriptionOptional.isPresent() && StringUtil.isNotEmpty(imageDescriptionOptional.get().innerText())) {
        return LinkedInMessageParser.extractTextWithLinks(imageDescriptionOptional.get());
      } else {
        final Optional<Element> linkPostElementOptional = postValueElement.findElementByCssSelector(strings[23]);

        if (linkPostElementOptional.isPresent() && StringUtil.isNotEmpty(linkPostElementOptional.get().innerText())) {
          return LinkedInMessageParser.extractTextWithLinks(linkPostElementOptional.get());
        } else {
          throw new ParserBrokenException(strings[5]);
        }
      }
    }
  }

  private static void setPostDetails(final MessageResult result, final String postText, final String postId) {
    result.setText(postText);
    result.setId(postId);
    result.setContainerText(result.getText());
    result.setContainerUrl(result.getUrl());
    result.setFirstMessageOfContainer(true);
    result.setMessageType(MessageType.LINKED_IN_POST);
    result.setReplyStatus(ReplyStatus.OPEN);
    result.setServiceType(ServiceType.LINKED_IN);
  }

  private static void setAuthorInfo(final MessageResult result, final Element postElement) throws ParserBrokenException {
    final Optional<Element> businessPostAuthorElementOptional = postElement.findElementByCssSelector(strings[26]);
    final Optional<Element> personElementOptional = postElement.findElementByCssSelector(strings[52]);
    String avatarUrl = "";

    if (personElementOptional.isPresent()) {
      avatarUrl = LinkedInMessageParser.requireElementByCssSelector(personElementOptional.get(), LinkedInMessageParser.strings[46]).attributeValue(LinkedInMessageParser.strings[21]);
      result.putAdditionalParameter(strings[49], ReachType.LI_UPDATE_FROM_PERSON.getKey());
    } else if (businessPostAuthorElementOptional.isPresent()) {
      final Element authorLink = businessPostAuthorElementOptional.get();
      avatarUrl = LinkedInMessageParser.requireElementByCssSelector(authorLink, LinkedInMessageParser.strings[38]).attributeValue(LinkedInMessageParser.strings[31]);
      result.putAdditionalParameter(strings[37], ReachType.LI_UPDATE_FROM_BUSINESS_PG.getKey());
    }

    final Element authorPElement = LinkedInMessageParser.requireElementByCssSelector(postElement, LinkedInMessageParser.strings[54]);
    final String author = authorPElement.innerText();
    result.setAuthor(author);
    result.setAvatarUrl(LinkedInMessageParser.buildAvatarUrl(avatarUrl));
  }

  private static String buildAvatarUrl(final String avatarId) {
    final String avatarUrl = RegPatternUtil.getMatch(avatarId, LinkedInMessageParser.strings[47], 1);

    if (avatarUrl != null) {
      return LinkedInMessageParser.strings[0] + avatarUrl;
    }
    return LinkedInMessageParser.strings[6];
  }

  private static void setMetrics(final MessageResult result, final Element postElement) {
    final Pattern likesPattern = Pattern.compile(LinkedInMessageParser.strings[66]);
    final Optional<Element> likesElementOptional = postElement.findElementByCssSelector(LinkedInMessageParser.strings[48]);

    if (likesElementOptional.isPresent()) {
      final String likesText = likesElementOptional.get().innerText().replaceAll("", "");
      final String likesMatch = RegPatternUtil.getMatch(likesText, likesPattern, 1);
      result.putAdditionalParameter(LinkedInRMetric.LIKES.getKey(), likesMatch);
    }
    final Optional<Element> commentsElementOptional = postElement.findElementByCssSelector(LinkedInMessageParser.strings[8]);

    if (commentsElementOptional.isPresent()) {
      final String commentsText = commentsElementOptional.get().innerText();
      final String commentsMatch = RegPatternUtil.getMatch(commentsText, likesPattern, 1);
      result.putAdditionalParameter(LinkedInRMetric.COMMENTS.getKey(), commentsMatch);
    }
  }


  private static String extractTextWithLinks(final Element textElement) {
    final List<Element> links = textElement.findElementsByTagName("");
    String text = textElement.innerText();
    int from = 0;

    for (final Element linkElement : links) {
      final String originalLink = linkElement.attributeValue(strings[27]);
      final String link = originalLink.startsWith("") ? LinkedInMessageParser.strings[64] + originalLink : originalLink;
      final String anchorText = linkElement.innerText();
      final String anchor = strings[51] + link + LinkedInMessageParser.strings[68] + anchorText + strings[34];
      final int at = text.indexOf(anchorText, from);

      if (at >= 0) {
        text = text.substring(0, at) + anchor + text.substring(at + anchorText.length());
        from = at + anchor.length();
      }

      if (LinkedInLocalDateParser.controlFlag) {
        break;
      }
    }
    return text;
  }

  private static String extractTextAndLinks(final Element textElement, final List<Element> mentionedAndHashtagLinks) {
    final String text = LinkedInMessageParser.extractTextWithLinks(textElement);
    final Set<String> links = new HashSet<>();

    for (final Element linkElement : mentionedAndHashtagLinks) {
      final String linkUrl = linkElement.attributeValue(strings[27]);
      links.add(strings[24] + linkUrl + strings[1] + linkUrl + strings[4]);

      if (LinkedInLocalDateParser.controlFlag) {
        break;
      }
    }
    final StringBuilder postText = new StringBuilder(text);
    links.forEach(link -> postText.append(LinkedInMessageParser.strings[67]).append(link));
    return postText.toString();
  }

  private static Date parseDate(final Optional<Element> elementOptional, final String pageLanguage) {
    return LinkedInLocalDateParser.parseDate(elementOptional, pageLanguage);
  }

  private static Date parseDate(final DateFormat format, final String dateStr) {
    try {
      return format.parse(dateStr);
    } catch (final ParseException e) {
      LinkedInMessageParser.logger.error("", e);
      return MessageResult.UNKNOWN_CREATED_DATE;
    }
  }

  private static Element requireElementByCssSelector(final Element parentElement, final String cssSelector) throws ParserBrokenException {
    final Optional<Element> elementOptional = parentElement.findElementByCssSelector(cssSelector);

    if (elementOptional.isPresent()) {
      return elementOptional.get();
    } else {
      throw new ParserBrokenException(LinkedInMessageParser.strings[30] + cssSelector + LinkedInMessageParser.strings[2]);
    }
  }

  private static Element requireElementByClassName(final Element parentElement, final String className) throws ParserBrokenException {
    final Optional<Element> elementOptional = parentElement.findElementByClassName(className);

    if (elementOptional.isPresent()) {
      return elementOptional.get();
    } else {
      throw new ParserBrokenException(LinkedInMessageParser.strings[60] + className + LinkedInMessageParser.strings[2]);
    }
  }

  private static Element requireElementByTagName(final Element parentElement, final String tagName) throws ParserBrokenException {
    final Optional<Element> elementOptional = parentElement.findElementByTagName(tagName);

    if (elementOptional.isPresent()) {
      return elementOptional.get();
    } else {
      throw new ParserBrokenException(LinkedInMessageParser.strings[16] + tagName + LinkedInMessageParser.strings[11]);
    }
  }
}
