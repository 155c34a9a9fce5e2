package com.calnobex.socialmedia.io.socialservices.blogs.wordpress;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.util.JSONUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.UrlBuilder;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.MalformedURLException;
import java.net.URL;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jetbrains.annotations.Nullable;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class WordpressApiPostParser implements WordpressPostParser {
    private final PageReader pageReader;
    private final SimpleDateFormat dateFormat;
    private static final String[] strings;

    static {
        // decodes the packed string table, stored in two parts
        String[] decoded = new String[22];
        int count = 0;
        String packed = "";
        int packedLength = packed.length();
        int partLength = '\u0007';
        int offset = -1;
        boolean lastPart = false;
        while (true) {
            offset++;
            char[] chars = packed.substring(offset, offset + partLength).toCharArray();
            for (int i = 0; i < chars.length; i++) {
                int key;
                switch (i % 7) {
                    case 0:
                        key = 89;
                        break;
                    case 1:
                        key = 104;
                        break;
                    case 2:
                        key = 19;
                        break;
                    case 3:
                        key = 115;
                        break;
                    case 4:
                        key = 19;
                        break;
                    case 5:
                        key = 88;
                        break;
                    default:
                        key = 11;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
            }
            decoded[count++] = new String(chars).intern();
            if ((offset += partLength) < packedLength) {
                partLength = packed.charAt(offset);
                continue;
            }
            if (lastPart) {
                break;
            }
            packed = "";
            packedLength = packed.length();
            partLength = '\b';
            offset = -1;
            lastPart = true;
        }
        strings = decoded;
    }

    public WordpressApiPostParser(PageReader pageReader) {
        this.dateFormat = new SimpleDateFormat(strings[12]);
        this.pageReader = pageReader;
    }

    @Override
    public MessageResult readBlogPost(UnicodeURL url, Date postDate) throws IOException, InterruptedException {
        UnicodeURL queryUrl = this.buildSlugQueryUrl(url);

        if(queryUrl == null) {
            return null;
        }

        PageReaderContent queryPage = this.pageReader.getContent(queryUrl);

        try {
            if(!JSONUtil.isJsonArray(queryPage.createPage())) {
                return null;
            }
        } catch (JSONException e) {
            throw new ParserBrokenException(e);
        }

        try {
            JSONArray slugContent = new JSONArray(queryPage.createPage());
            if(slugContent.length() == 0) {
                return null;
            }

            JSONObject values = slugContent.getJSONObject(0);
            String messageUrl = values.getString(strings[8]);
            Date date = this.dateFormat.parse(values.getString(strings[4]));
            MessageResult messageResult = new MessageResult(messageUrl, date);
            messageResult.setId(values.getString(strings[15]));
            messageResult.setContainerUrl(messageUrl);
            JSONObject containerJson = values.getJSONObject(strings[14]);
            messageResult.setContainerText(containerJson.getString(strings[2]));
            JSONObject messageJson = values.getJSONObject(strings[0]);
            messageResult.setText(messageJson.getString(strings[20]));

            JSONObject postJson = this.fetchPostJson(url, values.getString(strings[1]));
            if(postJson != null) {
                messageResult.setAccountId(postJson.getString(strings[9]));
                messageResult.setAuthor(postJson.getString(strings[11]));
                if(postJson.has(strings[6])) {
                    JSONObject avatarJson = postJson.getJSONObject(strings[16]);
                    messageResult.setAvatarUrl(avatarJson.getString(strings[13]));
                }
            }

            ReplyStatus replyStatus = !values.getString(strings[5]).equals(strings[7])?ReplyStatus.FORBIDDEN:ReplyStatus.OPEN;
            messageResult.setReplyStatus(replyStatus);
            messageResult.setFirstMessageOfContainer(true);
            messageResult.setEmotion(Emotion.NEUTRAL);
            messageResult.setServiceType(ServiceType.BLOG);
            messageResult.setMessageType(MessageType.BLOG_POST);
            return messageResult;
        } catch (JSONException | ParseException e) {
            throw new ParserBrokenException(e);
        }
    }

    @Nullable
    private JSONObject fetchPostJson(UnicodeURL url, String postSlug) throws JSONException, IOException, InterruptedException {
        try {
            PageReaderContent postPage = this.pageReader.getContent(this.buildPostUrl(url, postSlug));
            return new JSONObject(postPage.createPage());
        } catch (IOException e) {
            return null;
        }
    }

    @Nullable
    private String getLastPathSegment(UnicodeURL url) {
        String[] urlParts = url.getPath().split("");
        return urlParts.length == 0?null:urlParts[urlParts.length - 1];
    }

    private UnicodeURL buildPostUrl(UnicodeURL baseUrl, String postId) throws MalformedURLException, UnsupportedEncodingException {
        return this.buildBaseUrl(baseUrl).append(new String[]{strings[21]}).append(new String[]{postId}).buildUnicodeUrl();
    }

    @Nullable
    private UnicodeURL buildSlugQueryUrl(UnicodeURL postUrl) throws MalformedURLException, UnsupportedEncodingException {
        String slug = this.getLastPathSegment(postUrl);
        if(slug == null) {
            return null;
        } else {
            UrlBuilder urlBuilder = this.buildBaseUrl(postUrl);
            return urlBuilder.append(new String[]{strings[17]}).queryParam(strings[18], slug).buildUnicodeUrl();
        }
    }

    private UrlBuilder buildBaseUrl(UnicodeURL baseUrl) throws MalformedURLException {
        URL url = new URL(baseUrl.getProtocol(), baseUrl.getHost(), baseUrl.getPort(), "");
        UrlBuilder urlBuilder = UrlBuilder.url(url.toString());
        return urlBuilder.append(new String[]{strings[10]}).append(new String[]{strings[19]}).append(new String[]{strings[3]});
    }
}
