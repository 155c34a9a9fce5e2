package com.calnobex.socialmedia.io.messagefinder.linkedin;

import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.util.JsoupUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public class LinkedinContentArticleParser implements PageContentParser {
    public static int skipFlag;
    private static final String[] strings;

    // Decodes the packed string table.
    static {
        String[] decoded = new String[13];
        int count = 0;
        String packed = "";
        int packedLength = ""
                .length();
        char chunkLength = '\n';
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
                                    chunkLength = '\u000e';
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
                                key = 58;
                                break;
                            case 1:
                                key = 74;
                                break;
                            case 2:
                                key = 89;
                                break;
                            case 3:
                                key = 120;
                                break;
                            case 4:
                                key = 2;
                                break;
                            case 5:
                                key = 117;
                                break;
                            default:
                                key = 63;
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

    @Override
    public List<MessageResult> parsePage(String content) throws ParserBrokenException {
        int flag = skipFlag;
        Document doc = Jsoup.parse(content);
        JsoupUtil.removeComments(doc);

        Element postElement = doc.selectFirst(strings[9]);
        if (postElement == null) {
            return Collections.emptyList();
        }

        try {
            JSONObject jo = new JSONObject(postElement.html());

            String url = jo.getString(strings[8]);

            MessageResult mr = new MessageResult(url, new Date(jo.getLong(strings[7])));
            mr.setId(jo.getString(strings[10]));
            mr.setContainerUrl(url);
            mr.setContainerText(jo.getString(strings[5]));
            mr.setText(jo.getString(strings[11]));

            JSONObject creator = jo.getJSONObject(strings[6]);
            mr.setAccountId(creator.getString(strings[3]));
            mr.setAuthor(creator.getString(strings[4]));

            JSONObject avatar = creator.getJSONObject(strings[2]);
            mr.setAvatarUrl(avatar.getString(strings[12]));

            mr.setFirstMessageOfContainer(true);
            mr.setReplyStatus(jo.getBoolean(strings[1]) ? ReplyStatus.FORBIDDEN : ReplyStatus.OPEN);
            mr.setMessageType(MessageType.LINKED_IN_POST);
            mr.setServiceType(ServiceType.LINKED_IN);
            mr.putAdditionalParameter(strings[0], ReachType.LI_POST_FROM_ARTICLE.getKey());
            List<MessageResult> messageResults = Collections.singletonList(mr);

            if (flag != 0) {
                MessageResult.debugFlag = !MessageResult.debugFlag;
            }

            return messageResults;
        } catch (JSONException e) {
            throw new ParserBrokenException(e);
        }
    }
}
