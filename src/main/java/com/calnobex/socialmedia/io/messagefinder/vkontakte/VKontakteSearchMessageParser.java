package com.calnobex.socialmedia.io.messagefinder.vkontakte;

import com.calnobex.commons.util.JSONUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.vkontakte.VKontakteSource;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.AbstractVKontakteMessageParser;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class VKontakteSearchMessageParser extends AbstractVKontakteMessageParser {
    private static final Logger logger;

    private static final String[] strings;

    // Decodes the packed string table
    static {
        String[] decoded = new String[12];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\u0007';
        int offset = -1;
        outer:
        while (true) {
            offset++;
            String chunk = packed.substring(offset, offset + chunkLength);
            int stage = -1;
            while (true) {
                int currentStage = stage;
                char[] chars = chunk.toCharArray();
                int charCount = chars.length;
                int index = 0;
                int end = charCount;
                char[] buffer = chars;
                int ready;
                if (charCount <= 1) {
                    ready = 0;
                } else {
                    ready = 1;
                }
                while (true) {
                    if (ready != 0) {
                        if (end <= index) {
                            String value = new String(buffer).intern();
                            switch (currentStage) {
                                case 0:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        break;
                                    }
                                    strings = decoded;
                                    logger = LoggerFactory.getLogger(VKontakteSearchMessageParser.class);
                                    break outer;
                                default:
                                    decoded[count++] = value;
                                    if ((offset += chunkLength) < packedLength) {
                                        chunkLength = packed.charAt(offset);
                                        continue outer;
                                    }
                                    packed = "";
                                    packedLength = "".length();
                                    chunkLength = '\b';
                                    offset = -1;
                                    break;
                            }
                            offset++;
                            chunk = packed.substring(offset, offset + chunkLength);
                            stage = 0;
                            break;
                        }
                        ready = 0;
                        continue;
                    }
                    char[] target = buffer;
                    int position = index;
                    while (true) {
                        char ch = target[position];
                        int key;
                        switch (index % 7) {
                            case 0:
                                key = 24;
                                break;
                            case 1:
                                key = 92;
                                break;
                            case 2:
                                key = 76;
                                break;
                            case 3:
                                key = 61;
                                break;
                            case 4:
                                key = 114;
                                break;
                            case 5:
                                key = 44;
                                break;
                            default:
                                key = 121;
                                break;
                        }
                        target[position] = (char) (ch ^ key);
                        index++;
                        if (end != 0) {
                            ready = 1;
                            break;
                        }
                        target = buffer;
                        position = end;
                    }
                }
            }
        }
    }

    @Override
    public List<MessageResult> parse(JSONObject response) throws JSONException, IOException, InterruptedException {

        List<MessageResult> messages = new ArrayList<MessageResult>();

        JSONObject responseObject = response.getJSONObject(strings[7]);
        List<JSONObject> profileJSONObjects = JSONUtil.convertJsonArrayToJsonObjectList(responseObject.getJSONArray(strings[10]));
        List<JSONObject> groupsJSONObjects  = JSONUtil.convertJsonArrayToJsonObjectList(responseObject.getJSONArray(strings[5]));


        boolean singleResult = (VKontakteApiMessageFinder.singleResultMode != 0);

        for (JSONObject item : JSONUtil.convertJsonArrayToJsonObjectList(responseObject.getJSONArray(strings[9])))
        {
            String postType = item.getString(strings[11]);
            if (!postType.equals(strings[4]) && !singleResult)
                continue;
            String ownerId = item.getString(strings[0]);
            VKontakteSource vkontakteSource = findSource(ownerId, profileJSONObjects, groupsJSONObjects);
            if (vkontakteSource == null) {
                logger.error(strings[1] + ownerId);
                continue;
            }
            String sourceId = item.getString(strings[3]);
            String postId = item.getString(strings[2]);
            String itemUrl = joinPrefixed(sourceId, postId);

            Date time = new Date(item.getLong(strings[8]) * 1000);
            MessageResult message = new MessageResult(itemUrl, time);
            message.setFirstMessageOfContainer(true);

            message.setId(postId);
            message.setParentId(sourceId);
            String status  = formatText(item.getString(strings[6]));
            message.setText(status);
            message.setContainerText(status);
            message.setContainerUrl(itemUrl);
            message.setAccountId(vkontakteSource.getId());
            message.setAuthor(vkontakteSource.getName());
            message.setAvatarUrl(vkontakteSource.getAvatarUrl());
            message.setReplyStatus(ReplyStatus.OPEN);
            message.setServiceType(ServiceType.VKONTAKTE);
            message.setMessageType(MessageType.VK_MESSAGE);
            message.setStreamType(StreamType.PROJECT_FOUND_MENTIONS);

            parseRepostedMessage(item, message);

            parseMetrics(item, message);

            messages.add(message);

            if (singleResult){
                break;
            }
        }
        return messages;
    }
}
