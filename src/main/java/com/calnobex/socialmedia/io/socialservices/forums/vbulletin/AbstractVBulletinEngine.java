package com.calnobex.socialmedia.io.socialservices.forums.vbulletin;

import com.calnobex.commons.io.ServiceBlockedException;
import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettings;
import com.calnobex.commons.io.pagereader.api.ReadURLSettingsBuilder;
import com.calnobex.commons.io.pagereader.api.post.MethodParameters;
import com.calnobex.commons.io.pagereader.api.post.PostParameters;
import com.calnobex.commons.io.pagereader.api.post.StringPostParameters;
import com.calnobex.commons.io.searchengine.CaptchaSkippedException;
import com.calnobex.commons.io.utils.AttributeContainsFilter;
import com.calnobex.commons.io.utils.HtmlParserTagUtils;
import com.calnobex.commons.util.BinaryFile;
import com.calnobex.commons.util.DateUtil;
import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.csv.CsvReader;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.PageContentParser;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.ApiParser;
import com.calnobex.socialmedia.io.socialservices.EmailAccountConfrirmator;
import com.calnobex.socialmedia.io.socialservices.exception.CannotAddCommentToForumException;
import com.calnobex.socialmedia.io.socialservices.exception.InvalidCredentialsException;
import com.calnobex.socialmedia.io.socialservices.forums.BBCodeConverter;
import com.calnobex.socialmedia.io.socialservices.forums.Forum;
import com.calnobex.socialmedia.io.socialservices.forums.ForumEngineApi;
import com.calnobex.socialmedia.io.socialservices.forums.Topic;
import com.calnobex.socialmedia.io.socialservices.forums.phpbb.MessageConvertUtils;
import com.calnobex.socialmedia.io.socialservices.forums.phpbb.PhpbbParser;
import com.calnobex.socialmedia.io.socialservices.forums.vbulletin.parsing.VBulletinCSVDateConverter;
import com.calnobex.socialmedia.io.socialservices.impl.SocialNetworkApiImp;
import com.calnobex.socialmedia.io.utils.BinaryFileImagePostParameters;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;
import com.calnobex.socialmedia.io.utils.EncodedMethodParameters;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.StringReader;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.MessagingException;

import org.htmlparser.Node;
import org.htmlparser.NodeFilter;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassesFilter;
import org.htmlparser.nodes.TagNode;
import org.htmlparser.tags.FormTag;
import org.htmlparser.tags.InputTag;
import org.htmlparser.tags.SelectTag;
import org.htmlparser.util.NodeList;
import org.htmlparser.util.ParserException;
import org.jetbrains.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class AbstractVBulletinEngine implements ForumEngineApi
{
	// string table is stored encoded and decoded once on class load
	private static final String[] STRINGS = decodeStrings();
	private static final String ACTION_FILTER_ATTRIBUTE = decode("", 1);
	private static final String[] INPUT_FILTER_STRINGS = decodeChunks("", '\u0004', 2).toArray(new String[2]);

	private static final Pattern redirectPattern = Pattern.compile(STRINGS[82]);
	private static final Pattern loginSuccessPattern = Pattern.compile(STRINGS[56], Pattern.CASE_INSENSITIVE);
	private static final Pattern captchaPattern = Pattern.compile(STRINGS[35]);
	private static final Pattern threadLinkPattern = Pattern.compile(STRINGS[0]);
	private static final Pattern pageLinkPattern = Pattern.compile(STRINGS[25]);
	private static final Pattern forumLinkPattern = Pattern.compile(STRINGS[7]);
	private static final Pattern profilePattern = Pattern.compile(STRINGS[54]);
	private static final Pattern tokenPattern = Pattern.compile(STRINGS[52]);

	private static final Collection<String> ignoredInputNames = Arrays.asList(STRINGS[78], STRINGS[48], STRINGS[79], STRINGS[8],
			STRINGS[63], STRINGS[16], STRINGS[73], STRINGS[47]);

	private static final Collection<String> ignoredSelectNames = Arrays.asList(STRINGS[49], STRINGS[34]);
	private static final Pattern threadIdPattern = Pattern.compile(STRINGS[42]);
	private static final Pattern pageUrlPattern = Pattern.compile(STRINGS[75]);

	protected final PageReader pageReader;
	private final PageContentParser pageContentParser;
	private final ApiParser<? extends ForumEngineApi> apiParser;
	private final EmailAccountConfrirmator emailConfirmator;

	private static final Pattern urlPattern = Pattern.compile(RegPatternUtil.URL_REGEX_SOFT);
	private static final Pattern strippedCharsPattern = Pattern.compile(STRINGS[55]);

	private static final Logger logger = LoggerFactory.getLogger(AbstractVBulletinEngine.class);

	public static boolean stopFlag;

	protected abstract Map.Entry<String, String> findFormField(String html, String fieldName);

	protected abstract String findUserProfileUrl(IAccount account, Date networkIterationDate) throws IOException, InterruptedException;

	protected abstract Pattern getPageCountPattern();

	protected AbstractVBulletinEngine(PageReader pageReader, ApiParser<? extends ForumEngineApi> apiParser, PageContentParser pageContentParser)
	{
		this.apiParser = apiParser;
		this.pageReader = pageReader;
		this.pageContentParser = pageContentParser;
		this.emailConfirmator = new VBulletinEmailConfirmator();
	}

	private static String[] decodeStrings()
	{
		final String[] strings = new String[116];
		int index = 0;
		for (String value : decodeChunks("", '\u0013', 0))
		{
			strings[index++] = value;
		}
		for (String value : decodeChunks("", '\u0014', 0))
		{
			strings[index++] = value;
		}
		return strings;
	}

	// each chunk is preceded by a char holding its length, the first length is given
	private static List<String> decodeChunks(String encoded, char firstLength, int keySet)
	{
		final List<String> strings = new ArrayList<>();
		int position = -1;
		char length = firstLength;
		while (true)
		{
			position++;
			strings.add(decode(encoded.substring(position, position + length), keySet));
			position += length;
			if (position >= encoded.length())
			{
				return strings;
			}
			length = encoded.charAt(position);
		}
	}

	private static String decode(String encoded, int keySet)
	{
		final char[] chars = encoded.toCharArray();
		for (int index = 0; index < chars.length; index++)
		{
			chars[index] = (char) (chars[index] ^ keyAt(keySet, index % 7));
		}
		return new String(chars).intern();
	}

	private static int keyAt(int keySet, int position)
	{
		switch (keySet)
		{
			case 0:
				switch (position)
				{
					case 0:
						return 62;
					case 1:
						return 60;
					case 2:
						return 120;
					case 3:
						return 77;
					case 4:
						return 39;
					case 5:
						return 75;
					default:
						return 127;
				}
			case 1:
				switch (position)
				{
					case 0:
						return 45;
					case 1:
						return 7;
					case 2:
						return 27;
					case 3:
						return 84;
					case 4:
						return 95;
					case 5:
						return 9;
					default:
						return 33;
				}
			default:
				switch (position)
				{
					case 0:
						return 21;
					case 1:
						return 32;
					case 2:
						return 97;
					case 3:
						return 127;
					case 4:
						return 91;
					case 5:
						return 52;
					default:
						return 51;
				}
		}
	}

	@Override
	public List<Forum> getCategories(final UnicodeURL url) throws IOException, InterruptedException
	{
		return Collections.emptyList();
	}

	@Override
	public List<Topic> getTopics(final UnicodeURL url) throws IOException, InterruptedException
	{
		return Collections.emptyList();
	}

	@Override
	public boolean isSupportedByThisEngine(final UnicodeURL url) throws IOException, InterruptedException
	{
		return apiParser.isSupportedByThisEngine(pageReader, url);
	}

	@Override
	public List<MessageResult> readMessagesOfTopic(final UnicodeURL url, final Date networkIterationDate) throws IOException, InterruptedException
	{
		final boolean stop = stopFlag;
		String strUrl = url.toUnicodeString();
		UnicodeURL topicUrl;
		if (strUrl.contains(STRINGS[41])) {
			topicUrl = new UnicodeURL(strUrl.replace(STRINGS[98], STRINGS[58]));
		} else {
			topicUrl = url;
		}
		final VBulletinTopicUrlType topicUrlType = VBulletinTopicUrlType.getType(topicUrl);
		if (topicUrlType == null)
		{
			return Collections.emptyList();
		}

		final String html = fetchPage(topicUrl, networkIterationDate).createPage();
		String firstPageUrlStr = topicUrlType.getFirstPageUrl(topicUrl, html);
		if (firstPageUrlStr == null)
		{
			throw new RuntimeException(STRINGS[90] + topicUrl.toUnicodeString());
		}
		final UnicodeURL firstPageUrl = new UnicodeURL(firstPageUrlStr);

		final List<MessageResult> results = pageContentParser.parsePage(html);
		if (results.isEmpty())
		{
			return results;
		}

		MessageResult firstMessage = null;
		if (topicUrlType.isFirstPage())
		{
			firstMessage = results.get(0);
		}
		else
		{
			final PageReaderContent firstPageContent = pageReader.getContent(new UnicodeURL(firstPageUrlStr));
			final String firstPageHtml = firstPageContent.createPage();
			final List<MessageResult> firstPageMessages = pageContentParser.parsePage(firstPageHtml);
			if (!firstPageMessages.isEmpty())
			{
				if (results.get(0).getUrl().equals(firstPageMessages.get(0).getUrl()))
				{
					firstMessage = results.get(0);
				}
				else
				{
					firstMessage = firstPageMessages.get(0);
					results.addAll(firstPageMessages);
				}
			}
		}

		if (firstMessage != null)
		{
			firstMessage.setFirstMessageOfContainer(true);

			int pageCount = parsePageCount(html, results.size());
			firstMessage.putAdditionalParameter(MessageType.FORUM_POST.getKey(), String.valueOf(pageCount - 1));
		}

		for (MessageResult message : results)
		{
			message.setContainerUrl(firstPageUrlStr);

			message.setServiceType(ServiceType.FORUM);
			message.setMessageType(MessageType.FORUM_POST);
			message.setAccountId(message.getAuthor());
			message.setUrl(toAbsoluteUrl(firstPageUrl, message.getUrl()));
			message.setAvatarUrl(toAbsoluteUrl(firstPageUrl, message.getAvatarUrl()));
			if (stop)
			{
				break;
			}
		}

		return results;
	}

	private int parsePageCount(String html, int defaultValue)
	{
		Matcher m = getPageCountPattern().matcher(html);
		if (m.find())
		{
			defaultValue = Integer.parseInt(StringUtil.removeNotDigit(m.group(1)));
		}
		return defaultValue;
	}

	@Override
	public UnicodeURL getRegistrationPageUrl(final UnicodeURL url) throws MalformedURLException
	{
		String registrationUrl = toAbsoluteUrl(url, STRINGS[17]);
		return new UnicodeURL(registrationUrl);
	}

	@Override
	public boolean registrationFormHasUnknownFields(final UnicodeURL registrationUrl) throws IOException, InterruptedException
	{
		return needsCaptcha(pageReader.getContent(registrationUrl).createPage());
	}

	@Override
	public MessageResult addComment(final UnicodeURL url, final IAccount account, final String text,
			final Date networkIterationDate) throws IOException, InterruptedException
	{
		final boolean stop = stopFlag;
		if (!login(account, networkIterationDate))
		{
			throw new InvalidCredentialsException();
		}

		UnicodeURL threadPageUrl = resolveThreadUrl(url, networkIterationDate);
		PageReaderContent threadPageContent = pageReader.getContent(threadPageUrl);
		String threadPageHtml = threadPageContent.createPage();
		String encoding = threadPageContent.getCharset();

		final FormTag form = findForm(threadPageHtml, STRINGS[51]);
		if (form == null)
		{
			throw new CannotAddCommentToForumException();
		}

		String actionUrlStr = form.getAttribute(STRINGS[6]);
		actionUrlStr = actionUrlStr.replaceAll(STRINGS[89], "");
		UnicodeURL actionUrl = new UnicodeURL(toAbsoluteUrl(url, actionUrlStr));

		final String formContent = form.toHtml();
		Map<String, String> parameters = parseHiddenInputs(formContent);
		parameters.putAll(extractNamedInputs(formContent, STRINGS[99], STRINGS[104]));
		EncodedMethodParameters postParameters = encodeParameters(parameters, encoding);
		postParameters.addNotAsciiParam(STRINGS[61], text);

		final ReadURLSettings settings = ReadURLSettingsBuilder.createNoFollowRedirect(postParameters);
		final PageReaderContent readerContent = pageReader.getContent(actionUrl, settings);

		if (readerContent.needRedirect())
		{
			final UnicodeURL redirectUrl = readerContent.getRedirectUrl();
			if (redirectUrl != null)
			{
				final String redirectUrlStr = redirectUrl.toUnicodeString();
				final Matcher m = threadIdPattern.matcher(redirectUrlStr);
				if (m.find())
				{
					final String tId = m.group(1);
					final List<MessageResult> messages = readMessagesOfTopic(redirectUrl, networkIterationDate);
					for (final MessageResult mr : messages)
					{
						final String mrUrl = mr.getUrl();
						if (mrUrl.contains(STRINGS[27] + tId) || mrUrl.contains(STRINGS[62] + tId))
						{
							mr.setServiceType(ServiceType.FORUM);
							mr.setStreamType(StreamType.MY_MESSAGES);
							mr.setContainerUrl(url.toUnicodeString());
							mr.setAccountId(account.getAccountId());
							mr.setUrl(toAbsoluteUrl(url, mr.getUrl()));
							mr.setAvatarUrl(toAbsoluteUrl(url, mr.getAvatarUrl()));
							return mr;
						}
						if (stop)
						{
							MessageResult.debugFlag = !MessageResult.debugFlag;
							break;
						}
					}
				}
			}
			if (!stop)
			{
				throw new RuntimeException(STRINGS[83]);
			}
		}

		if (HtmlUtils.getMetaRedirectUrl(readerContent.createPage()) != null)
		{
			final MessageResult mr = MessageResult.fakeMessageResult(account, text, null,
					url.toUnicodeString() + "" + STRINGS[59] + "" + account.getAccountId() + "" + text.hashCode(),
					MessageType.FORUM_POST, url.toUnicodeString(), ServiceType.FORUM, StreamType.MY_MESSAGES, new Date());
			mr.setPremoderated(true);
			return mr;
		}

		throw new RuntimeException(STRINGS[83]);
	}

	@Override
	public Map<String, Object> getMyInfo(final IAccount account, final Date networkIterationDate) throws IOException, InterruptedException
	{
		if (!login(account, networkIterationDate))
		{
			throw new InvalidCredentialsException();
		}

		Map<String, Object> result = new HashMap<>();
		result.put(STRINGS[91], account.getLogin());
		result.put(STRINGS[38], account.getLogin());

		String signature = fetchProfileField(account, networkIterationDate);
		result.put(STRINGS[100], signature);
		String location = findUserProfileUrl(account, networkIterationDate);
		if (location != null)
		{
			result.put(STRINGS[21], location);
		}

		final PageReaderContent readerContent = fetchProfilePage(account, networkIterationDate);
		final String html = readerContent.createPage();

		copyNonEmptyValue(result, extractNamedInputs(html, STRINGS[76]), STRINGS[76], STRINGS[88]);

		final Date dateOfBirth = parseBirthday(html);
		if (dateOfBirth != null)
		{
			result.put(STRINGS[26], dateOfBirth);
		}

		Map.Entry<String, String> homepageEntry = findFormField(html, STRINGS[84]);
		if (homepageEntry != null)
		{
			result.put(STRINGS[84], homepageEntry.getValue());
		}

		Map.Entry<String, String> occupationEntry = findFormField(html, STRINGS[77]);
		if (occupationEntry != null)
		{
			result.put(STRINGS[18], occupationEntry.getValue());
		}

		Pattern userUrlRegexp = Pattern.compile(STRINGS[57] + Pattern.quote(account.getLogin()) + STRINGS[28]);
		Matcher matcher = userUrlRegexp.matcher(html);
		if (matcher.find())
		{
			String userUrl = matcher.group(1);
			String absoluteUrl = toAbsoluteUrl(account.getServiceUrl(), userUrl);
			result.put(STRINGS[31], absoluteUrl);
		}

		return result;
	}

	@Override
	public List<MessageResult> readDirectMessages(final IAccount account, final Date networkIterationDate) throws IOException, InterruptedException
	{
		final boolean stop = stopFlag;
		final UnicodeURL serviceUrl = account.getServiceUrl();

		if (!login(account, networkIterationDate))
		{
			throw new InvalidCredentialsException();
		}

		final List<MessageResult> messages = fetchDirectMessages(serviceUrl, networkIterationDate);
		final String myAccountId = account.getLogin();
		for (final MessageResult message : messages)
		{
			final String companionAccountId = message.getAuthor().equals(myAccountId) ? message.getRecipientAccountId() : message.getAuthor();
			message.setContainerUrl(MessageConvertUtils.createFakeContainerUrlForDM(serviceUrl, companionAccountId));
			MessageConvertUtils.setContainerText(message);
			if (stop)
			{
				break;
			}
		}
		setDirectMessageUrls(messages, serviceUrl);
		for (final MessageResult message : messages)
		{
			message.setStreamType(StreamType.DIRECT_MESSAGES);
			message.setMessageType(MessageType.DIRECT_MESSAGE);
			message.setServiceType(ServiceType.FORUM);
			if (stop)
			{
				break;
			}
		}
		return messages;
	}

    /* helpers */

	protected static String toAbsoluteUrl(final UnicodeURL baseUrl, final String url)
	{
		final boolean stop = stopFlag;
        if (StringUtil.isEmpty(url))
        {
            return url;
        }

		final String urlWoBadChars = strippedCharsPattern.matcher(url).replaceAll("");

		final Matcher urlRegExp = urlPattern.matcher(urlWoBadChars);
		if (urlRegExp.find())
		{
			return urlWoBadChars;
		}

		final String forumIndex = getForumIndex(baseUrl);
		String urlWoFirstSlash;
		if (stop)
		{
			urlWoFirstSlash = urlWoBadChars;
		}
		else if (urlWoBadChars.startsWith(STRINGS[81]))
		{
			urlWoFirstSlash = urlWoBadChars.substring(2);
		}
		else if (urlWoBadChars.startsWith(""))
		{
			urlWoFirstSlash = urlWoBadChars.substring(1);
		}
		else
		{
			urlWoFirstSlash = urlWoBadChars;
		}

		return forumIndex + urlWoFirstSlash;
	}

	protected FormTag findForm(String html, String idValue)
	{
		final Parser htmlParser = new Parser();
        try
        {
            htmlParser.setInputHTML(html);
            final NodeFilter predicate = new AndFilter(new NodeFilter[]{new NodeClassesFilter(new Class[]{FormTag.class}),
                    new AttributeContainsFilter(STRINGS[6], idValue)});
            final NodeList nodes = htmlParser.extractAllNodesThatMatch(predicate);
            if (nodes.size() == 0)
            {
                return null;
            }
            return (FormTag) nodes.elementAt(0);
        } catch (ParserException e)
        {
            logger.error("", e);
        }
        return null;
	}

	@Override
	public AccountCredential checkCredentials(final IAccount account, final Date networkIterationDate) throws InterruptedException, IOException
	{
		final boolean success = login(account, networkIterationDate);
		return new AccountCredential(success);
	}

	@Override
	public List<MessageResult> sendDirectMessage(final IAccount account, final String companionAccountId, final String text, final Date networkIterationDate) throws IOException, InterruptedException
	{
		final boolean stop = stopFlag;
		if (!login(account, networkIterationDate))
		{
			throw new InvalidCredentialsException();
		}

		UnicodeURL serviceUrl = account.getServiceUrl();

		String sendNewMessageAbsoluteUrl = toAbsoluteUrl(serviceUrl, STRINGS[114]);
		PageReaderContent sampleGetPageContent = fetchPage(new UnicodeURL(sendNewMessageAbsoluteUrl), networkIterationDate);
		String html = sampleGetPageContent.createPage();
		String encoding = sampleGetPageContent.getCharset();
		HtmlUtils.Tag form = findTagByAction(html, STRINGS[115]);

		if (form == null)
		{
			throw new RuntimeException(STRINGS[109]);
		}

		String actionUrlStr = form.getAttribute(STRINGS[6]);
		UnicodeURL actionUrl = new UnicodeURL(toAbsoluteUrl(serviceUrl, actionUrlStr).replaceAll(STRINGS[12], ""));

		String formContent = form.getInnerText(html);

		Map<String, String> parameters = parseHiddenInputs(formContent);
		parameters.putAll(extractNamedInputs(formContent, STRINGS[5]));
		parameters.put(STRINGS[20], "");
		parameters.put(STRINGS[33], "");
		parameters.put(STRINGS[13], companionAccountId + STRINGS[64]);
		EncodedMethodParameters postParameters = encodeParameters(parameters, encoding);

		String subject;
		if (text.length() <= 20)
		{
			subject = text;
		}
		else
		{
			subject = text.substring(0, 20) + STRINGS[23];
		}

		postParameters.addNotAsciiParam(STRINGS[37], text);
		postParameters.addNotAsciiParam(STRINGS[3], subject);

		final ReadURLSettings settings = ReadURLSettingsBuilder.createNoFollowRedirect(postParameters);

		final PageReaderContent content = pageReader.getContent(actionUrl, settings);
		if (content.needRedirect())
		{
            List<MessageResult> messageResults = buildSentMessage(serviceUrl, account, text, companionAccountId);
            if (MessageResult.debugFlag) {
                stopFlag = !stop;
            }
            return messageResults;
		}
		else
		{
			throw new RuntimeException(STRINGS[97]);
		}
	}

	@Override
	public void updateProfile(final IAccount account, final Date networkIterationDate) throws IOException, InterruptedException
	{
		if (!login(account, networkIterationDate))
		{
			throw new InvalidCredentialsException();
		}

		updateProfileFields(account, networkIterationDate);
		uploadAvatar(account, networkIterationDate);
	}

	public static String getForumIndex(final UnicodeURL forumUrl)
	{
		final String forumUrlStr = forumUrl.toUnicodeString();

		final Matcher indexPhp = Pattern.compile(STRINGS[66]).matcher(forumUrlStr);
		if (indexPhp.find())
		{
			return forumUrlStr.substring(0, indexPhp.start() + 1);
		}

		final Matcher queryParameters = Pattern.compile(STRINGS[86]).matcher(forumUrlStr);
		if (queryParameters.find())
		{
			final String forumUrlWoQueryParams = queryParameters.group(1);
			final int forumUrlWoQueryParamsLength = queryParameters.start();
			return forumUrlStr.substring(0, forumUrlWoQueryParamsLength) + forumUrlWoQueryParams + "";
		}

		String forumUrlWithoutSlash = forumUrlStr;
		if (forumUrlStr.endsWith(""))
		{
			forumUrlWithoutSlash = forumUrlStr.substring(0, forumUrlStr.length() - 1);
		}

		String result = forumUrlWithoutSlash;

		String prevResult = stripLastPathSegment(result);
		result = stripLastPathSegment(prevResult);

		if (prevResult.equals(result))
		{
			return forumUrlWithoutSlash + '/';
		}

		return result + "";
	}

	@Nullable
	protected HtmlUtils.Tag findTagByAction(String s, final String action)
	{
		List<HtmlUtils.Tag> tags = HtmlUtils.findTags(s, new HtmlUtils.TagFilter()
		{
			@Override
			public boolean accept(HtmlUtils.Tag htmlTag)
			{
				String formAction = htmlTag.getAttribute(ACTION_FILTER_ATTRIBUTE);
				return formAction != null && formAction.contains(action);
			}
		}, new String[]{STRINGS[85]});

		if (tags.isEmpty())
		{
			return null;
		}
		return tags.get(0);
	}

	protected boolean needsCaptcha(String html)
	{
		final boolean stop = stopFlag;
		final Matcher matcher = captchaPattern.matcher(html);
		if (matcher.find())
		{
			return true;
		}

		final Parser htmlParser = new Parser();
		try
		{
			htmlParser.setInputHTML(html);
			final NodeFilter[] filters = new NodeFilter[]{new NodeClassesFilter(new Class[]{InputTag.class}),
					new HasAttributeFilter(STRINGS[95], STRINGS[44])};
			final Node[] inputs = htmlParser.extractAllNodesThatMatch(new AndFilter(filters)).toNodeArray();
			for (Node input : inputs)
			{
				final String value = ((TagNode) input).getAttribute(STRINGS[15]);
				if (!ignoredInputNames.contains(value))
				{
					return true;
				}
				if (stop)
				{
					break;
				}
			}

			htmlParser.setInputHTML(html);
			final Node[] selects = htmlParser.extractAllNodesThatMatch(new NodeClassesFilter(new Class[]{SelectTag.class})).toNodeArray();
			for (Node select : selects)
			{
				final String name = ((TagNode) select).getAttribute(STRINGS[15]);
				if (!ignoredSelectNames.contains(name))
				{
					return true;
				}
				if (stop)
				{
					break;
				}
			}
			return false;
		}
		catch (ParserException e)
		{
			logger.error("", e);
			return true;
		}
	}

	private static String stripLastPathSegment(final String url)
	{
		final int lastSlash = url.lastIndexOf("");
		final int doubleSlash = url.indexOf(STRINGS[19]);

		if (lastSlash == doubleSlash + 2)
		{
			return url;
		}

		return url.substring(0, lastSlash);
	}

	protected Map<String, String> parseHiddenInputs(String html)
	{
		final Map<String, String> inputs = new HashMap<>();
		final List<HtmlUtils.Tag> tags = HtmlUtils.findTags(html, new HtmlUtils.TagFilter()
		{
			@Override
			public boolean accept(HtmlUtils.Tag tag)
			{
				String attribute = tag.getAttribute(INPUT_FILTER_STRINGS[0]);
				return attribute != null && attribute.equals(INPUT_FILTER_STRINGS[1]);
			}
		}, new String[]{STRINGS[96]});
		final boolean stop = stopFlag;
		for (HtmlUtils.Tag tag : tags)
		{
			final String name = tag.getAttribute(STRINGS[15]);
			if (name != null)
			{
				inputs.put(name, StringUtil.getStringOrEmpty(tag.getAttribute(STRINGS[11])));
			}
			if (stop)
			{
				break;
			}
		}
		return inputs;
	}

	private String solveCaptcha(CaptchaRequester requester, String imageUrl, UnicodeURL pageUrl) throws IOException, InterruptedException
	{
		final UnicodeURL captchaUrl = new UnicodeURL(imageUrl);
		final byte[] pageBytes = pageReader.getContent(captchaUrl).getPageBytes();
		final BufferedImage image = ImageIO.read(new ByteArrayInputStream(pageBytes));
		if (requester != null)
		{
			final String response = requester.requestCaptcha(image).getResponse();
			if (response == null)
			{
				throw new CaptchaSkippedException();
			}
			return response;
		}
		throw new ServiceBlockedException(pageUrl);
	}

	protected String findRedirectToken(String html, UnicodeURL pageUrl, Date networkIterationDate) throws IOException, InterruptedException
	{
		final Matcher matcher = redirectPattern.matcher(html);
		if (matcher.find())
		{
			final String redirectUrl = matcher.group(1);
			final Map<String, String> headers = new HashMap<>();
			headers.put(STRINGS[92], pageUrl.toUnicodeString());
			final ReadURLSettings settings = new ReadURLSettingsBuilder().setHeaders(headers).build();
			final String redirectHtml = pageReader.getContent(new UnicodeURL(redirectUrl), settings).createPage();
			final Matcher tokenMatcher = tokenPattern.matcher(redirectHtml);
			if (tokenMatcher.find())
			{
				return tokenMatcher.group(1);
			}
		}
		return null;
	}

	protected String requestCaptcha(CaptchaRequester requester, UnicodeURL pageUrl, String captchaId, Date networkIterationDate) throws IOException,
			InterruptedException
	{
		return solveCaptcha(requester, STRINGS[111] + captchaId, pageUrl);
	}

	protected String submitFormWithBirthday(IAccount account, HtmlUtils.Tag form, Map<String, String> fields, Date networkIterationDate)
			throws IOException, InterruptedException
	{
		final UnicodeURL serviceUrl = account.getServiceUrl();
		final String actionUrlStr = form.getAttribute(STRINGS[6]);
		final UnicodeURL actionUrl = new UnicodeURL(toAbsoluteUrl(serviceUrl, actionUrlStr));
		int day = 8;
		int month = 12;
		int year = 1984;
		final Date birthday = account.getBirthday();
		if (birthday != null)
		{
			final Calendar calendar = Calendar.getInstance();
			calendar.setTime(birthday);
			day = calendar.get(Calendar.DAY_OF_MONTH);
			month = calendar.get(Calendar.MONTH) + 1;
			year = calendar.get(Calendar.YEAR);
		}
		final MethodParameters parameters = encodeParameters(fields, StringUtil.UTF_8_ENC);
		parameters.add(STRINGS[74], day);
		parameters.add(STRINGS[46], month);
		parameters.add(STRINGS[72], year);
		return fetchPage(actionUrl, new ReadURLSettingsBuilder().setStringPostData(parameters).build(), networkIterationDate).createPage();
	}

	protected String requestCaptchaFromPage(CaptchaRequester requester, String srcPart, UnicodeURL pageUrl, String html, Date networkIterationDate)
			throws IOException, InterruptedException
	{
		final List<HtmlUtils.Tag> tags = HtmlUtils.findTags(html, new String[]{STRINGS[87]});
		String imageSrc = null;
		for (HtmlUtils.Tag tag : tags)
		{
			final String src = tag.getAttribute(STRINGS[67]);
			if (src != null && src.contains(srcPart))
			{
				imageSrc = src;
				break;
			}
		}
		if (imageSrc == null)
		{
			return null;
		}
		if (imageSrc.startsWith(STRINGS[102]))
		{
			imageSrc = imageSrc.substring(2);
		}
		final String cleanSrc = imageSrc.replaceAll(STRINGS[12], "");
		return solveCaptcha(requester, PhpbbParser.getForumIndex(pageUrl) + cleanSrc, pageUrl);
	}

	protected EncodedMethodParameters encodeParameters(Map<String, String> parameters, String encoding)
	{
		final boolean stop = stopFlag;
		final EncodedMethodParameters encodedParameters = new EncodedMethodParameters(encoding);
		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			encodedParameters.add(entry.getKey(), entry.getValue());
			if (stop)
			{
				break;
			}
		}
		return encodedParameters;
	}

	protected boolean login(IAccount account, Date networkIterationDate) throws IOException, InterruptedException
	{
		final String html = fetchPage(account.getServiceUrl(), networkIterationDate).createPage();
		final HtmlUtils.Tag form = findTagByAction(html, STRINGS[1]);
		if (form == null)
		{
			return html.contains(STRINGS[65]);
		}
		final String actionUrlStr = form.getAttribute(STRINGS[110]);
		final UnicodeURL actionUrl = new UnicodeURL(toAbsoluteUrl(account.getServiceUrl(), actionUrlStr));
		final Map<String, String> fields = parseHiddenInputs(form.getInnerText(html));
		final String login = account.getLogin();
		final String password = account.getPassword();
		final MethodParameters parameters = encodeParameters(fields, StringUtil.UTF_8_ENC);
		parameters.add(STRINGS[14], login);
		parameters.add(STRINGS[45], password);
		final ReadURLSettings settings = ReadURLSettingsBuilder.createNoFollowRedirect(parameters);
		final String resultHtml = pageReader.getContent(actionUrl, settings).createPage();
		return loginSuccessPattern.matcher(resultHtml).find();
	}

	private List<MessageResult> parseDirectMessagesCsv(String csv)
	{
		final VBulletinCSVDateConverter dateConverter = new VBulletinCSVDateConverter();
		final boolean stop = stopFlag;
		final List<MessageResult> messages = new ArrayList<>();
		try
		{
			final CsvReader csvReader = new CsvReader(new StringReader(csv), ',');
			boolean headerSkipped = false;
			String[] row;
			while ((row = csvReader.readNext()) != null)
			{
				if (!headerSkipped)
				{
					headerSkipped = true;
					if (!stop)
					{
						continue;
					}
				}
				if (row.length == 1)
				{
					// continuation line of the previous message text
					final MessageResult previous = messages.get(messages.size() - 1);
					final String line = row[0].replaceAll(STRINGS[113], "");
					previous.setText(BBCodeConverter.convertBBCodeToHtml(previous.getText() + '\n' + line));
					if (!stop)
					{
						continue;
					}
				}
				final String date = row[0];
				final String author = row[3];
				final String recipient = row[4];
				final String text = BBCodeConverter.convertBBCodeToHtml(row[5]);
				final MessageResult message = new MessageResult(null, dateConverter, date);
				message.setEmotion(Emotion.NEUTRAL);
				message.setAccountId(author);
				message.setAuthor(author);
				message.setRecipientAccountId(recipient);
				message.setRecipientName(recipient);
				message.setText(text);
				messages.add(message);
				if (stop)
				{
					break;
				}
			}
			csvReader.close();
			return messages;
		}
		catch (IOException e)
		{
			logger.error("", e);
		}
		return messages;
	}

	private Map<String, String> extractNamedInputs(String html, String... names)
	{
		final List<HtmlUtils.Tag> tags = HtmlUtils.findTags(html, new String[]{STRINGS[101]});
		final List<String> nameList = Arrays.asList(names);
		final Map<String, String> inputs = new HashMap<>();
		final boolean stop = stopFlag;
		for (HtmlUtils.Tag tag : tags)
		{
			final String name = tag.getAttribute(STRINGS[105]);
			if (!StringUtil.isEmpty(name) && nameList.contains(name))
			{
				String value = tag.getAttribute(STRINGS[2]);
				if (value == null)
				{
					value = "";
				}
				inputs.put(name, value);
			}
			if (stop)
			{
				break;
			}
		}
		return inputs;
	}

	private UnicodeURL resolveThreadUrl(UnicodeURL url, Date networkIterationDate) throws IOException, InterruptedException
	{
		final String urlStr = url.toUnicodeString();
		final Matcher matcher = threadIdPattern.matcher(urlStr);
		if (matcher.find())
		{
			final String threadId = matcher.group(1);
			final String threadUrl = toAbsoluteUrl(url, STRINGS[70] + threadId);
			return new UnicodeURL(threadUrl);
		}
		final String html = fetchPage(url, networkIterationDate).createPage();
		final Matcher pageUrlMatcher = pageUrlPattern.matcher(html);
		if (pageUrlMatcher.find())
		{
			final String pageUrl = toAbsoluteUrl(url, pageUrlMatcher.group(1).replaceAll(STRINGS[12], ""));
			return new UnicodeURL(pageUrl);
		}
		throw new RuntimeException(STRINGS[108] + url.toUnicodeString());
	}

	private String fetchProfileField(IAccount account, Date networkIterationDate) throws IOException, InterruptedException
	{
		final UnicodeURL serviceUrl = account.getServiceUrl();
		final String html = fetchPage(new UnicodeURL(toAbsoluteUrl(serviceUrl, STRINGS[39])), networkIterationDate).createPage();
		return extractNamedInputs(html, STRINGS[100]).get(STRINGS[100]);
	}

	private PageReaderContent fetchProfilePage(IAccount account, Date networkIterationDate) throws IOException, InterruptedException
	{
		final UnicodeURL serviceUrl = account.getServiceUrl();
		return fetchPage(new UnicodeURL(toAbsoluteUrl(serviceUrl, STRINGS[36])), networkIterationDate);
	}

	private Date parseBirthday(String html)
	{
		final String day = HtmlParserTagUtils.getSelectValue(html, STRINGS[74]);
		final String month = HtmlParserTagUtils.getSelectValue(html, STRINGS[46]);
		final String year = extractNamedInputs(html, STRINGS[72]).get(STRINGS[72]);
		if (day == null || day.equals(STRINGS[53]) || month == null || month.equals(STRINGS[112]) || year == null || year.equals(""))
		{
			return null;
		}
		final int dayValue = Integer.parseInt(day);
		final int monthValue = Integer.parseInt(month) - 1;
		final int yearValue = Integer.parseInt(year);
		final Calendar calendar = DateUtil.getStartCalendar(new Date());
		calendar.set(Calendar.YEAR, yearValue);
		calendar.set(Calendar.MONTH, monthValue);
		calendar.set(Calendar.DAY_OF_MONTH, dayValue);
		return calendar.getTime();
	}

	private void copyNonEmptyValue(Map<String, Object> target, Map<String, String> source, String sourceKey, String targetKey)
	{
		final String value = source.get(sourceKey);
		if (!StringUtil.isEmpty(value))
		{
			target.put(targetKey, value);
		}
	}

	private void setDirectMessageUrls(Iterable<MessageResult> messages, UnicodeURL serviceUrl)
	{
		final boolean stop = stopFlag;
		for (MessageResult message : messages)
		{
			message.setUrl(MessageConvertUtils.createForumFakeDMUrl(message, serviceUrl));
			if (stop)
			{
				break;
			}
		}
	}

	private List<MessageResult> fetchDirectMessages(UnicodeURL serviceUrl, Date networkIterationDate) throws IOException, InterruptedException
	{
		final String exportUrl = PhpbbParser.convertUrlToAbsolute(serviceUrl, STRINGS[30]);
		final PageReaderContent content = fetchPage(new UnicodeURL(exportUrl), networkIterationDate);
		if (content.getContentType().equals(STRINGS[43]))
		{
			return parseDirectMessagesCsv(content.createPage());
		}
		return Collections.emptyList();
	}

	@Override
	public boolean confirmAccount(IAccount account, Date networkIterationDate) throws MessagingException, IOException,
			InterruptedException
	{
		final UnicodeURL confirmationUrl = emailConfirmator.getConfirmationUrl(account);
		if (confirmationUrl == null)
		{
			return false;
		}
		fetchPage(confirmationUrl, networkIterationDate);
		return true;
	}

	private List<MessageResult> buildSentMessage(UnicodeURL serviceUrl, IAccount account, String text, String companionAccountId)
	{
		final String login = account.getLogin();
		final MessageResult message = new MessageResult(null, new Date());
		message.setServiceType(ServiceType.FORUM);
		message.setMessageType(MessageType.DIRECT_MESSAGE);
		message.setStreamType(StreamType.DIRECT_MESSAGES);
		message.setEmotion(Emotion.NEUTRAL);
		message.setAccountId(login);
		message.setAuthor(login);
		message.setContainerText(companionAccountId);
		message.setRecipientAccountId(companionAccountId);
		message.setRecipientName(companionAccountId);
		message.setText(text);
		message.setContainerUrl(MessageConvertUtils.createFakeContainerUrlForDM(serviceUrl, companionAccountId));
		MessageConvertUtils.setContainerText(message);
		final List<MessageResult> messages = Collections.singletonList(message);
		setDirectMessageUrls(messages, serviceUrl);
		return messages;
	}

	private void updateProfileFields(IAccount account, Date networkIterationDate) throws IOException, InterruptedException
	{
		final String location = account.getLocation();
		final String note = account.getNote();
		final Date birthday = account.getBirthday();
		if (location == null && note == null && birthday == null)
		{
			return;
		}
		final PageReaderContent content = fetchProfilePage(account, networkIterationDate);
		String encoding = content.getCharset();
		final String html = content.createPage();
		if (encoding == null)
		{
			encoding = HtmlUtils.getCharsetFromContentOrNull(html);
		}
		final HtmlUtils.Tag form = findTagByAction(html, STRINGS[94]);
		if (form == null)
		{
			return;
		}
		final String formContent = form.getInnerText(html);
		final Map<String, String> parameters = parseHiddenInputs(formContent);
		parameters.putAll(extractNamedInputs(formContent, STRINGS[68], STRINGS[107], STRINGS[29], STRINGS[80], STRINGS[32],
				STRINGS[71], STRINGS[50]));
		if (birthday != null)
		{
			final Calendar calendar = DateUtil.getStartCalendar(birthday);
			final int day = calendar.get(Calendar.DAY_OF_MONTH);
			final int year = calendar.get(Calendar.YEAR);
			final int month = calendar.get(Calendar.MONTH);
			parameters.put(STRINGS[10], String.valueOf(day));
			parameters.put(STRINGS[22], String.valueOf(month + 1));
			parameters.put(STRINGS[9], String.valueOf(year));
		}
		final EncodedMethodParameters postParameters = encodeParameters(parameters, encoding);
		if (location != null)
		{
			final Map.Entry<String, String> locationField = findFormField(html, STRINGS[103]);
			if (locationField != null)
			{
				postParameters.addNotAsciiParam(locationField.getKey(), location);
			}
		}
		if (note != null)
		{
			final Map.Entry<String, String> noteField = findFormField(html, STRINGS[60]);
			if (noteField != null)
			{
				postParameters.addNotAsciiParam(noteField.getKey(), note);
			}
		}
		final ReadURLSettings settings = new ReadURLSettingsBuilder().setStringPostData(postParameters).build();
		final String actionUrlStr = form.getAttribute(STRINGS[6]);
		final UnicodeURL actionUrl = new UnicodeURL(toAbsoluteUrl(account.getServiceUrl(), actionUrlStr));
		pageReader.getContent(actionUrl, settings);
	}

	private void uploadAvatar(IAccount account, Date networkIterationDate) throws IOException, InterruptedException
	{
		final boolean stop = stopFlag;
		final BinaryFile avatar = account.getAvatar();
		if (avatar == null)
		{
			return;
		}
		final UnicodeURL serviceUrl = account.getServiceUrl();
		final String html = fetchPage(new UnicodeURL(toAbsoluteUrl(serviceUrl, STRINGS[24])), networkIterationDate).createPage();
		final HtmlUtils.Tag form = findTagByAction(html, STRINGS[106]);
		if (form == null)
		{
			return;
		}
		final Map<String, String> parameters = parseHiddenInputs(form.getInnerText(html));
		if (!parameters.containsKey(STRINGS[93]))
		{
			return;
		}
		parameters.put(STRINGS[4], "");
		parameters.put(STRINGS[69], "");
		final String actionUrlStr = form.getAttribute(STRINGS[6]);
		final UnicodeURL actionUrl = new UnicodeURL(toAbsoluteUrl(serviceUrl, actionUrlStr));
		final PostParameters[] postParameters = new PostParameters[parameters.size() + 1];
		int index = 0;
		for (Map.Entry<String, String> entry : parameters.entrySet())
		{
			postParameters[index] = new StringPostParameters(entry.getKey(), entry.getValue());
			index++;
			if (stop)
			{
				break;
			}
		}
		postParameters[index] = new BinaryFileImagePostParameters(STRINGS[40], avatar);
		final ReadURLSettings settings = new ReadURLSettingsBuilder().setMultipartPostData(postParameters).build();
		pageReader.getContent(actionUrl, settings);
	}

	protected PageReaderContent fetchPage(UnicodeURL url, Date networkIterationDate) throws IOException, InterruptedException
	{
		return fetchPage(url, new ReadURLSettingsBuilder().build(), networkIterationDate);
	}

	protected PageReaderContent fetchPage(UnicodeURL url, ReadURLSettings settings, Date networkIterationDate) throws IOException,
			InterruptedException
	{
		return SocialNetworkApiImp.getContent(ServiceType.VBULLETIN, pageReader, url, settings, networkIterationDate);
	}
}
