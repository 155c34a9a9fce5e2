package com.calnobex.socialmedia.io.socialservices.vkontakte;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettingsBuilder;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.io.utils.IOLogger;
import com.calnobex.commons.util.BinaryFile;
import com.calnobex.commons.util.StringURLUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.IMessage;
import com.calnobex.socialmedia.io.data.IToken;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.AppendMessagesCallback;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.vkontakte.VKontakteApiMessageFinder;
import com.calnobex.socialmedia.io.messagefinder.vkontakte.VKontakteWallMessageParser;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.AccountData;
import com.calnobex.socialmedia.io.socialservices.LikeApi;
import com.calnobex.socialmedia.io.socialservices.PagesApi;
import com.calnobex.socialmedia.io.socialservices.exception.AccessTokenNotSpecifiedException;
import com.calnobex.socialmedia.io.socialservices.exception.AccountNotFoundException;
import com.calnobex.socialmedia.io.socialservices.exception.VKontakteApiException;
import com.calnobex.socialmedia.io.socialservices.impl.SocialNetworkApiImp;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteApiResultParser;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteAuthorParser;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteDirectMessagesParser;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteGroupParser;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteNewsFeedMessageParser;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontaktePagesParser;
import com.calnobex.socialmedia.io.socialservices.vkontakte.parser.VKontakteSourceGetter;
import com.calnobex.socialmedia.io.utils.BinaryFileImagePostParameters;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;
import com.calnobex.socialmedia.io.utils.MultipartPostDataFixed;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;

public class VKontakteApi extends SocialNetworkApiImp implements PagesApi, LikeApi
{

  private final VKontakteApiRequester requester;
  private final IOLogger logger;
  private final VKontakteAuthorParser authorParser;
  private final VKontakteGroupParser groupParser;

  private static final String[] STRINGS;

  // string table, decoded once when the class is loaded
  static
  {
    String[] strings = new String[89];
    int count = 0;
    String[] parts = {"", ""};
    char[] firstLengths = {'\u0006', '\u000b'};
    for (int part = 0; part < parts.length; part++) {
      String data = parts[part];
      int length = data.length();
      char chunkLength = firstLengths[part];
      int index = -1;
      while (true) {
        index++;
        strings[count++] = decode(data.substring(index, index + chunkLength));
        if ((index += chunkLength) >= length) {
          break;
        }
        chunkLength = data.charAt(index);
      }
    }
    STRINGS = strings;
  }

  private static String decode(String chunk)
  {
    char[] chars = chunk.toCharArray();
    for (int index = 0; index < chars.length; index++) {
      int mask;
      switch (index % 7) {
        case 0:
          mask = 19;
          break;
        case 1:
          mask = 20;
          break;
        case 2:
          mask = 52;
          break;
        case 3:
          mask = 82;
          break;
        case 4:
          mask = 69;
          break;
        case 5:
          mask = 16;
          break;
        default:
          mask = 7;
          break;
      }
      chars[index] = (char) (chars[index] ^ mask);
    }
    return new String(chars).intern();
  }

  public VKontakteApi(PageReader pageReader, CaptchaRequester captchaRequester, IOLogger logger)
  {
    super(ServiceType.VKONTAKTE, pageReader, new VKontakteMessageCreator());

    this.logger = logger;

    this.requester = new VKontakteApiRequester(pageReader, captchaRequester);
    this.authorParser = new VKontakteAuthorParser();
    this.groupParser = new VKontakteGroupParser();
  }

  public void likeMessage(IAccount account, IMessage message, java.util.Date date) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    switch (message.getMessageType()) {
      case VK_MESSAGE:
        likeWallMessage(token, message);
        break;
      case VK_COMMENT:
        likeComment(token, message);
        break;
      default:
        throw new IllegalArgumentException(STRINGS[63] + message.getMessageType());
    }
  }

  public void dislikeMessage(IAccount account, IMessage message, java.util.Date date) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    switch (message.getMessageType()) {
      case VK_MESSAGE:
        dislikeWallMessage(token, message);
        break;
      case VK_COMMENT:
        dislikeComment(token, message);
        break;
      default:
        throw new IllegalArgumentException(STRINGS[63] + message.getMessageType());
    }
  }

  public void readDirectMessages(IAccount account, Date date, AppendMessagesCallback callback) throws IOException, InterruptedException
  {
    if(account.isPageAccount())
    {
      return;
    }

    IToken token = requireToken(account);
    String accessToken = token.getAccessToken();

    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[12])
        .putParam(STRINGS[36], accessToken);


    readPagedResults(query, 200, new VKontakteDirectMessagesParser(requester, token, account.getAccountId(), callback));
  }

  public List<AccountData> getPages(IAccount account, Date date) throws IOException, InterruptedException
  {
    List<AccountData> accounts = new ArrayList<AccountData>();
    IToken token = requireToken(account);

    Map<String, Object> myInfo = getSourceInfo(token, account.getAccountId());
    accounts.add(new AccountData((String) myInfo.get(STRINGS[1]), (String) myInfo.get(STRINGS[44]), false));

    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[5])
        .putParam(STRINGS[36], requireToken(account).getAccessToken())
        .putParam(STRINGS[40], STRINGS[69])
        .putParam(STRINGS[13], "");

    accounts.addAll(readPagedResults(query, 1000, new VKontaktePagesParser()));

    return accounts;
  }

  public MessageResult sendMessage(IAccount account, String message, String subject, BinaryFile image, java.util.Date date) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    String accessToken = token.getAccessToken();
    String accountId = account.getAccountId();

    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[66])
        .putParam(STRINGS[36], accessToken)
        .putParam(STRINGS[6], accountId)
        .putParam(STRINGS[80], message)
        .putParam(STRINGS[35], account.isPageAccount() ? "" : "");

    attachMedia(account, message, image, token, query);

    try {
      JSONObject result = requester.sendRequest(query);

      // get real vk wall message by returned id from POST wall request
      String messageId = result.getJSONObject(STRINGS[2]).getString(STRINGS[48]);
      JSONObject realVkMessage = requester.sendRequest(
          new VKontakteApiQuery(STRINGS[47])
              .putParam(STRINGS[36], accessToken)
              .putParam(STRINGS[3], accountId + "" + messageId)
      ).getJSONArray(STRINGS[2]).getJSONObject(0);

      return new VKontakteWallMessageParser(requester, token).getMessage(realVkMessage);
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  public MessageResult sendDirectMessage(IAccount account, IMessage directMessage, String message, Date date) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    try {
      String messageId = requester.sendRequest(new VKontakteApiQuery(STRINGS[27])
          .putParam(STRINGS[36], token.getAccessToken())
          .putParam(STRINGS[15], directMessage.getAuthor().getAccountId())
          .putParam(STRINGS[32], message)
      ).getString(STRINGS[2]);

      return new VKontakteDirectMessagesParser(requester, token, account.getAccountId(), null).getMessage(
          requester.sendRequest(new VKontakteApiQuery(STRINGS[73])
              .putParam(STRINGS[36], token.getAccessToken())
              .putParam(STRINGS[88], messageId)
          ).getJSONObject(STRINGS[2]).getJSONArray(STRINGS[85]).getJSONObject(0));
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  public MessageResult addComment(IAccount account, IMessage message, String text, BinaryFile image, java.util.Date date) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[37])
        .putParam(STRINGS[36], token.getAccessToken())
        .putParam(STRINGS[6], message.getParentId() != null ? message.getParentId() : message.getAdditionalProperty(STRINGS[6]))
        .putParam(STRINGS[48], message.getId())
        .putParam(STRINGS[76], text)
        .putParam(STRINGS[77], account.isPageAccount() ? "" : "");

    attachMedia(account, text, image, token, query);

    try {
      requester.sendRequest(query);

      // read the created comment back from the comment list of the post
      JSONObject realComment = requester.sendRequest(
          new VKontakteApiQuery(STRINGS[67])
              .putParam(STRINGS[36], token.getAccessToken())
              .putParam(STRINGS[6], message.getParentId() != null ? message.getParentId() : message.getAdditionalProperty(STRINGS[6]))
              .putParam(STRINGS[48], message.getId())
              .putParam(STRINGS[70], "")
              .putParam(STRINGS[39], STRINGS[42])
      ).getJSONObject(STRINGS[2]).getJSONArray(STRINGS[25]).getJSONObject(0);

      return new VKontakteWallMessageParser(requester, token).getComment(realComment, message.getAuthor().getAccountId(), message.getId());

    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }


  public void readSocialMessages(IAccount account, StreamType messageType, Date from, Date to, AppendMessagesCallback callback) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    switch (messageType) {
      case VKONTAKTE_WALL:
        readWallMessages(account, callback);
        break;
      case VKONTAKTE_FEED:
        readFeedMessages(account, callback);
        break;
      default:
        throw new IllegalArgumentException(STRINGS[75] + messageType);
    }
  }

  public void removeMessage(IAccount account, IMessage message, java.util.Date date) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    switch (message.getMessageType()) {
      case VK_MESSAGE:
        deleteWallMessage(token, message);
        break;
      case VK_COMMENT:
        deleteComment(token, message);
        break;
      case DIRECT_MESSAGE:
        deleteDirectMessage(token, message);
        break;
      default:
        throw new IllegalArgumentException(STRINGS[43] + message.getMessageType());
    }
  }

  @Override
  public Map<String, Object> getMyInfo(IAccount account, java.util.Date date) throws IOException, InterruptedException
  {
    return getSourceInfo(requireToken(account), account.getAccountId());
  }

  @Deprecated
  public AccountCredential checkCredentials(IAccount account, java.util.Date date) throws InterruptedException, IOException
  {
    return new AccountCredential(true);
  }

  public MessageResult share(IAccount account, IMessage message, String comment) throws IOException, InterruptedException
  {
    IToken token = requireToken(account);

    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[87])
        .putParam(STRINGS[36], token.getAccessToken())
        .putParam(STRINGS[60], STRINGS[11] + (message.getParentId() != null ? message.getParentId() : message.getAdditionalProperty(STRINGS[6])) + "" + message.getId());

    if (account.isPageAccount()) {
      query.putParam(STRINGS[41], account.getAccountId().substring(1));
    }

    if (comment != null) {
      query.putParam(STRINGS[80], comment);
    }

    try {
      JSONObject response = requester.sendRequest(query);
      String messageId = response.getJSONObject(STRINGS[2]).getString(STRINGS[48]);
      VKontakteApiQuery getQuery = new VKontakteApiQuery(STRINGS[45])
          .putParam(STRINGS[36], token.getAccessToken())
          .putParam(STRINGS[9], account.getAccountId() + "" + messageId);
      JSONObject realMessage = requester.sendRequest(getQuery).getJSONArray(STRINGS[2]).getJSONObject(0);
      MessageResult shared = new VKontakteWallMessageParser(requester, token).getMessage(realMessage);
      shared.setMessageType(MessageType.VK_SHARE);
      return shared;
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  private void attachMedia(IAccount account, String message, BinaryFile image, IToken token, VKontakteApiQuery query) throws IOException, InterruptedException
  {
    List<String> attachments = new ArrayList<String>();

    String url = StringURLUtil.getUrlFromText(message);
    if (url != null) {
      attachments.add(STRINGS[33] + url);
    }

    if (image != null) {
      attachments.add(uploadBinaryFile(account.getAccountId(), account.isPageAccount(), token.getAccessToken(), image));
    }

    if (!attachments.isEmpty()) {
      query.putParam(STRINGS[84], StringUtil.merge(attachments, ','));
    }
  }

  private String uploadBinaryFile(String userId, boolean isGroupPage, String token, BinaryFile binaryFile) throws IOException, InterruptedException
  {
    try {
      String uploadServerURL = requestUploadServer(userId, isGroupPage, token);

      MultipartPostDataFixed postData = new MultipartPostDataFixed(new BinaryFileImagePostParameters(STRINGS[54], binaryFile));
      UnicodeURL url = new UnicodeURL(uploadServerURL);
      ReadURLSettingsBuilder readURLSettingsBuilder = new ReadURLSettingsBuilder().setPostData(postData);

      PageReaderContent pageContent = pageReader.getContent(url, readURLSettingsBuilder.build());

      JSONObject data = new JSONObject(pageContent.createPage());

      VKontakteApiQuery uploadQuery = new VKontakteApiQuery(STRINGS[31])
          .putParam(STRINGS[36], token)
          .putParam(STRINGS[0], data.getString(STRINGS[82]))
          .putParam(STRINGS[30], data.getString(STRINGS[30]))
          .putParam(STRINGS[46], data.getString(STRINGS[62]));

      JSONObject result = requester.sendRequest(isGroupPage ? uploadQuery.putParam(STRINGS[55], userId) : uploadQuery.putParam(STRINGS[34], userId));
      JSONObject photoObject = result.getJSONArray(STRINGS[2]).getJSONObject(0);
      return STRINGS[30] + photoObject.getString(STRINGS[6]) + "" + photoObject.getString(STRINGS[68]);
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  private String requestUploadServer(String userId, boolean isGroupPage, String token) throws IOException, JSONException, InterruptedException
  {
    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[83]).putParam(STRINGS[36], token);
    JSONObject result = requester.sendRequest(isGroupPage ? query.putParam(STRINGS[53], userId) : query.putParam(STRINGS[61], userId));
    return result.getJSONObject(STRINGS[65]).getString(STRINGS[8]);
  }

  /**
   * Collects all results of a paged query into a list.
   */
  private <T> List<T> readPagedResults(VKontakteApiQuery query, int countForPage, VKontakteApiResultParser<T> parser) throws IOException, InterruptedException
  {
    List<T> messages = new ArrayList<T>();

    VKontakteOffsetResultIterator<T> iterator = new VKontakteOffsetResultIterator<T>(this.requester, query, parser, countForPage);

    extractMessages(iterator, messages::addAll, new VKontakteApiMessageFinder.ReadingPage());

    return messages;
  }

  private void readWallMessages(IAccount account, AppendMessagesCallback callback) throws IOException, InterruptedException
  {
    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[21])
        .putParam(STRINGS[36], requireToken(account).getAccessToken())
        .putParam(STRINGS[6], account.getAccountId());

    VKontakteOffsetResultIterator<MessageResult> iterator = new VKontakteOffsetResultIterator<MessageResult>(this.requester, query, new VKontakteWallMessageParser(this.requester, requireToken(account)), 100);

    appendMessages(iterator, callback);
  }

  private void appendMessages(VKontakteApiResultIterator<MessageResult> iterator, AppendMessagesCallback callback) throws IOException, InterruptedException
  {
    // Save message as we go
    extractMessages(iterator, new VKontakteApiMessageFinder.AppenderMessageCallBackConsumer(callback), new VKontakteApiMessageFinder.ReadingKnownPage());
  }

  /**
   * Extracts messages from iterator to callback.
   * <p>A runtime failure caused by an interruption is rethrown as {@link InterruptedException}, other runtime failures are rethrown.
   *
   * @param iterator      result iterator which will be used to parse messages
   * @param callback      will accept parsed messages
   * @param messageProvider provides the pages to read
   * @param <MessageType> type of extracted message result
   */
  private <MessageType> void extractMessages(VKontakteApiResultIterator<MessageType> iterator, Consumer<List<MessageType>> callback, VKontakteApiMessageFinder.MessageProvider messageProvider) throws IOException, InterruptedException
  {
    try {
      new VKontakteApiMessageFinder.LoggerVkMessageExtractor<MessageType>(logger, messageProvider).extract(iterator, callback);
    } catch (RuntimeException ex) {
      Throwable cause = ex.getCause();

      if (cause instanceof InterruptedException) {
        throw (InterruptedException) cause;
      }
      throw ex;
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  private void readFeedMessages(IAccount account, AppendMessagesCallback callback) throws IOException, InterruptedException
  {
    if (account.isPageAccount()) return;

    VKontakteApiQuery query = new VKontakteApiQuery(STRINGS[19])
        .putParam(STRINGS[36], requireToken(account).getAccessToken())
        .putParam(STRINGS[22], STRINGS[26]);

    VKontakteCursorResultIterator<MessageResult> iterator = new VKontakteCursorResultIterator<MessageResult>(this.requester, query, new VKontakteNewsFeedMessageParser(account.getAccountId()), 100);

    appendMessages(iterator, callback);
  }

  private Map<String, Object> getSourceInfo(@Nullable IToken token, String sourceId) throws IOException, InterruptedException
  {
    try {
      VKontakteApiQuery getSourcesQuery;

      VKontakteApiResultParser<? extends VKontakteSource> parser;

      if (VKontakteSourceGetter.isGroup(sourceId)) {
        getSourcesQuery = new VKontakteApiQuery(STRINGS[59])
            .putParam(STRINGS[38], sourceId.substring(1))
            .putParam(STRINGS[16], STRINGS[18]);
        parser = groupParser;
      } else {
        getSourcesQuery = new VKontakteApiQuery(STRINGS[50])
            .putParam(STRINGS[72], sourceId)
            .putParam(STRINGS[56], STRINGS[28]);
        parser = authorParser;
      }

      if (token != null) {
        getSourcesQuery.putParam(STRINGS[36], token.getAccessToken());
      }

      JSONObject result = requester.sendRequest(getSourcesQuery);
      List<? extends VKontakteSource> sources = parser.parse(result);

      if (sources.isEmpty()) {
        throw new AccountNotFoundException(sourceId);
      }

      Map<String, Object> info = new HashMap<String, Object>();
      VKontakteSource source = sources.get(0);
      info.put(STRINGS[29], source.getId());
      info.put(STRINGS[51], source.getName());
      info.put(STRINGS[10], source.getName());
      info.put(STRINGS[14], source.getAvatarUrl());
      info.putAll(source.getParameters());

      return info;

    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  private void deleteWallMessage(IToken token, IMessage message) throws IOException, InterruptedException
  {
    try {
      requester.sendRequest(new VKontakteApiQuery(STRINGS[81])
          .putParam(STRINGS[36], token.getAccessToken())
          .putParam(STRINGS[6], message.getParentId() != null ? message.getParentId() : message.getAdditionalProperty(STRINGS[6]))
          .putParam(STRINGS[52], message.getId())
      );
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }

  }

  private void deleteComment(IToken token, IMessage message) throws IOException, InterruptedException
  {
    try {
      requester.sendRequest(new VKontakteApiQuery(STRINGS[78])
          .putParam(STRINGS[36], token.getAccessToken())
          .putParam(STRINGS[6], message.getParentId() != null ? message.getParentId() : message.getAdditionalProperty(STRINGS[6]))
          .putParam(STRINGS[24], message.getId())
      );
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    } catch (VKontakteApiException ex) {
      // API error 15 is ignored, any other error is passed on
      if (ex.getErrorCode() != 15) {
        throw ex;
      }
    }
  }

  private void deleteDirectMessage(IToken token, IMessage message) throws IOException, InterruptedException
  {
    try {
      requester.sendRequest(new VKontakteApiQuery(STRINGS[86])
          .putParam(STRINGS[36], token.getAccessToken())
          .putParam(STRINGS[71], message.getId())
      );
    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  private void likeWallMessage(IToken token, IMessage message) throws IOException, InterruptedException
  {
    sendLikeRequest(token, message, STRINGS[17]);
  }

  private void likeComment(IToken token, IMessage message) throws IOException, InterruptedException
  {
    sendLikeRequest(token, message, STRINGS[64]);
  }

  private void sendLikeRequest(IToken token, IMessage message, String type) throws IOException, InterruptedException
  {
    try {
      requester.sendRequest(new VKontakteApiQuery(STRINGS[79])
          .putParam(STRINGS[58], token.getAccessToken())
          .putParam(STRINGS[23], type)
          .putParam(STRINGS[20], message.getParentId() != null ? message.getParentId() : message.getAdditionalProperty(STRINGS[6]))
          .putParam(STRINGS[7], message.getId())
      );

    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  private void dislikeWallMessage(IToken token, IMessage message) throws IOException, InterruptedException
  {
    sendDislikeRequest(token, message, STRINGS[26]);
  }

  private void dislikeComment(IToken token, IMessage message) throws IOException, InterruptedException
  {
    sendDislikeRequest(token, message, STRINGS[4]);
  }

  private void sendDislikeRequest(IToken token, IMessage message, String type) throws IOException, InterruptedException
  {
    try {
      requester.sendRequest(new VKontakteApiQuery(STRINGS[57])
          .putParam(STRINGS[36], token.getAccessToken())
          .putParam(STRINGS[74], type)
          .putParam(STRINGS[6], message.getParentId() != null ? message.getParentId() : message.getAdditionalProperty(STRINGS[6]))
          .putParam(STRINGS[49], message.getId())
      );

    } catch (JSONException ex) {
      throw new ParserBrokenException(ex);
    }
  }

  @NotNull
  private IToken requireToken(IAccount account) throws AccessTokenNotSpecifiedException
  {
    IToken token = account.getToken();

    if (token == null) {
      throw new AccessTokenNotSpecifiedException();
    } else {
      return token;
    }
  }

  public static final int DIRECT_MESSAGE_SYMBOLS_LIMIT = 4096;
  public static final int MESSAGE_SYMBOLS_LIMIT = 16384;

}
