package com.calnobex.socialmedia.io.messagefinder.twitter;

import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.messagefinder.BingDateConverter;
import com.calnobex.socialmedia.io.messagefinder.BingPageContentParser;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import org.htmlparser.Node;
import org.htmlparser.Tag;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Div;
import org.htmlparser.tags.ImageTag;
import org.htmlparser.tags.LinkTag;
import org.htmlparser.tags.Span;
import org.htmlparser.util.NodeList;

public class BingTwitterPageContentParser extends BingPageContentParser {

    @Override
    protected MessageResult parseMessage(Tag messageNode) {
        boolean skipFlag = TwitterApiMessageFinder.stopped;
        NodeList messageNodeChildren = messageNode.getChildren();

        NodeList imageTag = messageNodeChildren.extractAllNodesThatMatch(
                new NodeClassFilter(ImageTag.class), true);
        ImageTag profileAvatar = (ImageTag) imageTag.elementAt(0);
        String avatarUrl = profileAvatar.getImageURL();

        NodeList linksTags = messageNodeChildren.extractAllNodesThatMatch(
                new AndFilter(new NodeClassFilter(LinkTag.class),
                        new HasAttributeFilter(strings[5], strings[10])), true);
        LinkTag timePageLinkTag = (LinkTag) linksTags.elementAt(0);
        String timePageLink = timePageLinkTag.getLink();
        Node publishTimeNode = timePageLinkTag.getChildren().elementAt(0);
        String publishTimeText = null;
        if (publishTimeNode instanceof Span) {
            publishTimeText = ((Span) publishTimeNode).toPlainTextString();
        }

        NodeList linkTags = messageNodeChildren.extractAllNodesThatMatch(
                new AndFilter(new NodeClassFilter(LinkTag.class),
                        new HasAttributeFilter(strings[7], strings[9])), true);
        LinkTag profileLinkTag = (LinkTag) linkTags.elementAt(0);
        String handlerText = this.extractLastPathSegment(profileLinkTag.getLink());

        NodeList userNameSpans = messageNodeChildren.extractAllNodesThatMatch(
                new AndFilter(new NodeClassFilter(Span.class),
                        new HasAttributeFilter(strings[7], strings[8])), true);
        Span userNameSpan = (Span) userNameSpans.elementAt(0);
        String userNameText = null;
        if (userNameSpan != null) {
            userNameText = userNameSpan.toPlainTextString();
        }

        NodeList messageContainerDivs = messageNodeChildren.extractAllNodesThatMatch(
                new AndFilter(new NodeClassFilter(Div.class),
                        new HasAttributeFilter(strings[7], strings[4])), true);
        Node messageContentDiv = messageContainerDivs.elementAt(0);
        NodeList messageChunks = messageContentDiv.getChildren();

        StringBuilder messageText = new StringBuilder();

        for (int i = 0; i < messageChunks.size(); i++) {
            Node messageChunk = messageChunks.elementAt(i);
            if (messageChunk instanceof Span) {
                Span messageSpan = (Span) messageChunk;
                Node messageChunkChild = messageSpan.getChildren().elementAt(0);
                if (messageChunkChild instanceof LinkTag) {
                    LinkTag linkTag = (LinkTag) messageChunkChild;
                    String linkTagHref = linkTag.getLink();
                    String linkTagText = linkTagHref;
                    if (linkTagHref.contains(strings[2])) {
                        linkTagText = linkTag.getLinkText();
                    }
                    messageText.append(strings[3]).append(linkTagHref).append(strings[1]).append(linkTagText).append(strings[0]);
                    if (!skipFlag) {
                        continue;
                    }
                    MessageResult.debugFlag = !MessageResult.debugFlag;
                }

                String span_css_class = messageSpan.getAttribute(strings[7]);
                if (strings[6].equals(span_css_class) && !skipFlag) {
                    continue;
                }
            }

            messageText.append(messageChunk.toPlainTextString());
            if (skipFlag) {
                break;
            }
        }

        MessageResult messageResult = new MessageResult(timePageLink, new BingDateConverter(), publishTimeText);
        messageResult.setReplyStatus(ReplyStatus.OPEN);

        messageResult.setAuthor(userNameText == null ? handlerText : userNameText);
        messageResult.setAccountId(handlerText);
        messageResult.setText(messageText.toString());
        messageResult.setAvatarUrl(avatarUrl);
        messageResult.setContainerText(messageText.toString());
        messageResult.setContainerUrl(timePageLink);
        return messageResult;
    }

    private static final String[] strings;

    private String extractLastPathSegment(String link) {
        return link.substring(link.lastIndexOf('/') + 1);
    }

    // Decodes the packed string table.
    static {
        String[] decoded = new String[11];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0004';
        int offset = -1;
        outer: while (true) {
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int limit = charCount;
                char[] buffer = chars;
                int decodedFlag;
                if (charCount <= 1) {
                    decodedFlag = 0;
                } else {
                    decodedFlag = 1;
                }
                while (true) {
                    if (decodedFlag != 0) {
                        if ((limit = limit) <= index) {
                            String value = new String(buffer).intern();
                            int remaining = limit;
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    strings = decoded;
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue outer;
                                    }
                                    packed = "";
                                    packedLength = "".length();
                                    chunkLength = '\f';
                                    offset = -1;
                                    break;
                            }
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            stage = 0;
                            break;
                        }
                        decodedFlag = 0;
                        continue;
                    }
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char original = target[position];
                        int key;
                        switch (index % 7) {
                            case 0:
                                key = 37;
                                break;
                            case 1:
                                key = 100;
                                break;
                            case 2:
                                key = 51;
                                break;
                            case 3:
                                key = 46;
                                break;
                            case 4:
                                key = 25;
                                break;
                            case 5:
                                key = 24;
                                break;
                            default:
                                key = 35;
                                break;
                        }
                        target[position] = (char) (original ^ key);
                        index++;
                        if ((limit = limit) != 0) {
                            decodedFlag = 1;
                            break;
                        }
                        target = buffer;
                        position = limit;
                    }
                }
            }
        }
    }
}
