/*
 * Turns YouTube Data API model objects (videos with their channels, comment threads and single
 * comments) into MessageResult records for the YouTube service. parseVideo and parseCommentThread
 * are called by YoutubeApiMessageFinder for each search hit, and parseComment can also be called
 * directly with a known account id. Text keys and the base video URL come from stringTable, which
 * the static initializer fills once. The public static skipOnError flag is shared with the finder
 * and makes both classes' loops stop after their first element.
 */
package com.calnobex.socialmedia.io.messagefinder.youtube;

import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.YoutubeRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.google.api.client.util.ArrayMap;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelSnippet;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadReplies;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.google.api.services.youtube.model.ThumbnailDetails;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatistics;

import java.io.IOException;
import java.math.BigInteger;
import java.time.Duration;
import java.time.format.DateTimeParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.jetbrains.annotations.Nullable;

public class YoutubeParser {

    /**
     * Shared mutable state: the finder copies it into a local at the start of findMessages, and
     * parseCommentThread does the same, so a change takes effect on the next call rather than
     * mid-loop.
     */
    public static boolean skipOnError = false;
    /**
     * Filled once in the static initializer below; entry 0 is the base for video URLs and the
     * others serve as additional-parameter and map keys.
     */
    private static final String[] stringTable;

    static {
        // Each block holds length-prefixed segments, every segment masked by a repeating XOR key
        String[] encodedBlocks = {"", ""};
        // Gives the length of the first segment of each block; each later segment's length is read
        // from the single char stored just before it.
        char[] firstSegmentLengths = {' ', '\n'};
        int[] mask = {60, 41, 52, 48, 4, 36, 55};
        // The table has nine slots, so the two blocks together must decode to at most nine
        // segments, or the write at count++ overflows the array.
        String[] table = new String[9];
        int count = 0;
        for (int block = 0; block < encodedBlocks.length; block++) {
            String encoded = encodedBlocks[block];
            int segmentLength = firstSegmentLengths[block];
            int position = 0;
            while (true) {
                char[] chars = encoded.substring(position, position + segmentLength).toCharArray();
                for (int index = 0; index < chars.length; index++) {
                    // index restarts at zero for every segment, so each segment is unmasked from
                    // the first key entry, cycling every seven chars.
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

    /**
     * Convenience overload for search results, where the video has no recipient account, so
     * recipientAccountId is left null.
     */
    public static MessageResult parseVideo(
            Video video,
            Channel channel,
            StreamType streamType
    ) throws IOException {
        return parseVideo(video, channel, streamType, null);
    }

    public static MessageResult parseVideo(
            Video video,
            Channel channel,
            StreamType streamType,
            @Nullable String accountId
    ) throws IOException {
        String videoId = video.getId();
        String url = buildVideoUrl(videoId);
        VideoSnippet videoSnippet = video.getSnippet();

        // The publish time comes from DateTime.getValue, which is epoch milliseconds, so it maps
        // directly onto java.util.Date.
        MessageResult messageResult = new MessageResult(
                url,
                new Date(videoSnippet.getPublishedAt().getValue())
        );
        // The video opens its container and shares one URL for message and container, which is why
        // comments later use the same video URL as their container.
        messageResult.setFirstMessageOfContainer(true);
        messageResult.setText(StringUtil.getStringOrEmpty(videoSnippet.getDescription()));
        messageResult.setContainerText(StringUtil.getStringOrEmpty(videoSnippet.getTitle()));
        messageResult.setId(videoId);
        messageResult.setContainerUrl(url);

        ChannelSnippet channelSnippet = channel.getSnippet();
        messageResult.setAuthor(channelSnippet.getTitle());

        // The avatar is the channel's default thumbnail, while the thumbnail parameter below is
        // the video's own default thumbnail.
        messageResult.setAvatarUrl(channelSnippet.getThumbnails().getDefault().getUrl());
        messageResult.setAccountId(videoSnippet.getChannelId());
        messageResult.setRecipientAccountId(accountId);

        String duration = video.getContentDetails().getDuration();
        // A malformed or non-positive duration yields 0, so a duration of 0 seconds is stored
        // rather than the call failing.
        int durationSeconds = parseDurationSeconds(duration);

        messageResult.putAdditionalParameter(stringTable[6], String.valueOf(durationSeconds));
        ThumbnailDetails thumbnails = videoSnippet.getThumbnails();

        messageResult.putAdditionalParameter(stringTable[2], thumbnails.getDefault().getUrl());
        messageResult.putAdditionalParameter(stringTable[8], videoId);
        messageResult.putAdditionalParameter(stringTable[1], ReachType.YT_VIDEO.getKey());
        messageResult.setReplyStatus(ReplyStatus.OPEN);
        messageResult.setServiceType(ServiceType.YOU_TUBE);
        messageResult.setMessageType(MessageType.YOUTUBE_VIDEO);
        messageResult.setStreamType(streamType);

        VideoStatistics statistics = video.getStatistics();
        // Statistics may be absent from the API response, and each count inside it may be null;
        // only the counts that are present are added as parameters.
        if (statistics != null) {
            BigInteger viewCount = statistics.getViewCount();
            if (viewCount != null) {
                messageResult.putAdditionalParameter(stringTable[7], String.valueOf(viewCount));
            }

            BigInteger likeCount = statistics.getLikeCount();
            if (likeCount != null) {
                messageResult.putAdditionalParameter(YoutubeRMetric.LIKES.getKey(), String.valueOf(likeCount));
            }

            BigInteger dislikeCount = statistics.getDislikeCount();
            if (dislikeCount != null) {
                messageResult.putAdditionalParameter(YoutubeRMetric.DISLIKES.getKey(), String.valueOf(dislikeCount));
            }

            BigInteger commentCount = statistics.getCommentCount();
            if (commentCount != null) {
                messageResult.putAdditionalParameter(YoutubeRMetric.COMMENTS.getKey(), String.valueOf(commentCount));
            }
        }

        if ( skipOnError ) {
            MessageResult.debugFlag = !MessageResult.debugFlag;
        }

        return messageResult;
    }

    /**
     * Returns the top-level comment first, followed by the replies in API order, and leaves out
     * any comment that parseComment rejects. The list can be empty.
     */
    public static List<MessageResult> parseCommentThread(CommentThread commentThread, StreamType streamType) {
        List<MessageResult> messageResultList = new ArrayList<>();
        boolean skipOnError = YoutubeParser.skipOnError;
        CommentThreadSnippet commentThreadSnippet = commentThread.getSnippet();
        String videoId = commentThreadSnippet.getVideoId();
        Comment topLevelComment = commentThreadSnippet.getTopLevelComment();
        MessageResult mainComment = parseCommentItem(topLevelComment, videoId, streamType);
        if (mainComment != null) {
            messageResultList.add(mainComment);
        }
        CommentThreadReplies replies = commentThread.getReplies();
        if (replies != null) {
            List<Comment> comments = replies.getComments();
            // The replies list is read without a null check, so a non-null replies object is
            // expected to carry a list.
            for (Comment comment : comments) {
                MessageResult subComment = parseCommentItem(comment, videoId, streamType);
                if (subComment != null) {
                    messageResultList.add(subComment);
                }
                if (skipOnError) {
                    break;
                }
            }
        }
        return messageResultList;
    }

    @Nullable
    private static MessageResult parseCommentItem(
                Comment commentItem,
                String videoId,
                StreamType streamType
    ) {
        return parseComment(commentItem, null, videoId, streamType);
    }

    @Nullable
    public static MessageResult parseComment(
            Comment commentItem,
            @Nullable String accountId,
            String videoId,
            StreamType streamType
    ) {
        CommentSnippet snippet = commentItem.getSnippet();
        String commentItemId = commentItem.getId();
        // The comment id is appended straight onto the video URL, so a comment URL is its video
        // URL followed by the comment id.
        String commentUrl = buildCommentUrl(videoId, commentItemId);
        MessageResult messageResult = new MessageResult(
                commentUrl,
                new Date(snippet.getPublishedAt().getValue())
        );
        messageResult.setId(commentItemId);
        // A reply points at its parent comment, and a top-level comment with no parent falls back
        // to the video id. If both are null, no parent is set.
        String parentId = snippet.getParentId();
        if (parentId == null) {
            parentId = snippet.getVideoId();
        }
        if (parentId != null) {
            messageResult.setParentId(parentId);
        }

        // We use url for comment container the same - like for video
        messageResult.setContainerUrl(buildVideoUrl(videoId));
        // Prefers the original text and uses the display text only when the original is missing.
        // The same text fills both the message text and the container text.
        String textOriginal = snippet.getTextOriginal();
        if ( textOriginal == null ) {
            textOriginal = snippet.getTextDisplay();
        }
        messageResult.setText(StringUtil.getStringOrEmpty(textOriginal));
        messageResult.setContainerText(StringUtil.getStringOrEmpty(textOriginal));
        // An account id passed in by the caller takes precedence, and the author channel id map is
        // consulted only when none was given.
        String commentAccountId = accountId;
        if ( commentAccountId == null ) {
            ArrayMap authorChannelIdMap = (ArrayMap) snippet.getAuthorChannelId();
            if ( authorChannelIdMap != null &&
                    authorChannelIdMap.containsKey(stringTable[4]) ) {
                commentAccountId = (String) authorChannelIdMap.get(stringTable[5]);
            }
        }
        // Returning null here is how a comment is dropped, and parseCommentThread filters these
        // nulls out.
        if ( commentAccountId == null ) {
            // no author account to attribute the comment to
            return null;
        }
        messageResult.setAccountId(commentAccountId);

        messageResult.setAvatarUrl(snippet.getAuthorProfileImageUrl());
        messageResult.setAuthor(snippet.getAuthorDisplayName());

        messageResult.putAdditionalParameter(stringTable[3], videoId);

        messageResult.setReplyStatus(ReplyStatus.OPEN);
        messageResult.setServiceType(ServiceType.YOU_TUBE);
        messageResult.setMessageType(MessageType.YOUTUBE_COMMENT);
        messageResult.setStreamType(streamType);

        if ( MessageResult.debugFlag ) {
            skipOnError = !skipOnError;
        }

        return messageResult;
    }

    private static String buildVideoUrl(String videoId) {
        return stringTable[0] + videoId;
    }

    private static String buildCommentUrl(String videoId, String commentId) {
        return buildVideoUrl(videoId) + "" + commentId;
    }

    /**
     * Example: "PT1M30S" parses to 90000 ms, giving 90. "PT0S" gives 0 through the non-positive
     * check, and unparseable text gives 0 through the catch.
     */
    private static int parseDurationSeconds(String iDuration) throws IllegalArgumentException {
        try {
            Duration duration = Duration.parse(iDuration);
            long durationMillis = duration.toMillis();
            if (durationMillis <= 0) {
                return 0;
            }
            return (int) durationMillis / 1000;
        } catch (DateTimeParseException e) {
            return 0;
        }
    }
}
