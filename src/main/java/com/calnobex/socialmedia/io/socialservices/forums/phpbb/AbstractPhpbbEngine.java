package com.calnobex.socialmedia.io.socialservices.forums.phpbb;

import com.calnobex.commons.io.ServiceBlockedException;
import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettings;
import com.calnobex.commons.io.pagereader.api.ReadURLSettingsBuilder;
import com.calnobex.commons.io.searchengine.CaptchaSkippedException;
import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.forums.ForumEngineApi;
import com.calnobex.socialmedia.io.socialservices.impl.SocialNetworkApiImp;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

public abstract class AbstractPhpbbEngine implements ForumEngineApi {
	private static final String[] strings;
	protected PageReader pageReader;
	protected static final Pattern loginPattern;
	protected static final Pattern captchaPattern;
	private static final Pattern answerPattern;
	private static final Pattern errorPattern;

	static {
		// Decodes the string table: two encoded parts, each a sequence of length-prefixed XOR-masked chunks
		String tmp_Encoded = "";
		int tmp_EncodedLength = tmp_Encoded.length();
		char tmp_Offset = 2;
		String[] tmp_Strings = new String[15];
		int tmp_StringCount = 0;
		boolean secondPart = false;
		int i = -1;
		while (true) {
			i++;
			String str = tmp_Encoded.substring(i, i + tmp_Offset);
			char[] chars = str.toCharArray();
			int i1 = 0;
			do {
				char n;
				switch (i1 % 7) {
					case 0:
						n = 77;
						break;
					case 1:
						n = 26;
						break;
					case 2:
						n = 83;
						break;
					case 3:
						n = 9;
						break;
					case 4:
						n = 68;
						break;
					case 5:
						n = 71;
						break;
					default:
						n = 111;
				}
				chars[i1] = (char) (chars[i1] ^ n);
				i1++;
			} while (i1 < chars.length);
			tmp_Strings[tmp_StringCount++] = new String(chars).intern();
			if ((i += tmp_Offset) < tmp_EncodedLength) {
				tmp_Offset = tmp_Encoded.charAt(i);
				continue;
			}
			if (secondPart) {
				break;
			}
			secondPart = true;
			tmp_Encoded = "";
			tmp_EncodedLength = tmp_Encoded.length();
			tmp_Offset = 3;
			i = -1;
		}
		strings = tmp_Strings;
		loginPattern = Pattern.compile(strings[1]);
		captchaPattern = Pattern.compile(strings[6]);
		answerPattern = Pattern.compile(strings[7]);
		errorPattern = Pattern.compile(strings[3], Pattern.CASE_INSENSITIVE);
	}

	protected AbstractPhpbbEngine(PageReader pageReader) {
		this.pageReader = pageReader;
	}

	@Override
	public boolean registrationFormHasUnknownFields(final UnicodeURL registrationUrl)
			throws IOException, InterruptedException {
		String pageData = getRegistrationPage(registrationUrl);
		if (!getParser().hasUnsupportedInput(pageData)) {
			if (!getParser().hasUnsupportedTag(pageData)) {
				if (!containsLoginError(pageData)) return false;
			}
		}
		return true;
	}

	protected Map<String, Object> findTagValues(String s, final String... inputNames) {
		List<HtmlUtils.Tag> inputs = HtmlUtils.findTags(s, new String[]{strings[5]});
		int flag = PhpbbParser.counter;
		List<String> names = Arrays.asList(inputNames);
		Map<String, Object> map = new HashMap<>();
		for (final HtmlUtils.Tag tag : inputs) {
			final String name = tag.getAttribute(strings[11]);
			if (!StringUtil.isEmpty(name)) {
				if (names.contains(name)) {
					String value = tag.getAttribute(strings[4]);
					if (value == null) value = "";
					map.put(name, value);
				}
			}
			if (flag != 0) {
				break;
			}
		}
		return map;
	}

	@Override
	public AccountCredential checkCredentials(IAccount account, Date d) throws InterruptedException, IOException {
		final UnicodeURL serviceUrl = account.getServiceUrl();
		final boolean checkLogin = checkLogin(serviceUrl, account, d);
		return new AccountCredential(checkLogin);
	}

	protected abstract boolean checkLogin(UnicodeURL serviceUrl, IAccount account, Date d)
			throws IOException, InterruptedException;

	protected String findCaptchaAnswer(CaptchaRequester captchaRequester, String pageData, UnicodeURL serviceUrl, String registrationPage)
			throws IOException, InterruptedException {
		String strCaptchaURL = null;
		final List<HtmlUtils.Tag> tags = HtmlUtils.findTags(registrationPage, new String[]{strings[2]});
		for (final HtmlUtils.Tag tag : tags) {
			final String src = tag.getAttribute(strings[13]);
			if (src != null) {
				if (src.contains(pageData)) {
					strCaptchaURL = src;
					break;
				}
			}
		}
		if (strCaptchaURL != null) {
			if (strCaptchaURL.startsWith(strings[0]))
				strCaptchaURL = strCaptchaURL.substring(2);
			strCaptchaURL = strCaptchaURL.replaceAll(strings[9], "");
			final String captchaUrl = PhpbbParser.getForumIndex(serviceUrl) + strCaptchaURL;
			return solveCaptcha(captchaRequester, captchaUrl, serviceUrl);
		} else return null;
	}

	@Override
	public boolean isSupportedByThisEngine(final UnicodeURL serviceUrl) throws IOException, InterruptedException {
		return getParser().isSupportedByThisEngine(pageReader, serviceUrl);
	}

	@Override
	public List<MessageResult> readMessagesOfTopic(final UnicodeURL url, final Date d)
			throws IOException, InterruptedException {
		final PhpbbTopicUrlType urlType = PhpbbTopicUrlType.getType(url);
		if (urlType == null) return Collections.emptyList();
		final PageReaderContent content = readPage(url, d);
		final String pageData = content.createPage();
		final String firstPageUrl = urlType.getFirstPageUrl(url, pageData);
		if (firstPageUrl == null)
			throw new RuntimeException(strings[12] + url.toUnicodeString());
		final UnicodeURL fpUrl = new UnicodeURL(firstPageUrl);
		final List<MessageResult> msgResults = parseMessages(pageData, fpUrl);
		if (msgResults.isEmpty()) return msgResults;
		MessageResult firstMessage = null;
		int countOnFirstPage = 0;
		if (urlType.isFirstPage()) {
			firstMessage = msgResults.get(0);
			countOnFirstPage = msgResults.size();
		} else {
			final PageReaderContent firstPageContent = pageReader.getContent(new UnicodeURL(firstPageUrl));
			final String firstPage = firstPageContent.createPage();
			final List<MessageResult> firstpageMessages = parseMessages(firstPage, fpUrl);
			if (!firstpageMessages.isEmpty()) {
				countOnFirstPage = firstpageMessages.size();
				if (msgResults.get(0).getUrl().equals(firstpageMessages.get(0).getUrl())) {
					firstMessage = msgResults.get(0);
				} else {
					firstMessage = firstpageMessages.get(0);
					msgResults.addAll(firstpageMessages);
				}
			}
		}
		if (firstMessage != null) {
			firstMessage.setFirstMessageOfContainer(true);
			final int currentPage = getPageIndex(pageData, countOnFirstPage, msgResults.size());
			firstMessage.putAdditionalParameter(MessageType.FORUM_POST.getKey(), String.valueOf(currentPage - 1));
		}
		return msgResults;
	}

	protected abstract int getPageIndex(final String pageData, final int countOnFirstPage,
	                                    final int messagesCountOnFirstAndLastPage);

	protected abstract String getRegistrationPage(final UnicodeURL serviceUrl)
			throws IOException, InterruptedException;

	protected abstract PhpbbParser getParser();

	protected abstract List<MessageResult> parseMessages(final String pg, final UnicodeURL fpUrl) throws IOException,
			InterruptedException;

	protected String solveCaptcha(final CaptchaRequester captchaRequester, final String captchaUrl,
								  final UnicodeURL serviceUrl) throws IOException, InterruptedException {
		final UnicodeURL captchaUnicodeURL = new UnicodeURL(captchaUrl);
		PageReaderContent pageReaderContent = pageReader.getContent(captchaUnicodeURL);
		final byte[] pageBytes = pageReaderContent.getPageBytes();
		final ByteArrayInputStream bytes = new ByteArrayInputStream(pageBytes);
		final BufferedImage captchaImage = ImageIO.read(bytes);
		if (captchaRequester != null) {
			final String captchaText = captchaRequester.requestCaptcha(captchaImage).getResponse();
			if (captchaText == null) {
				throw new CaptchaSkippedException();
			} else {
				return captchaText;
			}
		} else {
			throw new ServiceBlockedException(serviceUrl);
		}
	}

	protected String extractTopicId(String response) {
		final Matcher matcher = answerPattern.matcher(response);
		if (matcher.find()) {
			return matcher.group(1);
		} else {
			return null;
		}
	}

	private boolean containsLoginError(final String pageData) {
		return errorPattern.matcher(pageData).find();
	}

	protected List<MessageResult> createDirectMessages(final UnicodeURL serviceUrl,
													   final IAccount account, final String text, final String recipient) {
		final String login = account.getLogin();
		final MessageResult messageResult = new MessageResult(null, new Date());
		messageResult.setServiceType(ServiceType.FORUM);
		messageResult.setMessageType(MessageType.DIRECT_MESSAGE);
		messageResult.setStreamType(StreamType.DIRECT_MESSAGES);
		messageResult.setEmotion(Emotion.NEUTRAL);
		messageResult.setAccountId(login);
		messageResult.setAuthor(login);
		messageResult.setRecipientAccountId(recipient);
		messageResult.setRecipientName(recipient);
		messageResult.setText(text);
		messageResult.setContainerUrl(
				MessageConvertUtils.createFakeContainerUrlForDM(serviceUrl, recipient));
		MessageConvertUtils.setContainerText(messageResult);
		final List<MessageResult> results = Collections.singletonList(messageResult);
		setFakeDmUrls(results, serviceUrl);
		return results;
	}

	protected void setFakeDmUrls(final Iterable<MessageResult> results, final UnicodeURL serviceUrl) {
		int flag = PhpbbParser.counter;
		for (final MessageResult messageResult : results) {
			messageResult.setUrl(MessageConvertUtils.createForumFakeDMUrl(messageResult, serviceUrl));
			if (flag != 0) {
				break;
			}
		}
	}

	protected PageReaderContent readPage(UnicodeURL url, Date d) throws IOException, InterruptedException {
		return readPageWithSettings(url, new ReadURLSettingsBuilder().build(), d);
	}

	protected PageReaderContent readPageWithSettings(UnicodeURL url, ReadURLSettings urlSettings, Date d)
			throws IOException, InterruptedException {
		return SocialNetworkApiImp
				.getContent(ServiceType.PHPBB, pageReader, url, urlSettings, d);
	}

	protected static void resolveMessageUrls(final UnicodeURL serviceUrl,
											 final Iterable<MessageResult> messageResults, final String param) {
		int flag = PhpbbParser.counter;
		for (final MessageResult messageResult : messageResults) {
			messageResult.setAvatarUrl(toAbsoluteUrl(serviceUrl, messageResult.getAvatarUrl()));
			messageResult.setUrl(buildPostUrl(messageResult.getUrl(), serviceUrl, param));
			if (flag != 0) {
				break;
			}
		}
	}

	protected static String buildPostUrl(final String postId, final UnicodeURL serviceUrl, final String param) {
		final String urlString = serviceUrl.toUnicodeString();
		final char separator = urlString.endsWith(strings[8]) || urlString
				.endsWith(strings[14]) ? '?' : '&';
		return serviceUrl.toUnicodeString() + separator + strings[10] + postId + '#' + param + postId;
	}

	private static String toAbsoluteUrl(final UnicodeURL serviceUrl, final String avatarUrl) {
		return PhpbbParser.convertUrlToAbsolute(serviceUrl, avatarUrl);
	}

}
