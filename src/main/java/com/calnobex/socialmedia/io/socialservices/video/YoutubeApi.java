/*
 * Connects the app's account and message model to the YouTube Data API and the Google OAuth2
 * user-info service: it reads an account's profile, streams the account's own uploads or its home
 * activity feed as parsed messages, uploads videos, posts comments and replies, and rates videos.
 * Each network call first builds a fresh client from the stored app key and secret plus the
 * account's access and refresh tokens, with HTTP routed through the injected page reader. Feed
 * readers page through results, fetch each video and its channel one by one, parse them with
 * YoutubeParser and hand every page to the callback. Constant request strings come from a table
 * built once in the static initializer.
 */
package com.calnobex.socialmedia.io.socialservices.video;

import com.calnobex.commons.analytics.transport.NetHttpTransport;
import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.IStoredCredential;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.IToken;
import com.calnobex.socialmedia.io.data.enums.Gender;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.googleapi.GoogleApiRequester;
import com.calnobex.socialmedia.io.messagefinder.googleapi.GoogleApiSearchIterator;
import com.calnobex.socialmedia.io.messagefinder.youtube.YoutubeParser;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.exception.AccessTokenNotSpecifiedException;
import com.calnobex.socialmedia.io.socialservices.exception.TokenAccountException;
import com.calnobex.socialmedia.io.socialservices.exception.YoutubeNoChannelException;
import com.google.api.client.googleapis.auth.oauth2.GoogleCredential;
import com.google.api.client.googleapis.json.GoogleJsonResponseException;
import com.google.api.client.http.InputStreamContent;
import com.google.api.client.json.jackson2.JacksonFactory;
import com.google.api.services.oauth2.Oauth2;
import com.google.api.services.oauth2.model.Userinfoplus;
import com.google.api.services.youtube.YouTube;
import com.google.api.services.youtube.model.Activity;
import com.google.api.services.youtube.model.ActivityContentDetails;
import com.google.api.services.youtube.model.ActivityContentDetailsRecommendation;
import com.google.api.services.youtube.model.ActivityContentDetailsUpload;
import com.google.api.services.youtube.model.ActivityListResponse;
import com.google.api.services.youtube.model.Channel;
import com.google.api.services.youtube.model.ChannelListResponse;
import com.google.api.services.youtube.model.Comment;
import com.google.api.services.youtube.model.CommentSnippet;
import com.google.api.services.youtube.model.CommentThread;
import com.google.api.services.youtube.model.CommentThreadSnippet;
import com.google.api.services.youtube.model.PlaylistItem;
import com.google.api.services.youtube.model.PlaylistItemListResponse;
import com.google.api.services.youtube.model.Video;
import com.google.api.services.youtube.model.VideoListResponse;
import com.google.api.services.youtube.model.VideoSnippet;
import com.google.api.services.youtube.model.VideoStatus;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.Nullable;

public class YoutubeApi implements VideoServiceApi<YoutubeApi.AddYoutubeVideoParameters> {

    /**
     * App-level client id and secret, shared by every account this instance serves.
     */
    private IStoredCredential storedCredential;

    /**
     * Passed to each NetHttpTransport, so all API traffic goes through this reader.
     */
    private PageReader pageReader;

    public final static int MAX_LENGTH_YOUTUBE_COMMENT = 500;

    public YoutubeApi(IStoredCredential credential, PageReader pageReader) {
        this.storedCredential = credential;
        this.pageReader = pageReader;
    }

    /**
     * Builds the profile map in two steps: the channel list with setMine(true) supplies the
     * service id, then the OAuth2 user-info call supplies picture, names, gender and email. The
     * channel call's JSON errors go through toIOException, so a 401 there surfaces as
     * TokenAccountException.
     */
    @Override
    public Map<String, Object> getMyInfo(IAccount account, Date timeForDelay) throws IOException, InterruptedException {

        YouTube youtube = buildYouTube(account);
        ChannelListResponse channelResponse;
        try {
            channelResponse = youtube.channels()
                .list(lookupStrings[2])
                .setMine(true)
                .execute();
        } catch (GoogleJsonResponseException e){
            throw toIOException(e);
        }

        List<Channel> channels = channelResponse.getItems();

        // An account with no channel, or whose first channel has an empty title, is rejected with
        // YoutubeNoChannelException before any user-info request is made.
        if (channels == null || channels.isEmpty()) {
            throw new YoutubeNoChannelException();
        }

        // Only the first channel is used when the account has several.
        Channel channel = channels.get(0);
        String socialServiceId = channel.getId();
        if (channel.getSnippet().getTitle().isEmpty()) {
            throw new YoutubeNoChannelException();
        }


        Map<String, Object> myInfo = new HashMap<String, Object>();

        myInfo.put(lookupStrings[21], socialServiceId);

        Oauth2 oauth2 = buildOauth2(account);

        Userinfoplus userinfo = oauth2.userinfo().get().execute();

        myInfo.put(lookupStrings[17], userinfo.getPicture());

        String name = userinfo.getName();
        myInfo.put(lookupStrings[4], name);

        String socialServiceName = userinfo.getGivenName();
        // Falls back to the full name when no given name is returned, so this key is set whenever
        // getName() returns a value.
        myInfo.put(lookupStrings[3], socialServiceName != null ? socialServiceName : name);

        String gender = userinfo.getGender();
        // Gender is stored only when present; a value equal to the table entry maps to MALE and
        // any other non-null value maps to FEMALE.
        if (gender != null) {
            myInfo.put(lookupStrings[18], gender.equals(lookupStrings[10]) ? Gender.MALE : Gender.FEMALE);
        }

        myInfo.put(lookupStrings[1], userinfo.getEmail());

        if (sharedFlag) {
            MessageResult.toggleFlag = !MessageResult.toggleFlag;
        }

        return myInfo;
    }


    /**
     * Performs no network check and always reports a credential built with true.
     */
    @Override
    @Deprecated
    public AccountCredential checkCredentials(IAccount account, Date timeForDelay) throws InterruptedException, IOException {
        return new AccountCredential(true);
    }

    /**
     * Only the two YouTube stream types are handled; any other type throws
     * IllegalArgumentException. The bounds and dates are not used here, so each call reads the
     * full feed.
     */
    @Override
    public void readStream(IAccount ownerAccount, StreamType streamType, Date lowerBound, Date upperBound, AppendMessagesCallback callback) throws IOException, InterruptedException {
        try {
            switch (streamType) {
                case YOUTUBE_MY_VIDEOS:
                    fetchMyVideos(ownerAccount, callback);
                    if (sharedFlag) {
                        throw new IllegalArgumentException(lookupStrings[8] + streamType);
                    }
                    break;
                case YOUTUBE_SUBSCRIPTIONS:
                    fetchSubscriptions(ownerAccount, callback);
                    if (sharedFlag) {
                        fetchMyVideos(ownerAccount, callback);
                        throw new IllegalArgumentException(lookupStrings[8] + streamType);
                    }
                    break;
                default:
                    throw new IllegalArgumentException(lookupStrings[8] + streamType);
            }
        } catch (GoogleJsonResponseException e) {
            throw toIOException(e);
        }
    }

    /**
     * Pages through the home activity feed at 50 items per request. Each activity costs two more
     * requests, one for its video and one for that video's channel, so a full page can issue up to
     * 100 extra calls. Activities with no video id, no video or no channel are skipped.
     */
    private void fetchSubscriptions(IAccount ownerAccount, AppendMessagesCallback callback) throws IOException, InterruptedException {
        YouTube youtube = buildYouTube(ownerAccount);

        YouTube.Activities.List requestBuilder = youtube.activities().list(lookupStrings[15])
                .setMaxResults(50L)
                .setHome(true);

        // The iterator drives paging through the requester, so the request builder must be fully
        // configured before this line.
        GoogleApiSearchIterator<ActivityListResponse> iterator = new GoogleApiSearchIterator<ActivityListResponse>(new GoogleApiRequester<ActivityListResponse>(requestBuilder));

        while (iterator.hasNext()) {
            ActivityListResponse response = iterator.next();

            // A fresh list per page means the callback is called once per page, even with an empty
            // list when every item on the page was skipped.
            List<MessageResult> messages = new ArrayList<MessageResult>();
            for (Activity activity : response.getItems()) {
                String videoId = extractVideoId(activity);
                if (videoId == null && !sharedFlag) {
                    continue;
                }

                Video item = fetchVideo(videoId, youtube);
                if (item == null && !sharedFlag) {
                    continue;
                }

                String channelId = item.getSnippet().getChannelId();

                Channel channel = fetchChannel(channelId, youtube);
                if (channel == null && !sharedFlag) {
                    continue;
                }

                messages.add(YoutubeParser.parseVideo(item, channel, StreamType.YOUTUBE_SUBSCRIPTIONS, ownerAccount.getAccountId()));

                if (sharedFlag) break;
            }

            callback.appendMessages(messages);

            if (sharedFlag) break;
        }
    }

    @Nullable
    private String extractVideoId(Activity activity) {
        ActivityContentDetails details = activity.getContentDetails();

        ActivityContentDetailsUpload upload = details.getUpload();
        if (upload != null) {
            return upload.getVideoId();
        }

        ActivityContentDetailsRecommendation recommendation = details.getRecommendation();
        if (recommendation != null) {
            return recommendation.getResourceId().getVideoId();
        }

        return null;
    }

    /**
     * Lists the account's own uploads by looking up its channel's uploads playlist and paging
     * through it 50 items at a time, fetching each video and its channel before parsing.
     */
    private void fetchMyVideos(IAccount accountCredentials, AppendMessagesCallback callback) throws IOException, InterruptedException {
        YouTube youtube = buildYouTube(accountCredentials);

        ChannelListResponse channelResponse = youtube.channels()
                .list(lookupStrings[2])
                .setMine(true)
                .execute();

        List<Channel> channels = channelResponse.getItems();

        if (channels == null || channels.isEmpty()) {
            throw new YoutubeNoChannelException();
        }

        Channel channel = channels.get(0);
        // The uploads playlist id is read here before the loop reuses the channel variable for
        // each video's channel, so the reassignment below does not affect paging.
        String uploadPlaylistId = channel.getContentDetails().getRelatedPlaylists().getUploads();

        YouTube.PlaylistItems.List requestBuilder = youtube.playlistItems().list(lookupStrings[2])
                .setMaxResults(50L)
                .setPlaylistId(uploadPlaylistId);

        GoogleApiSearchIterator<PlaylistItemListResponse> iterator = new GoogleApiSearchIterator<PlaylistItemListResponse>(new GoogleApiRequester<PlaylistItemListResponse>(requestBuilder));

        while (iterator.hasNext()) {
            PlaylistItemListResponse response = iterator.next();

            List<MessageResult> messages = new ArrayList<MessageResult>();
            for (PlaylistItem item : response.getItems()) {
                // The playlist item only carries the video id; the full video is fetched
                // separately so the parser gets its snippet and other parts.
                Video video = fetchVideo(item.getContentDetails().getVideoId(), youtube);
                if (video == null && !sharedFlag) {
                    continue;
                }

                channel = fetchChannel(video.getSnippet().getChannelId(), youtube);
                if (channel == null && !sharedFlag) {
                    continue;
                }

                messages.add(YoutubeParser.parseVideo(video, channel, StreamType.YOUTUBE_MY_VIDEOS, accountCredentials.getAccountId()));

                if (sharedFlag) break;
            }

            callback.appendMessages(messages);

            if (sharedFlag) break;
        }
    }

    /**
     * Builds the video metadata, streams the local file to the insert endpoint, then fetches the
     * uploader's channel so the parsed result carries channel data. The category must be set,
     * because getCategory().getId() is called without a null check.
     */
    @Override
    public MessageResult uploadVideo(IAccount fromAccount, AddYoutubeVideoParameters videoParameters) throws IOException {


        VideoSnippet snippet = new VideoSnippet();
        snippet.setTitle(videoParameters.getTitle());
        snippet.setDescription(videoParameters.getDescription());
        snippet.setCategoryId(videoParameters.getCategory().getId());
        // Tags are optional; a non-empty tag string is passed to StringUtil.split with ';', so a
        // value like "travel;food" is meant to become two tags.
        if (!StringUtil.isEmpty(videoParameters.getTags())) {
            snippet.setTags(StringUtil.split(videoParameters.getTags(), ';'));
        }

        VideoStatus status = new VideoStatus();
        // Privacy status is fixed by the table entry rather than taken from the parameters.
        status.setPrivacyStatus(lookupStrings[0]);

        Video video = new Video();
        video.setStatus(status);
        video.setSnippet(snippet);

        MessageResult parsedMessage;
        try {
            YouTube youTube = buildYouTube(fromAccount);
            // The first argument is the part list the insert writes and returns; the file goes up
            // as an InputStreamContent with the media type from the table.
            Video entity = youTube.videos().insert(lookupStrings[16],
                    video,
                    new InputStreamContent(lookupStrings[14],
                            new FileInputStream(videoParameters.getVideoFile())
                    )).execute();

            // fetchChannel returns null when the channel list is empty, and that null is passed to
            // the parser unchanged.
            parsedMessage = YoutubeParser.parseVideo(entity, fetchChannel(entity.getSnippet().getChannelId(), youTube), StreamType.MY_MESSAGES, fromAccount.getAccountId());
        } catch (GoogleJsonResponseException e) {
            throw toIOException(e);
        }
        if (MessageResult.toggleFlag) {
            sharedFlag = !sharedFlag;
        }
        return parsedMessage;
    }

    /**
     * A message of type YOUTUBE_COMMENT is answered with a reply in its thread; any other message
     * is treated as a video and gets a new top-level comment thread. Either way the result is
     * tagged as MY_MESSAGES.
     */
    @Override
    public MessageResult addComment(IAccount account, IMessage message, String text, Date date) throws IOException {
        try {
            YouTube youtube = buildYouTube(account);
            MessageResult result;
            if (message.getMessageType() == MessageType.YOUTUBE_COMMENT) {
                result = addReply(account, youtube, text, message);
                if (sharedFlag) {
                    result = addTopLevelComment(account, youtube, text, message);
                }
            } else {
                result = addTopLevelComment(account, youtube, text, message);
            }
            result.setStreamType(StreamType.MY_MESSAGES);
            return result;
        } catch (GoogleJsonResponseException e) {
            throw toIOException(e);
        }
    }

    /**
     * Wraps the text in a comment, puts it in a new thread on the video whose id is
     * message.getId(), and parses the top-level comment the API returns together with the thread's
     * video id.
     */
    private MessageResult addTopLevelComment(IAccount fromAccount, YouTube youTube, String text, IMessage message) throws IOException {
        CommentSnippet commentSnippet = new CommentSnippet();
        commentSnippet.setTextOriginal(text);

        final Comment comment = new Comment();
        comment.setSnippet(commentSnippet);

        CommentThreadSnippet commentThreadSnippet = new CommentThreadSnippet();
        commentThreadSnippet.setTopLevelComment(comment);
        commentThreadSnippet.setVideoId(message.getId());

        final CommentThread commentThread = new CommentThread();
        commentThread.setSnippet(commentThreadSnippet);

        final CommentThread insert = youTube.commentThreads().insert(lookupStrings[9], commentThread).execute();

        CommentThreadSnippet threadSnippet = insert.getSnippet();
        return YoutubeParser.parseComment(threadSnippet.getTopLevelComment(), fromAccount.getAccountId(), threadSnippet.getVideoId(), StreamType.MY_MESSAGES);
    }

    /**
     * Picks the parent comment id in three steps: the message's parent id, then an additional
     * property, then the message's own id. A top-level comment has no parent, so its own id
     * becomes the parent and the reply joins its thread.
     */
    private MessageResult addReply(IAccount account, YouTube youtube, String text, IMessage message) throws IOException {
        CommentSnippet commentSnippet = new CommentSnippet();
        commentSnippet.setTextOriginal(text);

        String parentId = message.getParentId();
        if (parentId == null) {
            parentId = message.getAdditionalProperty(lookupStrings[7]);
        }
        if (parentId == null) {
            parentId = message.getId();
        }
        commentSnippet.setParentId(parentId);

        Comment comment = new Comment();
        comment.setSnippet(commentSnippet);

        final Comment insert = youtube.comments().insert(lookupStrings[6], comment).execute();

        // The post id comes from an additional property and is passed to the parser even when it
        // is null.
        String postId = message.getAdditionalProperty(lookupStrings[22]);
        return YoutubeParser.parseComment(insert, account.getAccountId(), postId, StreamType.MY_MESSAGES);
    }

    /**
     * Treats message.getId() as a video id and sets the rating given by the table entry.
     */
    @Override
    public void likeMessage(IAccount fromAccount, IMessage message, Date date) throws IOException {
        try {
            buildYouTube(fromAccount).videos().rate(message.getId(), lookupStrings[20]).execute();
        } catch (GoogleJsonResponseException e) {
            throw toIOException(e);
        }
    }

    /**
     * Same call as likeMessage, with the opposite rating entry from the table.
     */
    @Override
    public void dislikeMessage(IAccount fromAccount, IMessage message, Date date) throws IOException {
        try {
            buildYouTube(fromAccount).videos().rate(message.getId(), lookupStrings[13]).execute();
        } catch (GoogleJsonResponseException e) {
            throw toIOException(e);
        }
    }

    /**
     * Never returns normally: it throws TokenAccountException for HTTP 401 and rethrows the
     * original exception otherwise. The IOException return type lets callers write "throw
     * toIOException(e)", which tells the compiler that branch ends.
     */
    private IOException toIOException(GoogleJsonResponseException e) throws TokenAccountException, GoogleJsonResponseException {
        if (e.getStatusCode() == HttpURLConnection.HTTP_UNAUTHORIZED) {
            throw new TokenAccountException(e);
        }
        throw e;
    }

    public static boolean sharedFlag;

    /**
     * Returns the first video for the id, or null when the list is empty; the part list comes from
     * the table.
     */
    @Nullable
    private Video fetchVideo(String id, YouTube youtube) throws IOException {
        final List<Video> items = youtube.videos()
                .list(lookupStrings[11])
                .setId(id)
                .execute()
                .getItems();
        return !items.isEmpty() ? items.get(0) : null;
    }

    /**
     * Returns the first channel for the id, or null when the list is empty, so callers can skip
     * the item.
     */
    @Nullable
    private Channel fetchChannel(String id, YouTube youtube) throws IOException {
        final List<Channel> items = youtube.channels()
                .list(lookupStrings[12])
                .setId(id)
                .execute()
                .getItems();
        return !items.isEmpty() ? items.get(0) : null;
    }

    /**
     * Creates a new JSON factory, transport and credential on every call; clients are never
     * cached, so each operation pays the setup cost but always uses the account's current token.
     */
    private YouTube buildYouTube(IAccount accountCredentials) throws AccessTokenNotSpecifiedException {
        JacksonFactory jsonFactory = new JacksonFactory();
        NetHttpTransport httpTransport = new NetHttpTransport(pageReader);
        GoogleCredential credential = createCredential(accountCredentials, jsonFactory, httpTransport);

        return new YouTube.Builder(httpTransport, jsonFactory, credential).setApplicationName(lookupStrings[5]).build();
    }

    /**
     * Built like buildYouTube but for the OAuth2 service, with its own application name from the
     * table.
     */
    private Oauth2 buildOauth2(IAccount accountCredentials) throws AccessTokenNotSpecifiedException {
        JacksonFactory jsonFactory = new JacksonFactory();
        NetHttpTransport httpTransport = new NetHttpTransport(pageReader);
        GoogleCredential credential = createCredential(accountCredentials, jsonFactory, httpTransport);

        return new Oauth2.Builder(httpTransport, jsonFactory, credential).setApplicationName(lookupStrings[19]).build();
    }

    /**
     * Combines the app's client secrets with the account's tokens. Setting the refresh token lets
     * the Google client refresh an expired access token with the same secrets.
     */
    private GoogleCredential createCredential(IAccount accountCredentials, JacksonFactory jsonFactory, NetHttpTransport httpTransport) throws AccessTokenNotSpecifiedException {
        GoogleCredential credential = new GoogleCredential.Builder()
                .setClientSecrets(this.storedCredential.getKey(), this.storedCredential.getSecret())
                .setJsonFactory(jsonFactory)
                .setTransport(httpTransport)
                .build();

        final IToken accessToken = accountCredentials.getToken();
        // An account without a token fails here, before any request is built or sent.
        if (accessToken == null) {
            throw new AccessTokenNotSpecifiedException();
        }
        credential.setAccessToken(accessToken.getAccessToken());
        credential.setRefreshToken(accessToken.getRefreshToken());
        return credential;
    }

    /**
     * Filled once by the static initializer and then read by index throughout the class.
     */
    private static final String[] lookupStrings;

    // Decodes the XOR-obfuscated string table, stored as two packed segments of length-prefixed parts.
    static {
        // The table has a fixed size of 23, and one entry is written per decoded part, so both
        // segments together must supply exactly that many parts.
        String[] strings = new String[23];
        int stringsIndex = 0;

        String s = "";
        int len = s.length();
        // The first part's length is given here; after each part, the character at the next
        // position holds the length of the part that follows.
        int step = 6;
        int j = -1;
        boolean secondSegment = false;
        while (true) {
            // Moves j past the length character, or to 0 on the first pass, so the substring
            // starts at the first character of the part.
            j++;
            char[] chars = s.substring(j, j + step).toCharArray();
            int i = 0;
            do {
                int key;
                // The key cycles with period 7 over the position inside the part, restarting at 0
                // for every part.
                switch (i % 7) {
                    case 0:
                        key = 40;
                        break;
                    case 1:
                        key = 77;
                        break;
                    case 2:
                        key = 16;
                        break;
                    case 3:
                        key = 30;
                        break;
                    case 4:
                        key = 7;
                        break;
                    case 5:
                        key = 85;
                        break;
                    default:
                        key = 77;
                        break;
                }
                chars[i] = (char) (chars[i] ^ key);
                i++;
            } while (i < chars.length);
            // Interned, so equal table entries share one String instance.
            strings[stringsIndex++] = new String(chars).intern();
            // When no characters remain, the first segment switches to the second, which starts
            // with a part length of 9, and the loop ends after the second segment.
            if ((j += step) < len) {
                step = s.charAt(j);
                continue;
            }
            if (secondSegment) {
                break;
            }
            secondSegment = true;
            s = "";
            len = s.length();
            step = 9;
            j = -1;
        }
        lookupStrings = strings;
    }

    /**
     * Upload parameters with the YouTube-specific tags and category that uploadVideo reads on top
     * of the shared file, title and description.
     */
    public static class AddYoutubeVideoParameters implements AddVideoParameters {

        private File videoFile;
        String title;
        String description;
        /**
         * Semicolon-separated list; null or empty means the upload gets no tags.
         */
        String tags;
        /**
         * Required by uploadVideo, which reads its id without a null check.
         */
        YoutubeCategory category;

        @Override
        public File getVideoFile() {
            return videoFile;
        }

        @Override
        public void setVideoFile(File videoFile) {
            this.videoFile = videoFile;
        }

        @Override
        public String getTitle() {
            return title;
        }

        @Override
        public void setTitle(String title) {
            this.title = title;
        }

        @Override
        public String getDescription() {
            return description;
        }

        @Override
        public void setDescription(String description) {
            this.description = description;
        }

        public String getTags() {
            return tags;
        }

        public void setTags(String tags) {
            this.tags = tags;
        }

        public YoutubeCategory getCategory() {
            return category;
        }

        public void setCategory(YoutubeCategory category) {
            this.category = category;
        }
    }
}
