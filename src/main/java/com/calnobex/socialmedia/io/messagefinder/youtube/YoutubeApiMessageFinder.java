package com.calnobex.socialmedia.io.messagefinder.youtube;

import com.calnobex.commons.analytics.transport.NetHttpTransport;
import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.utils.IOLogger;
import com.calnobex.commons.io.utils.IOUtilMessages;
import com.calnobex.commons.util.Util;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.ApiKeyRequester;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageFinder;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.googleapi.GoogleApiRequester;
import com.calnobex.socialmedia.io.messagefinder.googleapi.GoogleApiSearchIterator;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.client.util.DateTime;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadListResponse;
import com.google.api.services.youtube.model.SearchListResponse;
import com.google.api.services.youtube.model.SearchResult;
import com.google.api.services.youtube.model.Video;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class YoutubeApiMessageFinder implements MessageFinder {

    private ApiKeyRequester apiKeyRequester;
    private static final String[] stringTable;

    static {
        // Each block holds length-prefixed segments, every segment masked by a repeating XOR key
        String[] encodedBlocks = {"", ""};
        char[] firstSegmentLengths = {'\n', '\u0007'};
        int[] mask = {20, 61, 32, 50, 12, 125, 17};
        String[] table = new String[8];
        int count = 0;
        for (int block = 0; block < encodedBlocks.length; block++) {
            String encoded = encodedBlocks[block];
            int segmentLength = firstSegmentLengths[block];
            int position = 0;
            while (true) {
                char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    chars[index] = (char) (chars[index] ^ mask[index % 7]);
                }
                table[count++] = new String(chars).intern();
                position += segmentLength;
                if (position >= encoded.length()) {
                    break;
                }
                segmentLength = encoded.charAt(position);
                position++;
            }
        }
        stringTable = table;
    }

    public YoutubeApiMessageFinder(ApiKeyRequester apiKeyRequester) {
        this.apiKeyRequester = apiKeyRequester;
    }

    @Override
    public void findMessages(PageReader pageReader, String query, String indexLink, Date maxDate, IOLogger logger, AppendMessagesCallback appendMessagesCallback) throws IOException, InterruptedException {
        YouTube youTube =
                new YouTube.Builder(new NetHttpTransport(pageReader), new JacksonFactory(), request -> {
                })
                .setApplicationName(stringTable[0])
                .build();

        String apiKey = apiKeyRequester.getApiKey();

        YouTube.Search.List search = youTube.search()
                .list(stringTable[1])
                .setKey(apiKeyRequester.getApiKey())
                .setType(stringTable[5])
                .setSafeSearch(stringTable[2])
                .setMaxResults(50L)
                .setPublishedAfter(publishedAfterDate())
                .setQ(query);

        boolean skipOnError = YoutubeParser.skipOnError;
        GoogleApiSearchIterator<SearchListResponse> searchIterator = new GoogleApiSearchIterator<>(
                new GoogleApiRequester(search)
        );
        int pageToProcess = 0;

        while(searchIterator.hasNext()) {
            Util.checkInterrupted();
            logger.log(IOUtilMessages.READING_KNOWN_PAGE.getString(++pageToProcess));
            SearchListResponse searchNextPageResponse = searchIterator.next();

            List<SearchResult> videoItems = searchNextPageResponse.getItems();

            List<MessageResult> pageMessages = new ArrayList<>();

            for (SearchResult searchResult : videoItems) {
                Util.checkInterrupted();
                String videoId = searchResult.getId().getVideoId();

                Video video = fetchVideo(videoId, youTube, apiKey);
                if (video == null) {
                    continue;
                }

                String channelId = video.getSnippet().getChannelId();

                Channel channel = fetchChannel(channelId, youTube, apiKey);
                if (channel == null) {
                    continue;
                }

                MessageResult videoMessageResult = YoutubeParser.parseVideo(
                        video,
                        channel,
                        StreamType.PROJECT_FOUND_MENTIONS
                );
                pageMessages.add(videoMessageResult);

                try {
                    CommentThreadListResponse response = youTube.commentThreads()
                            .list(stringTable[4])
                            .setKey(apiKey)
                            .setMaxResults(50L)
                            .setVideoId(videoMessageResult.getId())
                            .execute();

                    for (CommentThread commentThread : response.getItems()) {
                        pageMessages.addAll(
                                YoutubeParser.parseCommentThread(
                                        commentThread,
                                        StreamType.PROJECT_FOUND_MENTIONS
                                )
                        );
                        if (skipOnError) {
                            break;
                        }
                    }
                } catch ( GoogleJsonResponseException e ) {
                    if (e.getStatusCode() == HttpURLConnection.HTTP_BAD_REQUEST || e.getStatusCode() == HttpURLConnection.HTTP_FORBIDDEN) {
                        // comments of this video can't be read, so it is not open for replies
                        videoMessageResult.setReplyStatus(ReplyStatus.FORBIDDEN);
                        if (skipOnError) {
                            throw e;
                        }
                    } else {
                        throw e;
                    }
                }
                if (skipOnError) {
                    break;
                }
            }
            appendMessagesCallback.appendMessages(pageMessages);
            if (skipOnError) {
                break;
            }
        }
    }

    @Nullable
    private Video fetchVideo(String videoId, YouTube youTube, String apiKey) throws IOException {
        List<Video> items = youTube.videos()
                .list(stringTable[3])
                .setKey(apiKey)
                .setId(videoId)
                .execute()
                .getItems();
        return items.isEmpty() ? null : items.get(0);
    }

    @Nullable
    private Channel fetchChannel(String channelId, YouTube youTube, String apiKey) throws IOException {
        List<Channel> items = youTube.channels()
                .list(stringTable[6])
                .setKey(apiKey)
                .setId(channelId)
                .execute()
                .getItems();
        return items.isEmpty() ? null : items.get(0);
    }

    private static DateTime publishedAfterDate() {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.MONTH, -3);
        return new DateTime(calendar.getTime());
    }

    @Override
    public String getStringKeyName() {
        return stringTable[7];
    }
}
