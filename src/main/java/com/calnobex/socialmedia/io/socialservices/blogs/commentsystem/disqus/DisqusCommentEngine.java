package com.calnobex.socialmedia.io.socialservices.blogs.commentsystem.disqus;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.io.pagereader.api.PageReaderContent;
import com.calnobex.commons.io.pagereader.api.ReadURLSettings;
import com.calnobex.commons.io.pagereader.api.ReadURLSettingsBuilder;
import com.calnobex.commons.io.pagereader.api.post.MethodParameters;
import com.calnobex.commons.io.pagereader.api.post.PostParameters;
import com.calnobex.commons.io.pagereader.api.post.StringPostParameters;
import com.calnobex.commons.io.searchengine.ParserBrokenException;
import com.calnobex.commons.io.utils.HtmlParserTagUtils;
import com.calnobex.commons.util.HtmlUtils;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.UrlBuilder;
import com.calnobex.socialmedia.io.data.AccountCreationResult;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.AccountCredential;
import com.calnobex.socialmedia.io.socialservices.EmailAccountConfrirmator;
import com.calnobex.socialmedia.io.socialservices.blogs.BlogCommentSystemEngineApi;
import com.calnobex.socialmedia.io.socialservices.exception.InvalidCredentialsException;
import com.calnobex.socialmedia.io.socialservices.impl.SocialNetworkApiImp;
import com.calnobex.socialmedia.io.utils.BinaryFileImagePostParameters;
import com.calnobex.socialmedia.io.utils.DataConvertUtils;
import com.calnobex.socialmedia.io.utils.DateConverter;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;
import javax.mail.MessagingException;

import org.htmlparser.Node;
import org.htmlparser.Parser;
import org.htmlparser.filters.AndFilter;
import org.htmlparser.filters.HasAttributeFilter;
import org.htmlparser.filters.NodeClassFilter;
import org.htmlparser.tags.Bullet;
import org.htmlparser.tags.BulletList;
import org.htmlparser.util.ParserException;
import org.jetbrains.annotations.Nullable;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DisqusCommentEngine implements BlogCommentSystemEngineApi {

	private static final String[] strings;
	
	static {
		int[] key = {99, 105, 5, 49, 82, 112, 112};
		String[] table = new String[122];
		int count = unpackStrings(table, 0, "", 8, key);
		unpackStrings(table, count, "", 5, key);
		strings = table;
	}

	private static final Logger logger = LoggerFactory.getLogger(DisqusCommentEngine.class);
	
	private static final Pattern threadIdPattern = Pattern.compile(strings[92], Pattern.DOTALL);
	private static final Pattern forumIdPattern = Pattern.compile(strings[104], Pattern.DOTALL);
	private static final Pattern engineMarkerPattern = Pattern.compile(strings[33]);
	private static final Pattern disqusScriptPattern = Pattern.compile(strings[41]);
	private static final Pattern loginPagePattern = Pattern.compile(strings[106]);

	private static final Pattern postIdPattern = Pattern.compile(strings[14]);
	
	private static final Pattern forumNamePattern = Pattern.compile(strings[42]);
	private static final Pattern authorNamePattern = Pattern.compile(strings[38]);
	
	private static UnicodeURL serviceUrl;
	
	private PageReader pageReader;
	
	private EmailAccountConfrirmator confirmator;
	
	static {
		try {
			serviceUrl = new UnicodeURL(strings[110]);
		} catch (MalformedURLException e) {
		}
	}
	
	// each block holds length-prefixed entries; the length of the first entry is passed separately
	private static int unpackStrings(String[] table, int count, String block, int firstLength, int[] key) {
		int pos = 0;
		int entryLength = firstLength;
		while (true) {
			table[count++] = decodeString(block.substring(pos, pos + entryLength), key);
			pos += entryLength;
			if (pos >= block.length()) {
				return count;
			}
			entryLength = block.charAt(pos);
			pos++;
		}
	}
	
	private static String decodeString(String encoded, int[] key) {
		char[] chars = encoded.toCharArray();
		int i = 0;
		do {
			chars[i] = (char) (chars[i] ^ key[i % 7]);
			i++;
		} while (i < chars.length);
		return new String(chars).intern();
	}
	
	public DisqusCommentEngine(PageReader pageReader) {
		this.pageReader = pageReader;
		this.confirmator = new DisqusAccountConfirmator();
	}
	
	@Override
	public MessageResult addComment(IAccount account, String text,
			UnicodeURL commentsUrl, String urlToCommentThread, Date date) throws IOException, InterruptedException {
		//fake accounts post anonymously
		if(account.isFake()) {
			return addAnonymousComment(account, text, commentsUrl, urlToCommentThread, date);
		}
		
		String postId = fetchPostId(commentsUrl, date);
		
		if(postId == null) {
			throw new RuntimeException(strings[68]);
		}
		
		//make url to post comment
		try {
			JSONObject postIdJson = new JSONObject(postId);
			String forumId = postIdJson.getJSONObject(strings[57]).getString(strings[34]);
			String threadId = postIdJson.getJSONObject(strings[66]).getString(strings[21]);
			
			if(!loginAccount(account, date)) {
				throw new InvalidCredentialsException();
			}
			
			UnicodeURL postCommentUrl = new UnicodeURL(strings[70]+forumId+strings[6]+threadId+strings[71]);
			
			MethodParameters params = new MethodParameters();
			
			params.add(strings[19], text);
			if(urlToCommentThread!=null) params.add(strings[32], urlToCommentThread);
			
			PageReaderContent pageContent = readPage(postCommentUrl, new ReadURLSettingsBuilder().setStringPostData(params).build(), date);
			
			//get content
			String content = pageContent.createPage();
			
			MessageResult messageResult = parseAccountResult(account, commentsUrl.toUnicodeString(), content);		
						
			return messageResult;
		} catch (JSONException e) {
			throw new RuntimeException(strings[79], e);
		}
		
	}
	
	public MessageResult addAnonymousComment(IAccount account, String text,
			UnicodeURL commentsUrl, String urlToCommentThread, Date date) throws IOException, InterruptedException {
		boolean toggle = toggleState;
		String postId = fetchPostId(commentsUrl, date);
		
		if(postId == null) {
			throw new RuntimeException(strings[119]);
		}
		
		MessageResult messageResult;
		try {
			JSONObject postIdJson = new JSONObject(postId);
			
			String threadId = postIdJson.getJSONObject(strings[118]).getString(strings[89]);
			
			UnicodeURL postCommentUrl = UrlBuilder.url(strings[110]).
				append(strings[102]).
				append(strings[90]).
				append(strings[35]).
				append(false, strings[103]).
				buildUnicodeUrl();
			
			MethodParameters params = new MethodParameters();
			
			String username = account.getUserName();
			String email = account.getEmail();
			
			params.add(strings[81], username);
			params.add(strings[30], email);
			params.add(strings[101], text);
			params.add(strings[121], strings[111]);
			params.add(strings[66], threadId);
			if(urlToCommentThread!=null) params.add(strings[95], urlToCommentThread);
			
			PageReaderContent pageContent = readPage(postCommentUrl, new ReadURLSettingsBuilder().setStringPostData(params).build(), date);
			String content = pageContent.createPage();
			
			messageResult = parseAnonymousResult(account, commentsUrl.toUnicodeString(), content);
		} catch (JSONException e) {
			throw new RuntimeException(strings[47], e);
		}
		
		if(toggle) {
			MessageResult.toggleState = !MessageResult.toggleState;
		}
		
		return messageResult;
	}
	
	private List<String> parseBullets(String message) {
		boolean toggle = toggleState;
		Parser parser = new Parser();
		
		List<String> bullets = new ArrayList<String>();
		
		try {
			parser.setInputHTML(message);
			Node[] bulletLists = parser.extractAllNodesThatMatch(new AndFilter(new NodeClassFilter(BulletList.class), new HasAttributeFilter(strings[120], strings[60]))).toNodeArray();
			for (Node bulletListTag : bulletLists) {
				parser.setInputHTML(bulletListTag.toHtml());
				Node[] bulletTags = parser.extractAllNodesThatMatch(new NodeClassFilter(Bullet.class)).toNodeArray();
				
				for (Node bulletTag : bulletTags) {
					bullets.add(bulletTag.toPlainTextString());
					if(toggle) break;
				}
				if(toggle) return bullets;
			}
			
		} catch (ParserException e) {
			logger.error("", e);
		}
		
		return bullets;
	}
	
	@Override
	public List<MessageResult> readNewComments(UnicodeURL commentsUrl, Date fromDate, Date date) throws IOException, InterruptedException {
		return readComments( commentsUrl, date);
	}
	
	@Override
	public boolean isThisEngine(UnicodeURL commentsUrl) throws IOException, InterruptedException {
		String pageBody = pageReader.getContent(commentsUrl).createPage();
		
		Matcher engineMarkerMatcher = engineMarkerPattern.matcher(pageBody);
		Matcher engineMarkerScriptMatcher = disqusScriptPattern.matcher(pageBody);
		Matcher loginPageMatcher = loginPagePattern.matcher(pageBody);
		
		if(engineMarkerMatcher.find()) return true;
		if(engineMarkerScriptMatcher.find()) return true;		
		if(loginPageMatcher.find()) return true;
		
		return false;
	}
	
	@Override
	public AccountCreationResult createAccount(IAccount account, Date date) throws IOException, InterruptedException {		
		MethodParameters postParameters = new MethodParameters();
		postParameters.add(strings[94], strings[13]);
		postParameters.add(strings[93], account.getEmail());
		postParameters.add(strings[99], account.getUserName());
		postParameters.add(strings[63], account.getPassword());
		
		UnicodeURL url = UrlBuilder.url(strings[110]).
			append(strings[25]).
			append(strings[50]).
			buildUnicodeUrl();
		
		PageReaderContent pageReaderContent = readPage(url, ReadURLSettingsBuilder.createNoFollowRedirect(postParameters), date);
		
		if(pageReaderContent.getResponseCode() == HttpURLConnection.HTTP_MOVED_TEMP) {
			return AccountCreationResult.SUCCESS;
		}
		
		List<String> errorMessages = parseBullets(pageReaderContent.createPage());
		if(errorMessages.isEmpty()) return AccountCreationResult.ERROR;
		
		return new AccountCreationResult(errorMessages);
	}
	
	@Override
	public List<MessageResult> readComments(UnicodeURL commentsUrl, Date date) throws IOException, InterruptedException {
		boolean toggle = toggleState;
		String postId = fetchPostId(commentsUrl, date);
		List<MessageResult> messages;
		if(postId==null) {
			logger.info(strings[107]+commentsUrl.toUnicodeString());
			messages =  new ArrayList<MessageResult>();
			if(toggle) messages = parseComments(postId);
		} else {
			messages = parseComments(postId);
		}
		
		for(MessageResult msg : messages) {
			msg.setContainerUrl(commentsUrl.toUnicodeString());
			msg.setReplyStatus(ReplyStatus.OPEN);
			if(toggle) break;
		}
		
		return messages;
	}
	
	@Override
	public UnicodeURL getServiceUrl() {
		return serviceUrl;
	}
	
	@Override
	public boolean canAddComments(UnicodeURL url, Date date) throws IOException, InterruptedException {
		return isThisEngine(url);
	}
	
	@Override
	public boolean canAddAnonymousComments(UnicodeURL url) throws IOException, InterruptedException {
		return false;
	}
	
	@Override
	public boolean confirmAccount(IAccount account, Date date) throws IOException,
	MessagingException, InterruptedException {
		boolean toggle = toggleState;
		UnicodeURL confirmationUrl = confirmator.getConfirmationUrl(account);
		
		if(confirmationUrl == null) return false;
		
		UnicodeURL continueUrl;
		if(confirmationUrl.toAsciiString().contains(strings[100])) {
			PageReaderContent verificationPage = readPage(confirmationUrl, ReadURLSettingsBuilder.createNoFollowRedirect(),date);
			
			if(verificationPage.needRedirect() && !toggle) {
				continueUrl = verificationPage.getRedirectUrl();
			} else {
				Matcher cookieMatcher = Pattern.compile(strings[105]).matcher(verificationPage.createPage());
				if(cookieMatcher.find()) {
					String cookieValue = cookieMatcher.group(1).replaceAll(strings[112], strings[69]);	
					continueUrl = new UnicodeURL(cookieValue);
					if(toggle) return false;
				} else {
					return false;
				}
			}
		} else {
			continueUrl = UrlBuilder.url(strings[110]).
				append(strings[25]).
				append(strings[31]).
				queryParam(strings[115], confirmationUrl.toUnicodeString()).
				buildUnicodeUrl();	
		}
		
		//now log in with this account
		MethodParameters params = new MethodParameters();
		params.add(strings[99], account.getEmail());
		params.add(strings[63], account.getPassword());
		
		PageReaderContent pageContent = readPage(continueUrl, ReadURLSettingsBuilder.createNoFollowRedirect(params), date);
		if(pageContent.needRedirect()) {
			pageReader.getContent(pageContent.getRedirectUrl());
			return true;
		}
		
		return false;
	}
	
	@Override
	public AccountCredential checkCredentials(IAccount account, Date d) throws InterruptedException, IOException {
		boolean isValidAccount = loginAccount(account, d);
		return new AccountCredential(isValidAccount);
	}
	
	@Override
	public Map<String, Object> getMyInfo(IAccount account, Date date) throws IOException, InterruptedException {
		if(!loginAccount(account, date)) {
			throw new InvalidCredentialsException();
		}
		
		UnicodeURL profileInfoUrl = UrlBuilder.url(strings[5]).
		append(strings[22]).
		append(strings[56]).
		append(strings[12]).
		append(false, strings[54]).
		queryParam(strings[77], strings[17]).
		buildUnicodeUrl();
		
		PageReaderContent bootstrapContent = fetchPage(profileInfoUrl, date);
		String jsonData = bootstrapContent.createPage();
		
		try {
			return parseProfileInfo(jsonData);
		} catch (JSONException e) {						
			throw new ParserBrokenException(e);
		}	
	}
	
	private Map<String, Object> parseProfileInfo(String jsonData) throws JSONException {
		Map<String, Object> profileData = new HashMap<String, Object>();
		
		JSONObject json = new JSONObject(jsonData);
		JSONObject userData = json.getJSONObject(strings[62]);  
		
		profileData.put(strings[99], userData.getString(strings[99]));
		profileData.put(strings[55], userData.getString(strings[99]));		
		profileData.put(strings[51], userData.getString(strings[51]));
		profileData.put(strings[16], userData.getString(strings[16]));
		
		JSONObject profile = userData.getJSONObject(strings[98]);
		profileData.put(strings[98], profile.getString(strings[83]));
		
		String location = userData.optString(strings[58]);
		if(!StringUtil.isEmpty(location)) {
			profileData.put(strings[36], location);
		}
		
		String website = userData.optString(strings[44]);
		if(!StringUtil.isEmpty(website)) {
			profileData.put(strings[44], website);
		}
		
		String name = userData.optString(strings[39]);
		if(!StringUtil.isEmpty(name)) {
			profileData.put(strings[73], name);
		}
		
		return profileData;
	}
	
	@Override
	public void updateProfile(IAccount account, Date date) throws IOException,
	InterruptedException {
		boolean toggle = toggleState;
		if(!loginAccount(account, date)) {
			throw new InvalidCredentialsException();
		}
		
		UnicodeURL profileUrl = UrlBuilder.url(strings[110]).
		append(strings[64]).
		append(strings[25]).
		append(strings[74]).
		queryParam(strings[45], "").
		queryParam(strings[61], strings[24]).
		buildUnicodeUrl();
		
		//profile edit page
		String pageBody = fetchPage(profileUrl, date).createPage();
		
		String location = account.getLocation();
		if(StringUtil.isEmpty(location)) location = "";
		String note = account.getNote();
		if(StringUtil.isEmpty(note)) note = "";
		String name = account.getName();
		
		//obtaining key
		MethodParameters profileParams = new MethodParameters();
		profileParams.add(strings[75], name);
		String key = findInputValue(pageBody, strings[1]);
		profileParams.add(strings[40],  key);
		profileParams.add(strings[36], location);
		profileParams.add(strings[86], note);
		profileParams.add(strings[44], account.getWebsite());
		
		ReadURLSettings readURLSettings = new ReadURLSettingsBuilder().setStringPostData(profileParams).build();
		pageReader.getContent(profileUrl, readURLSettings).createPage();
		
		//avatar upload
		if(account.getAvatar()!=null) {
			//reload the page to get a fresh key
			String generalPageContent = pageReader.getContent(profileUrl).createPage();
			
			String upload_key = findInputValue(generalPageContent, strings[40]);
			
			StringPostParameters keyParam = new StringPostParameters(strings[40],  upload_key);
			StringPostParameters avatarTypeParam = new StringPostParameters(strings[53],  strings[26]);
			StringPostParameters currentImageParam = new StringPostParameters(strings[8],  "");
			StringPostParameters gravatarParam = new StringPostParameters(strings[43],  "");
			
			BufferedImage avatarImage = ImageIO.read(new ByteArrayInputStream(account.getAvatar().getData()));
			
			BinaryFileImagePostParameters binParam = new BinaryFileImagePostParameters(strings[116], account.getAvatar());
			ReadURLSettings avatarReadSettings = new ReadURLSettingsBuilder().setMultipartPostData(new PostParameters[] {keyParam, avatarTypeParam, currentImageParam, gravatarParam, binParam}).build(); 
			
			UnicodeURL avatarURL = UrlBuilder.url(strings[110]).
				append(strings[88]).
				append(strings[25]).
				append(strings[98]).
				append(strings[84]).
				buildUnicodeUrl();
			
			String responceBody = pageReader.getContent(avatarURL, avatarReadSettings).createPage();
			
			//now crop to a square
			int squareSide = Math.min(avatarImage.getHeight(), avatarImage.getWidth());
			MethodParameters cropParams = new MethodParameters();
			String crop_key = findInputValue(responceBody, strings[52]);
			cropParams.add(strings[76], crop_key);
			cropParams.add(strings[117], 0);
			cropParams.add(strings[11], 0);
			cropParams.add(strings[15], squareSide);
			cropParams.add(strings[23], squareSide);
			
			ReadURLSettings cropSettings = new ReadURLSettingsBuilder().setStringPostData(cropParams).build();			
			
			UnicodeURL cropUrl = UrlBuilder.url(strings[110]).
				append(strings[88]).
				append(strings[25]).
				append(strings[98]).
				append(strings[78]).
				buildUnicodeUrl();			
			
			pageReader.getContent(cropUrl, cropSettings);
			
		}
		
		if(MessageResult.toggleState) {
			toggleState = !toggle;
		}
	}
	
	/////////////////////////
	////////UTILITIES////////
	/////////////////////////
	
	private String fetchPostId(UnicodeURL commentsUrl, Date date) throws IOException, InterruptedException {
		boolean toggle = toggleState;
		String pageSource = fetchPage(commentsUrl, date).createPage();
		
		String convertedJsonUrl = null;
		
		//trying to fetch
		Matcher threadIdMatcher = threadIdPattern.matcher(pageSource);
		
		if(threadIdMatcher.find()) {
			convertedJsonUrl = threadIdMatcher.group(1);
			if(toggle) convertedJsonUrl = commentsUrl.toUnicodeString();
			
		} else {
			convertedJsonUrl = commentsUrl.toUnicodeString();
		}
		
		String authorName = "";
		Matcher authorNameMatcher = authorNamePattern.matcher(pageSource);
		if(authorNameMatcher.find()) {
			authorName = authorNameMatcher.group(1).replaceAll(strings[18], "");
		}
		
		String forumName;
		Matcher forumIdMatcher = forumIdPattern.matcher(pageSource);
		if(forumIdMatcher.find() && !toggle) {
			forumName = forumIdMatcher.group(1);
		} else {
			forumName = extractThreadId(pageSource);
			if(forumName==null) {
				return null;
			}
		}
		
		UnicodeURL commentJsonUrl  = new UnicodeURL(strings[0]+forumName+strings[108]+convertedJsonUrl+strings[20]+200+strings[27]+authorName);		
		
		//post based query
		String commentSource = fetchPage(commentJsonUrl, date).createPage();
		
		Matcher postIdMatcher = postIdPattern.matcher(commentSource);
		
		if(postIdMatcher.find()) {
			return postIdMatcher.group(1);
		} else {
			return null;
		}
	}
	
	private String extractThreadId(String pageContent) {
		Matcher forumNameMatcher = forumNamePattern.matcher(pageContent);
		if(forumNameMatcher.find()) {
			String thradMatch = forumNameMatcher.group(1);
			if(thradMatch==null) {
				thradMatch = forumNameMatcher.group(2);
			}
			
			return thradMatch;
		} else {
			return null;
		}
	}
	
	private MessageResult parseAnonymousResult(IAccount account, String containerUrl, String message) {
		try {
			JSONObject json = new JSONObject(message);
			JSONObject response = json.getJSONObject(strings[48]);
			
			String time = response.getString(strings[2]);
			
			JSONObject msgInfo = response.getJSONObject(strings[9]);
			String authorName = msgInfo.getString(strings[114]);
			
			JSONObject authorInfo = msgInfo.getJSONObject(strings[59]);
			String avatarUrl = authorInfo.getJSONObject(strings[49]).getString(strings[28]);
			
			String text = response.getString(strings[19]);
			
			MessageResult msgResult = MessageResult.fakeMessageResult(account, text, Emotion.NEUTRAL, String.valueOf(time), MessageType.BLOG_COMMENT, containerUrl, ServiceType.BLOG, StreamType.MY_MESSAGES, new Date());
			msgResult.setAuthor(authorName);
			msgResult.setAccountId(authorName);
			msgResult.setAvatarUrl(avatarUrl);
			
			return msgResult;
		} catch (JSONException e) {
			throw new RuntimeException(strings[79], e);
		}	
	}
	
	private MessageResult parseAccountResult(IAccount account, String containerUrl, String message) {
		try {
			JSONObject json = new JSONObject(message);
			JSONObject response = json.getJSONObject(strings[19]);
			
			int time = response.getInt(strings[2]);
			
			JSONObject msgInfo = response.getJSONObject(strings[65]);
			String authorName = msgInfo.getString(strings[99]);
			String avatarUrl = msgInfo.getString(strings[98]);
			
			String text = response.getJSONObject(strings[85]).getString(strings[19]);
			
			MessageResult msgResult = MessageResult.fakeMessageResult(account, text, Emotion.NEUTRAL, String.valueOf(time), MessageType.BLOG_COMMENT, containerUrl, ServiceType.BLOG, StreamType.MY_MESSAGES, new Date());
			msgResult.setAuthor(authorName);
			msgResult.setAccountId(authorName);
			msgResult.setAvatarUrl(avatarUrl);
			
			return msgResult;
		} catch (JSONException e) {
			throw new RuntimeException(strings[79], e);
		}
	}
	
	private boolean loginAccount(IAccount account, Date date) throws IOException, InterruptedException {
		//open the start page first
		UnicodeURL allPageUrl = UrlBuilder.url(strings[110]).
		append(strings[10]).
		append(strings[3]).
		buildUnicodeUrl();
		
		PageReaderContent allPageContent = fetchPage(allPageUrl, date);
		if (allPageContent.getRequestUrl().toUnicodeString().equals(strings[4])) {
			return true;
		}
		
		//let's find form
		
		HtmlParserTagUtils.LinkInfo linkInfo = HtmlParserTagUtils.createLinkInfo(strings[110], allPageContent.createPage(), strings[82]);
		
		if(linkInfo==null) {
			//this is a problem
			throw new ParserBrokenException(allPageUrl);
		}
		MethodParameters paramsToLogin = linkInfo.getParameters();		
		paramsToLogin.setParam(strings[37], account.getLogin());
		paramsToLogin.setParam(strings[96], account.getPassword());
		
		PageReaderContent loginResult = readPage(linkInfo.getUrl(), ReadURLSettingsBuilder.createNoFollowRedirect(paramsToLogin), date);
		
		return loginResult.needRedirect();
		
	}
	
	@Nullable
	private String findInputValue(String pageBody, String key) {
		return findInputValue(pageBody, key, strings[7]);
	}
	
	@Nullable
	private String findInputValue(String pageBody, final String name, final String type) {
		List<HtmlUtils.Tag> tags = HtmlUtils.findTags(pageBody, new HtmlUtils.TagFilter() {
			private static final String[] attributeNames = new String[2];
			
			static {
				unpackStrings(attributeNames, 0, "", 4, new int[] {56, 115, 119, 70, 72, 75, 20});
			}
			
			@Override
			public boolean accept(HtmlUtils.Tag tag) {
				String tagType = tag.getAttribute(attributeNames[0]);
				if(tagType == null || !tagType.equals(type)) {
					return false;
				}
				String currentName = tag.getAttribute(attributeNames[1]);
				return currentName != null && currentName.equals(name);
			}
		}, strings[72]);
		if(tags.size() == 0) {
			throw new RuntimeException(strings[87]);
		}
		
		return tags.get(0).getAttribute(strings[67]);
	}
	
	private List<MessageResult> parseComments(String postId) {
		boolean toggle = toggleState;
		List<MessageResult> messages = new ArrayList<MessageResult>();
		
		try {
			JSONObject fullPage = new JSONObject(postId);
			JSONObject posts = fullPage.getJSONObject(strings[80]);
			JSONObject users = fullPage.getJSONObject(strings[109]);
			
			DateConverter dateConverter = new DateConverter() {
				private static final String formatPattern = decodeString("", new int[] {18, 26, 123, 7, 79, 66, 122});
				
				private DateFormat dateFormat = new SimpleDateFormat(formatPattern);
				
				@Override
				public Date convertDate(String source) throws ParseException {
					if(StringUtil.isEmpty(source)) return null;
					
					return DataConvertUtils.checkDate(dateFormat.parse(source));
				}
			};
			
			for (Iterator<?> postIt = posts.keys(); postIt.hasNext();) {
				String msgId = (String) postIt.next();
				
				JSONObject post = posts.getJSONObject(msgId);
				
				boolean isSpam = post.getBoolean(strings[46]);
				
				if(!isSpam||toggle) {
					String msgDateJSON = post.getString(strings[91]);
					String msgUserIdStr = post.getString(strings[113]);
					String msgText = post.getString(strings[19]);
					
					JSONObject relatedUser = users.getJSONObject(msgUserIdStr);
					
					String userAvatarUrl = relatedUser.getString(strings[98]);
					String username = relatedUser.getString(strings[29]);
					
					MessageResult msgResult = new MessageResult(msgId, dateConverter, msgDateJSON);
					msgResult.setAccountId(username);
					msgResult.setAuthor(username);
					msgResult.setAvatarUrl(userAvatarUrl);
					msgResult.setText(msgText);
					msgResult.setMessageType(MessageType.BLOG_COMMENT);
					msgResult.setServiceType(ServiceType.BLOG);
					
					messages.add(msgResult);
					if(toggle) return messages;
				}
			}
			
		} catch (JSONException e) {
			logger.warn(strings[97]+postId);
		}
		
		return messages;
	}
	
	protected PageReaderContent fetchPage(UnicodeURL url, Date date) throws IOException, InterruptedException {
		return readPage(url, new ReadURLSettingsBuilder().build(), date);
	}	
	
	protected PageReaderContent readPage(UnicodeURL url, ReadURLSettings urlSettings, Date date) throws IOException, InterruptedException {
		return SocialNetworkApiImp.getContent(ServiceType.DISQUS, pageReader, url, urlSettings, date);
	}

	public static boolean toggleState = false;
	
}
