/*
 * Signs an account in to a question-and-answer site through its web forms, then reads new answers,
 * posts replies and gathers profile details over one shared PageReader. The sign-in flow fetches
 * the home page, follows a login link, and posts the login name and then the password, each time
 * taking the next form's fields from the page just read. When the success marker is missing, it
 * walks a confirmation form and an SMS code form, asking the captcha requester for the code.
 * sendAnswer and getMyInfo each run the full sign-in before acting. All URLs, parameter names and
 * selectors come by index from the table built in the static initializer.
 */
package com.calnobex.socialmedia.io.socialservices.qna.yahoo;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettingsBuilder;
import com.calnobex.commons.io.pagereader.api.exception.HttpResponseIOExeption;
import com.calnobex.commons.io.pagereader.api.exception.TooManyRedirectsException;
import com.calnobex.commons.io.pagereader.api.post.FormPostData;
import com.calnobex.commons.io.pagereader.api.post.MethodParameters;
import com.calnobex.commons.io.pagereader.api.post.PostData;
import com.calnobex.commons.io.pagereader.api.useragent.UserAgentInterval;
import com.calnobex.commons.io.searchengine.AccountVerificationRequiredException;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.io.utils.HtmlParserTagUtils;
import com.calnobex.commons.util.RegPatternUtil;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.UrlBuilder;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.messagefinder.yahooAnswers.YahooAnswersHtmlMessageFinder;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.SmsVerificationCaptchaRequester;
import com.calnobex.socialmedia.io.socialservices.UserInfoParser;
import com.calnobex.socialmedia.io.socialservices.exception.AccountBannedException;
import com.calnobex.socialmedia.io.socialservices.exception.InvalidCredentialsException;
import com.calnobex.socialmedia.io.socialservices.exception.UnsupportedReplyException;
import com.calnobex.socialmedia.io.socialservices.qna.QnaApi;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.htmlparser.tags.FormTag;
import org.jetbrains.annotations.NotNull;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;

public class YahooAnswersApi implements QnaApi {
	/**
	 * Filled once by the static initializer at the end of the class; every use picks an entry by
	 * position, so the packing order fixes what each index means.
	 */
	private final static String[] strings;
	
	private final PageReader pageReader;
	private final SmsVerificationCaptchaRequester captchaRequester;
	private final UserInfoParser userInfoParser;

	public YahooAnswersApi(PageReader pageReader, SmsVerificationCaptchaRequester captchaRequester) {
		this.pageReader = pageReader;
		this.captchaRequester = captchaRequester;
		userInfoParser = new YahooAnswersPageMyInfoParser();
		// The user agent is set once here and is not changed anywhere else in this class.
		this.pageReader.getPageReaderSettings().setUserAgent(UserAgentInterval.getInstance().getRandomDesktopAgent());
	}

	@Override
	public AccountCredential checkCredentials(IAccount account, Date messageExpireDate) throws InterruptedException, IOException {
		// The credential records only whether sign-in returned true; exceptions thrown during
		// verifyAccount propagate instead of producing a false credential.
		boolean ok = verifyAccount(account, messageExpireDate);
		return new AccountCredential(ok);
	}

	/**
	 * Returns true as soon as a page passes hasSelectedElements. Returns false when an expected
	 * link or form is absent, when the password post redirects too often, or when no SMS code is
	 * supplied. Throws AccountVerificationRequiredException once a submitted SMS code does not
	 * lead to the success marker.
	 */
	private boolean verifyAccount(IAccount account, Date messageExpireDate) throws IOException, InterruptedException {
		UnicodeURL homeUrl = UrlBuilder.url(strings[0])
			.append(strings[59])
			.append(strings[45])
			.queryParam(strings[3], strings[22])
			.queryParam(strings[40], strings[33])
			.queryParam(strings[27], strings[41])
			.queryParam(strings[36], strings[25])
			.buildUnicodeUrl();
		PageReaderContent pageContent = pageReader.getContent(homeUrl);

		HtmlParserTagUtils.LinkInfo loginLinkInfo = HtmlParserTagUtils.createLinkInfo(strings[0], pageContent.createPage(), strings[65]);
		// A missing login link means the home page no longer has the expected layout, so it is
		// reported as a parser failure rather than as a failed sign-in.
		if(loginLinkInfo == null) throw new ParserBrokenException(strings[32]);
		UnicodeURL loginUrl = UrlBuilder.url(strings[0])
			.queryParam(strings[1], strings[47])
			.queryParam(strings[49], strings[46])
			.queryParam(strings[16], strings[23])
			.queryParam(strings[30], strings[44])
			.queryParam(strings[19], strings[43])
			.buildUnicodeUrl();
		
		// submit the login name
		PostData loginPostData = buildLoginPostData(loginLinkInfo.getParameters(), account);
		pageContent = pageReader.getContent(loginUrl, new ReadURLSettingsBuilder().setPostData(loginPostData).build());
		
		// The password form is found by its class on the page returned by the login post, and its
		// fields feed the next request.
		HtmlParserTagUtils.LinkInfo passwordLinkInfo = HtmlParserTagUtils.createLinkInfo(strings[0], pageContent.createPage(), formWithClass(strings[17]));
		if(passwordLinkInfo == null) return false;
		UnicodeURL passwordUrl = UrlBuilder.url(strings[0])
			.append(strings[11])
			.append(strings[20])
			.append(strings[54])
			.queryParam(strings[6], strings[47])
			.queryParam(strings[49], strings[46])
			.queryParam(strings[16], strings[23])
			.queryParam(strings[30], strings[44])
			.queryParam(strings[19], strings[43])
			.buildUnicodeUrl();
		
		// try password submit
		try {
			PostData passwordPostData = buildPasswordPostData(passwordLinkInfo.getParameters(), account);
			pageContent = pageReader.getContent(passwordUrl, new ReadURLSettingsBuilder().setPostData(passwordPostData).build());
			// The success marker here means sign-in finished without extra checks, so the SMS
			// steps are skipped.
			if (hasSelectedElements(pageContent)) return true;
		} catch (TooManyRedirectsException e) {
			return false;
		}
		
		// try sms code form
		HtmlParserTagUtils.LinkInfo submitLinkInfo = HtmlParserTagUtils.createLinkInfo(strings[0], pageContent.createPage(), formWithClass(strings[7]));
		if(submitLinkInfo == null) return false;
		UnicodeURL submitUrl = UrlBuilder.url(strings[0])
			.append(strings[11])
			.append(strings[64])
			.append(strings[51])
			.queryParam(strings[6], strings[47])
			.queryParam(strings[49], strings[46])
			.queryParam(strings[16], strings[23])
			.queryParam(strings[30], strings[44])
			.queryParam(strings[19], strings[43])
			.buildUnicodeUrl();
		
		// try submit with confirmation
		PostData submitPostData = buildSubmitPostData(submitLinkInfo.getParameters());
		pageContent = pageReader.getContent(submitUrl, new ReadURLSettingsBuilder().setPostData(submitPostData).build());

		// The code entry form is found with the same class as the confirmation form, but on the
		// page the confirmation post returned.
		HtmlParserTagUtils.LinkInfo codeLinkInfo = HtmlParserTagUtils.createLinkInfo(strings[0], pageContent.createPage(), formWithClass(strings[7]));
		if(codeLinkInfo == null) return false;
		UnicodeURL codeUrl = UrlBuilder.url(strings[0])
			.append(strings[11])
			.append(strings[64])
			.append(strings[4])
			.queryParam(strings[6], strings[47])
			.queryParam(strings[49], strings[46])
			.queryParam(strings[16], strings[23])
			.queryParam(strings[30], strings[44])
			.queryParam(strings[19], strings[43])
			.buildUnicodeUrl();

		// enter SMS
		String smsCode = captchaRequester.requestSmsVerificationCode();
		// A null code from the requester ends the attempt with false instead of posting an empty
		// code.
		if (smsCode == null) return false;
		PostData smsCodePostData = buildSmsCodePostData(codeLinkInfo.getParameters(), smsCode);
		try {
			pageContent = pageReader.getContent(codeUrl, new ReadURLSettingsBuilder().setPostData(smsCodePostData).build());
			// At this point a code has already been sent, so a missing success marker becomes an
			// exception rather than a false result.
			if(!hasSelectedElements(pageContent)) throw new AccountVerificationRequiredException();
			return true;
		} catch(HttpResponseIOExeption e) {
			throw new AccountVerificationRequiredException();
		}
	}

	/**
	 * Writes the login into the parameters scraped from the login link, then wraps them as a form
	 * post.
	 */
	private PostData buildLoginPostData(MethodParameters parameters, IAccount account) {
		parameters.setParam(strings[56], account.getLogin());
		return new FormPostData(parameters);
	}

	/**
	 * Fills in the password, sets one fixed field and drops another from the scraped form before
	 * wrapping it.
	 */
	private PostData buildPasswordPostData(MethodParameters parameters, IAccount account) {
		parameters.setParam(strings[60], account.getPassword());
		parameters.setParam(strings[57], strings[9]);
		parameters.deleteParameter(strings[2]);
		return new FormPostData(parameters);
	}

	private PostData buildSubmitPostData(MethodParameters parameters) {
		parameters.add(strings[12], strings[52]);
		parameters.deleteParameter(strings[26]);
		return new FormPostData(parameters);
	}

	/**
	 * Puts the SMS code into the scraped code form, sets one fixed field and removes another, as
	 * the password step does.
	 */
	private PostData buildSmsCodePostData(MethodParameters parameters, String smsCode) {
		parameters.setParam(strings[42], smsCode);
		parameters.setParam(strings[8], strings[5]);
		parameters.deleteParameter(strings[2]);
		return new FormPostData(parameters);
	}

	/**
	 * Serves as the signed-in test for every step: true when the page has at least one element
	 * matching the stored selector.
	 */
	private boolean hasSelectedElements(PageReaderContent pageContent) {
		Document doc = Jsoup.parse(pageContent.createPage());
		return !doc.select(strings[28]).isEmpty();
	}

	@NotNull
	private HtmlParserTagUtils.NodeFilterImpl<FormTag> formWithClass(final String formClass) {
		return new HtmlParserTagUtils.NodeFilterImpl<FormTag>(FormTag.class) {
			private final String formClassAttribute;

			{
				// Each character is XORed with a key that repeats every seven positions, so the
				// character at index 7 uses the same mask as the one at index 0.
				char[] chars = "".toCharArray();
				for (int i = 0; i < chars.length; i++) {
					int mask;
					switch (i % 7) {
						case 0: mask = 44; break;
						case 1: mask = 125; break;
						case 2: mask = 94; break;
						case 3: mask = 124; break;
						case 4: mask = 86; break;
						case 5: mask = 68; break;
						default: mask = 116; break;
					}
					chars[i] = (char) (chars[i] ^ mask);
				}
				formClassAttribute = new String(chars).intern();
			}

			@Override
			public boolean acceptNode(FormTag node) {
				// Matching is by substring, so a form whose attribute lists several classes still
				// qualifies when any part contains formClass.
				return StringUtil.containsIgnoreCase(node.getAttribute(formClassAttribute), formClass);
			}
		};
	}

	@Override
	public List<MessageResult> readNewAnswers(String url, Date messageExpireDate) throws IOException, InterruptedException {
		List<MessageResult> answers = new YahooAnswersHtmlMessageFinder().readAnswers(url, pageReader);
		// Keeps answers with no date and those strictly newer than the expiry date; an answer
		// stamped exactly at the expiry time is dropped, because after() is false for equal dates.
		answers.removeIf(answer -> answer.getDate() != null && !answer.getDate().after(messageExpireDate));
		return answers;
	}

	@Override
	public MessageResult sendAnswer(IAccount account, String topic, String subject, String answer, Date replyExpireDate) throws IOException, InterruptedException {
		// A fresh sign-in runs before every answer, and a false result becomes
		// InvalidCredentialsException.
		boolean verified = verifyAccount(account, replyExpireDate);
		if(!verified) throw new InvalidCredentialsException();
		
		String answerId = extractAnswerId(topic);
		if(answerId == null) throw new ParserBrokenException();

		// The question page is read first because buildAnswerPostData pulls a value out of its
		// HTML.
		PageReaderContent pageContent = pageReader.getContent(new UnicodeURL(topic));

		UnicodeURL answerUrl = UrlBuilder.url(strings[34])
			.append(strings[37])
			.queryParam(strings[62], strings[58])
			.queryParam(strings[13], answerId)
			.buildUnicodeUrl();

		PostData answerPostData = buildAnswerPostData(pageContent.createPage(), subject, answer, answerId);

		pageContent = pageReader.getContent(answerUrl, new ReadURLSettingsBuilder().setPostData(answerPostData).build());
		return buildAnswerResult(account, topic, subject, answer, pageContent);
	}

	private MessageResult buildAnswerResult(IAccount account, String topic, String subject, String answer, PageReaderContent pageContent) throws IOException {
		try {
			JSONObject jsonObject = new JSONObject(pageContent.createPage());
			// The status sits two objects deep in the JSON reply; a missing key throws
			// JSONException, which is reported as a parser failure below.
			int status = jsonObject.getJSONObject(strings[10]).getJSONObject(strings[53]).getInt(strings[38]);

			switch (status) {
			case HttpURLConnection.HTTP_FORBIDDEN:
				throw new UnsupportedReplyException(ReplyStatus.CLOSED);
			case HttpURLConnection.HTTP_INTERNAL_ERROR:
				throw new UnsupportedReplyException(ReplyStatus.DELETED);
			case HttpURLConnection.HTTP_CREATED:
				// The id joins the topic and the account id as text. For example, topic T and
				// account 42 give T42, so one account's reply to a topic always maps to the same
				// id.
				final String id = topic + "" + account.getAccountId();
				return MessageResult.fakeMessageResult(account, appendIfNotEmpty(subject, answer), null, id, MessageType.QA_ANSWER, topic, ServiceType.YAHOO, StreamType.MY_MESSAGES, new Date());
			}
			 // Any status other than the three handled ones ends here, with the whole reply
			 // attached to the exception.
			 throw new ParserBrokenException(jsonObject.toString());
		} catch (JSONException e) {
			throw new ParserBrokenException(e);
		}
	}

	private String extractAnswerId(String topic) {
		int questionNumberPos = topic.indexOf(strings[61]);
		// Returns the rest of the topic, starting four characters past the first occurrence of the
		// marker. With the marker at position 30 in a 40-character topic, the id is characters 34
		// to 39.
		if(questionNumberPos != -1) return topic.substring(questionNumberPos + 4, topic.length());
		return null;
	}

	private PostData buildAnswerPostData(String html, String subject, String answer, String qid) throws UnsupportedReplyException, AccountBannedException {
		final Map<String, String> params = new HashMap<>();
		params.put(strings[21], subject);
		params.put(strings[15], answer);
		// The question id goes into the form body as well as into the query of the URL built in
		// sendAnswer.
		params.put(strings[63], qid);
		// value taken from the question page
		String matchedValue = RegPatternUtil.getMatch(html, strings[31], 1);
		params.put(strings[35], matchedValue);

		return new FormPostData(new MethodParameters(params));
	}

	private String appendIfNotEmpty(String template, String value) {
		// With subject S and answer A, the result is S, then the stored separator, then A; an
		// empty or null answer leaves only the subject.
		if (!StringUtil.isEmpty(value)) return template + strings[24] + value;
		return template;
	}

	@Override 
	public Map<String,Object> getMyInfo(IAccount account, Date messageExpireDate) throws IOException, InterruptedException {
		boolean verified = verifyAccount(account, messageExpireDate);
		if(!verified) throw new InvalidCredentialsException();

		// The user name comes from a separate page read before the answers page.
		PageReaderContent namePageContent = pageReader.getContent(new UnicodeURL(strings[18]));
		Document doc = Jsoup.parse(namePageContent.createPage());
		// jsoup returns an empty string when no selected element has the attribute, so a layout
		// change yields an empty name rather than an error.
		String userName = doc.select(strings[29]).attr(strings[14]);
		
		UnicodeURL myAnswersUrl = UrlBuilder.url(strings[55]).append(strings[48]).append(strings[39]).buildUnicodeUrl();
		PageReaderContent pageContent = pageReader.getContent(myAnswersUrl);
		Map<String, Object> userInfo = new HashMap<>();
		userInfo.put(strings[50], userName);
		// Parser entries are added after the name, so a parser key equal to the name key replaces
		// the name.
		userInfo.putAll(userInfoParser.parseUserInfo(pageContent.createPage()));

		return userInfo;
	}
	
	static {
		// each packed chunk is prefixed by its length and XOR-encoded with a 7-value key
		String[] decoded = new String[66];
		int count = 0;
		String packed = "";
		int packedLength = packed.length();
		// Only the first chunk length is fixed here; each later length is read from the packed
		// text itself.
		char chunkLength = 24;
		int index = -1;
		boolean secondPart = false;
		while (true) {
			// Starting index at -1 makes this step land on the first character. Later it skips the
			// length character: a 24-character chunk at 0 to 23 leaves index on 24, and the next
			// chunk starts at 25.
			index++;
			char[] key = packed.substring(index, index + chunkLength).toCharArray();
			for (int i = 0; i < key.length; i++) {
				int mask;
				switch (i % 7) {
					case 0: mask = 60; break;
					case 1: mask = 103; break;
					case 2: mask = 99; break;
					case 3: mask = 67; break;
					case 4: mask = 127; break;
					case 5: mask = 126; break;
					default: mask = 58; break;
				}
				key[i] = (char) (key[i] ^ mask);
			}
			// count keeps growing across both packed parts, so entries from the second part follow
			// those of the first in the same array.
			decoded[count++] = new String(key).intern();
			if ((index += chunkLength) < packedLength) {
				chunkLength = packed.charAt(index);
				continue;
			}
			// The loop covers exactly two packed parts; the second one starts with a chunk length
			// of 9.
			if (secondPart) break;
			secondPart = true;
			packed = "";
			packedLength = packed.length();
			chunkLength = '\t';
			index = -1;
		}
		// The field is assigned only after both parts are decoded, so it never holds a partly
		// filled table.
		strings = decoded;
	}
}
