package com.calnobex.socialmedia.io.socialservices.linkedin;

import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.LinkedInRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LinkedInJSONFeedParser {

	public static final String BLOCKS_KEY;

	public static final String TEMPLATE_KEY;

	private static final Logger logger;

    private static Map<String, JSONObject> indexBlocks(JSONObject globalRoot) {
		return indexBlocks(globalRoot, BLOCKS_KEY);
	}

    private static Map<String, JSONObject> indexBlocks(JSONObject globalRoot, String blocksKey) {
		if (globalRoot.has(blocksKey)) {
			JSONArray blocks = globalRoot.optJSONArray(blocksKey);
			Map<String, JSONObject> result = new HashMap<String, JSONObject>(blocks.length());
			try {
                for (int i = 0; i < blocks.length(); i++) {
                    JSONObject block = blocks.optJSONObject(i);
                    if (block == null || !block.has(TEMPLATE_KEY))
                        continue;

                    String fullTemplateName = block.getString(TEMPLATE_KEY);
                    String singleTemplateName = fullTemplateName.replaceAll(decodedStrings[40], "");
                    result.put(singleTemplateName, block);
                }
            } catch (Throwable e) {
				logger.error("", e);
			}

			return result;
        }

        return new HashMap<String, JSONObject>();
	}
	
	public List<MessageResult> parse(JSONObject postBlock, StreamType streamType, String query) {
        String id = null;
        try {
            id = postBlock.getString(decodedStrings[3]);
            Map<String, JSONObject> blocks = indexBlocks(postBlock);

            if (blocks.containsKey(decodedStrings[19]) || blocks.containsKey(decodedStrings[34]))
                return null;

            JSONObject postDescription = blocks.remove(decodedStrings[12]);

            MessageResult result = createMessageResult(id, postDescription);

            result.setFirstMessageOfContainer(true);
            result.setMessageType(MessageType.LINKED_IN_POST);
            result.setReplyStatus(ReplyStatus.OPEN);

            applyMetrics(blocks, result);
            if (!applyPrimaryBlock(blocks, result))
                return null;

            applyAuthor(blocks, result);
            if (StringUtil.isEmpty(result.getText())) {
                if (StringUtil.isEmpty(result.getContainerText())) {
                    return null;
                }
                result.setText(result.getContainerText());
            }


            result.setStreamType(streamType);
            result.setServiceType(ServiceType.LINKED_IN);

            return buildResults(blocks, result);
        } catch (Throwable e) {
            logger.error(decodedStrings[27] + id);
            logger.error("", e);
            return null;
        }


    }

    private boolean applyPrimaryBlock(Map<String, JSONObject> blocks, MessageResult result) throws ParserBrokenException {
        JSONObject contentBlock = blocks.remove(decodedStrings[36]);
        if (contentBlock != null)
            return false;


        JSONObject textContent = blocks.remove(decodedStrings[23]);
        if (textContent != null)
            return applyTextParts(result, textContent);

        contentBlock = blocks.remove(decodedStrings[32]);
        if (contentBlock != null)
            return applyNestedText(result, contentBlock);

        contentBlock = blocks.remove(decodedStrings[48]);
        if (contentBlock != null)
            return applyTypedContent(result, contentBlock);

        contentBlock = blocks.remove(decodedStrings[20]);
        if (contentBlock != null)
            return false;

        return false;
    }

    private void applyAuthor(Map<String, JSONObject> blocks, MessageResult result) {

        JSONObject profileBlock = blocks.get(decodedStrings[46]);
        if (profileBlock != null) {
            result.putAdditionalParameter(decodedStrings[25], ReachType.LI_UPDATE_FROM_BUSINESS_PG.getKey());

        } else {
            profileBlock = blocks.get(decodedStrings[5]);
            result.putAdditionalParameter(decodedStrings[58], ReachType.LI_UPDATE_FROM_PERSON.getKey());
        }

        if (profileBlock == null)
            return;


        result.setAuthor(profileBlock.optString(decodedStrings[35]));

        String profilePath = profileBlock.optString(decodedStrings[11]);
        Matcher m = LinkedInSearchResultParser.ID_FIND_PATTERN.matcher(profilePath);
        if (m.find())
            result.setAccountId(m.group(1));

        if (profileBlock.has(decodedStrings[52])) {
            result.setAvatarUrl(decodedStrings[53] + profileBlock.optString(decodedStrings[9]));
        }
    }

    private List<MessageResult> buildResults(Map<String, JSONObject> blocks, MessageResult primaryResult) {

        JSONObject commentsContainer = blocks.remove(decodedStrings[38]);
        if (commentsContainer == null)
            return Arrays.asList(primaryResult);

        JSONArray comments = commentsContainer.optJSONArray(decodedStrings[30]);
        if (comments == null)
            return Arrays.asList(primaryResult);

        List<MessageResult> results = new ArrayList<MessageResult>(comments.length() + 1);
        results.add(primaryResult);

        for (int i = 0; i < comments.length(); i++) {
            JSONObject commentNode = comments.optJSONObject(i);

            String commentTypeName = commentNode.optString(TEMPLATE_KEY);
            if (commentTypeName.equals(decodedStrings[28])) {
                MessageResult commentResult = parseComment(commentNode, primaryResult, i);
                if (commentResult != null)
                    results.add(commentResult);
            }

        }

        return results;
    }


    private boolean applyTextParts(MessageResult result, JSONObject textContainter) throws ParserBrokenException {
        try {
            if (textContainter == null)
                return false;


            StringBuilder textBuilder = new StringBuilder();

            JSONArray fragments = textContainter.getJSONArray(decodedStrings[21]);
            for (int i = 0; i < fragments.length(); i++) {
                JSONObject f = fragments.getJSONObject(i);
                String type = f.getString(TEMPLATE_KEY);
                if (type.equals(decodedStrings[16]))//just text
                {
                    textBuilder.append(f.get(decodedStrings[44]));
                } else if (type.equals(decodedStrings[4])) {
                    String linkText = "";
                    if (f.has(decodedStrings[11]))
                        linkText = f.getString(decodedStrings[11]);
                    textBuilder.append(decodedStrings[47])
                            .append(linkText)
                            .append(decodedStrings[51])
                            .append(f.get(decodedStrings[44]))
                            .append(decodedStrings[13]);
                }
            }

            result.setText(textBuilder.toString());

            if (StringUtil.isEmpty(result.getContainerText()))
                result.setContainerText(result.getText());

            return true;
        } catch (Throwable e) {
            logger.error("", e);
            throw new ParserBrokenException();
        }
    }

    private boolean applyNestedText(MessageResult result, JSONObject simpleContent) throws ParserBrokenException {
        try {
            if (simpleContent == null)
                return false;


            JSONObject t = simpleContent.getJSONArray(decodedStrings[30]).
                    getJSONObject(1).getJSONArray(decodedStrings[30]).getJSONObject(0);
            applyBodyText(result, t);

            if (StringUtil.isEmpty(result.getContainerText()))
                result.setContainerText(result.getText());

            return true;
        } catch (Throwable e) {
            logger.error("", e);
            throw new ParserBrokenException();
        }

    }

    public static final Set<String> templates;

    private MessageResult createMessageResult(String id, JSONObject contentDescription) throws JSONException {
        
        String date = null;
        String authorPath = null;

        JSONArray metadata = contentDescription.optJSONArray(decodedStrings[30]);

        for (int i = 0; i < metadata.length(); i++) {
            JSONObject block = metadata.getJSONObject(i);
            String body = block.getString(TEMPLATE_KEY);
            if (body.equals(decodedStrings[0]))
                date = block.optString(decodedStrings[17]);
            else if (body.startsWith(decodedStrings[1]))
                authorPath = block.optString(decodedStrings[7]);
            else if (body.startsWith(decodedStrings[55]))
                authorPath = decodedStrings[41] + block.optString(decodedStrings[11]);
        }

        MessageResult result = new MessageResult(decodedStrings[15] + id, new LinkedInSearchResultParser.WrappedDateConverter(), date);
        if (authorPath != null)
            result.putAdditionalParameter(decodedStrings[45], authorPath);

        result.setId(id);

        result.setContainerUrl(result.getUrl());

        return result;
    }

    private boolean applyTypedContent(MessageResult result, JSONObject contentBlock) throws ParserBrokenException {
        try {
            if (contentBlock == null)
                return false;

            JSONArray contentArray = contentBlock.getJSONArray(decodedStrings[30]);

            JSONObject textStub = null;
            JSONObject bodyTextStub = null;

            for (int i = 0; i < contentArray.length(); i++) {
                if (!(contentArray.get(i) instanceof JSONObject))
                    continue;
                JSONObject j = contentArray.getJSONObject(i);
                String type = j.optString(decodedStrings[18]);
                if (type.equals(decodedStrings[2])) {
                    textStub = j;
                } else if (type.equals(decodedStrings[57])) {
                    bodyTextStub = j;
                }
            }

            if (textStub != null) {
                return applyTextParts(result, textStub);
            }

            if (bodyTextStub != null) {
                applyBodyText(result, bodyTextStub);
                if (StringUtil.isEmpty(result.getContainerText()))
                    result.setContainerText(result.getText());
                return true;
            }

            return true;

        } catch (Throwable e) {
            logger.error("", e);
            throw new ParserBrokenException();
        }

    }

    private void applyMetrics(Map<String, JSONObject> blocks, MessageResult result) {

        JSONObject commentsBlock = blocks.remove(decodedStrings[42]);
        if (commentsBlock != null) {
            result.putAdditionalParameter(LinkedInRMetric.COMMENTS.getKey(),
                    commentsBlock.optString(decodedStrings[37]));
        } else {
            result.putAdditionalParameter(LinkedInRMetric.COMMENTS.getKey(), "");
        }

        commentsBlock = blocks.remove(decodedStrings[24]);
        if (commentsBlock != null) {
            result.putAdditionalParameter(LinkedInRMetric.LIKES.getKey(),
                    commentsBlock.optString(decodedStrings[39]));
        } else {
            result.putAdditionalParameter(LinkedInRMetric.LIKES.getKey(), "");
        }
    }

    private void applyBodyText(MessageResult result, JSONObject t) throws JSONException {
        result.setText(new StringBuilder().append(t.get(decodedStrings[50])).append(decodedStrings[14]).append(t.get(decodedStrings[11])).append(decodedStrings[6]).append(t.get(decodedStrings[22])).append(decodedStrings[49]).toString());
    }

    private MessageResult parseComment(JSONObject commentNode, MessageResult rootMessage, int commentPosition) {
        try {
            Map<String, JSONObject> commentParts = indexBlocks(commentNode);

            JSONObject creationStamp = commentParts.remove(decodedStrings[56]);
            MessageResult commentResult = createCommentResult(creationStamp, rootMessage, commentPosition);
            if (commentResult == null)
                return null;

            applyCommentAuthor(commentParts, commentResult);
            applyTextParts(commentResult, commentParts.remove(decodedStrings[54]));

            return commentResult;
        } catch (Throwable e) {
            logger.error("", e);
            return null;
        }
    }

    private MessageResult createCommentResult(JSONObject creationStamp, MessageResult rootMessage, int commentPosition) {

        try {
            String commentCreationDate = null;
            JSONArray params = creationStamp.optJSONArray(decodedStrings[59]);
            for (int i = 0; i < params.length(); i++) {
                JSONObject p = params.getJSONObject(i);
                if (p.getString(decodedStrings[8]).equals(decodedStrings[43]))
                    commentCreationDate = p.getString(decodedStrings[29]);
            }

            String resultPath = rootMessage.getUrl() + "" + commentPosition;
            MessageResult result = new MessageResult(resultPath, new LinkedInSearchResultParser.WrappedDateConverter(), commentCreationDate);

            result.setContainerUrl(rootMessage.getContainerUrl());
            result.setServiceType(rootMessage.getServiceType());
            result.setMessageType(MessageType.LINKED_IN_COMMENT);
            result.setStreamType(rootMessage.getStreamType());
            return result;
        } catch (Throwable e) {
            logger.error("", e);
            return null;
        }
    }

    private void applyCommentAuthor(Map<String, JSONObject> commentParts, MessageResult commentResult) {
        JSONObject commentAuthor = commentParts.get(decodedStrings[10]);
        if (commentAuthor == null) {
            commentAuthor = commentParts.get(decodedStrings[26]);
            if (commentAuthor == null)
                return;
        }

        commentResult.setAuthor(commentAuthor.optString(decodedStrings[31]));
        if (commentAuthor.has(decodedStrings[9]))
            commentResult.setAvatarUrl(decodedStrings[33] + commentAuthor.optString(decodedStrings[9]));
    }

    private static final String[] decodedStrings;

    // Decodes the packed string table: each chunk is prefixed by its length and XOR-masked with a 7-value key.
    static {
        String[] strings = new String[60];
        int count = 0;
        String packed = "";
        int packedLength = "".length();
        char chunkLength = '\u0004';
        int position = -1;
        boolean lastPart = false;
        while (true) {
            position++;
            char[] chars = packed.substring(position, position + chunkLength).toCharArray();
            int k = 0;
            do {
                int key;
                switch (k % 7) {
                    case 0:
                        key = 113;
                        break;
                    case 1:
                        key = 12;
                        break;
                    case 2:
                        key = 14;
                        break;
                    case 3:
                        key = 39;
                        break;
                    case 4:
                        key = 46;
                        break;
                    case 5:
                        key = 124;
                        break;
                    default:
                        key = 56;
                        break;
                }
                chars[k] = (char) (chars[k] ^ key);
                k++;
            } while (k < chars.length);
            strings[count++] = new String(chars).intern();
            if ((position += chunkLength) < packedLength) {
                chunkLength = packed.charAt(position);
                continue;
            }
            if (lastPart) {
                break;
            }
            lastPart = true;
            packed = "";
            packedLength = "".length();
            chunkLength = '\n';
            position = -1;
        }
        decodedStrings = strings;
        BLOCKS_KEY = decodedStrings[30];
        TEMPLATE_KEY = decodedStrings[18];
        logger = LoggerFactory.getLogger(LinkedInJSONFeedParser.class);
        templates = new LinkedHashSet<String>();
    }
}
