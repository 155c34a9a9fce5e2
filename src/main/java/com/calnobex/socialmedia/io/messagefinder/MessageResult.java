/*
 * Holds one found social-media message and its metadata. It is filled through setters after one of
 * two public constructors, or built whole by fakeMessageResult from an account's own data. A few
 * fixed strings (the default author, the page-message marker key, and text used by toString and an
 * assertion) are decoded once at class load into STRINGS, before any constant or instance uses
 * them. Equality and hashing depend on the URL alone, DATE_COMPARATOR orders by date with missing
 * dates first, and createCopy duplicates every instance field into a new object.
 */
package com.calnobex.socialmedia.io.messagefinder;

import com.calnobex.commons.util.BinaryFile;
import com.calnobex.commons.util.StringUtil;
import com.calnobex.socialmedia.io.data.IAccount;
import com.calnobex.socialmedia.io.data.ISearchObject;
import com.calnobex.socialmedia.io.data.enums.Emotion;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.enums.ReplyStatus;
import com.calnobex.socialmedia.io.data.enums.ServiceType;
import com.calnobex.socialmedia.io.data.enums.StreamType;
import com.calnobex.socialmedia.io.utils.DateConverter;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringEscapeUtils;
import org.jetbrains.annotations.Nullable;

public class MessageResult {

	private String id;
	private String parentId;
	private String url;
	private String text;
	private Date date;
	private String author;
	private String avatarUrl;
	private String recipientAccountId;
	private String containerText;
	private String containerUrl;
	private StreamType streamType;
	private ServiceType serviceType;
	private MessageType messageType;
	private Emotion emotion;
	private String accountId;
	private boolean premoderated;
	private boolean canFavorite;
	private String recipientName;
	private ReplyStatus replyStatus;
	private ISearchObject searchObject;
	private boolean firstMessageOfContainer;
	/**
	 * Free-form extra values, which also carry the page-message marker written by setPageMessage,
	 * so copies and callers of getAdditionalParameters see it. It is null on objects built by the
	 * private constructor until createCopy assigns it.
	 */
	private Map<String, String> additionalParameters;
	private boolean isVerified;
	private String recipientAvatarUrl;

	public static boolean debugFlag, toggleState, flowFlag, stateFlag, disabledFlag, toggleFlag;
	private static final String[] STRINGS;

	static {
		String[] strings = new String[7];
		int count = unpack("", strings, 0);
		unpack("", strings, count);
		STRINGS = strings;
	}

	/**
	 * Must stay below the static block: static initializers run in textual order, so moving this
	 * up would read STRINGS while it is still null.
	 */
	public static final String UNKNOWN_USERNAME_STRING = STRINGS[5];

	//In some places creation date doesn't provided. We put this date to indicate that we are using fake creation date
	public static final Date UNKNOWN_CREATED_DATE = new Date(0L);

	/**
	 * Messages without a date sort before dated ones, and two undated ones tie. For example,
	 * comparing null with any date returns -1, so an ascending sort lists undated messages first.
	 * UNKNOWN_CREATED_DATE is an ordinary Date and sorts as the epoch, not as null.
	 */
	public static final Comparator<MessageResult> DATE_COMPARATOR = (o1, o2) -> {
		Date d1 = o1.getDate();
		Date d2 = o2.getDate();
		if (d1 == null && d2 == null) {
			return 0;
		}

		if (d1 == null) {
			return -1;
		}

		if (d2 == null) {
			return 1;
		}
		return d1.compareTo(d2);
	};

	// Splits a packed string into chunks, each preceded by its length char, and decodes them into target
	private static int unpack(String packed, String[] target, int count) {
		int length = packed.length();
		char chunkLength = '\u0017';
		// pos starts at -1 so the increment at the top of the loop lands on 0 for the first chunk.
		// For later chunks it steps past the length character just read. The returned count is the
		// next free index, so the second call appends after the first.
		int pos = -1;
		while (true) {
			pos++;
			target[count++] = decode(packed.substring(pos, pos + chunkLength));
			if ((pos += chunkLength) >= length) {
				return count;
			}
			chunkLength = packed.charAt(pos);
		}
	}

	/**
	 * XORs each character with one of seven masks picked by its position modulo 7, so the pattern
	 * repeats every seven characters. The result is interned so equal decoded strings share one
	 * instance.
	 */
	private static String decode(String chunk) {
		char[] chars = chunk.toCharArray();
		for (int index = 0; index < chars.length; index++) {
			int mask;
			switch (index % 7) {
				case 0:
					mask = 95;
					break;
				case 1:
					mask = 9;
					break;
				case 2:
					mask = 22;
					break;
				case 3:
					mask = 5;
					break;
				case 4:
					mask = 59;
					break;
				case 5:
					mask = 72;
					break;
				default:
					mask = 83;
					break;
			}
			chars[index] = (char) (chars[index] ^ mask);
		}
		return new String(chars).intern();
	}

	/**
	 * A date that fails to parse leaves date null rather than throwing, so such a message sorts
	 * first under DATE_COMPARATOR. The author stays UNKNOWN_USERNAME_STRING until setAuthor
	 * receives a non-empty name.
	 */
	public MessageResult(String url, DateConverter converter, String dString) {
		this.author = UNKNOWN_USERNAME_STRING;
		this.url = url;
		this.additionalParameters = new HashMap<>();
		parseDate(converter, dString);
	}

	/**
	 * Unlike the other constructors, the author defaults to STRINGS[0] here. The date is stored as
	 * given, which may be null or UNKNOWN_CREATED_DATE.
	 */
	public MessageResult(String url, Date date) {
		this.author = STRINGS[0];
		this.url = url;
		this.date = date;
		this.additionalParameters = new HashMap<>();
	}

	/**
	 * Used only by createCopy, which assigns every instance field, including additionalParameters,
	 * before the object is returned.
	 */
	private MessageResult() {
		this.author = UNKNOWN_USERNAME_STRING;
	}

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public String getUrl() {
		return url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	public String getText() {
		return text;
	}

	public void setText(String text) {
		this.text = text;
	}

	public Date getDate() {
		return date;
	}

	public String getAuthor() {
		return author;
	}

	public void setAuthor(String author) {
		// Empty input keeps the current author, so the constructor default survives. Otherwise the
		// name is trimmed and HTML entities are unescaped, e.g. " Tom &amp; Co " becomes "Tom &
		// Co".
		this.author = StringUtil.isEmpty(author) ? this.author : StringEscapeUtils.unescapeHtml4(author.trim());
	}

	public String getAvatarUrl() {
		return avatarUrl;
	}

	public void setAvatarUrl(String avatarUrl) {
		this.avatarUrl = avatarUrl;
	}

	public String getRecipientAccountId() {
		return recipientAccountId;
	}

	public void setRecipientAccountId(String recipientAccountId) {
		this.recipientAccountId = recipientAccountId;
	}

	public String getContainerText() {
		return containerText;
	}

	public void setContainerText(String containerText) {
		this.containerText = containerText;
	}

	public String getContainerUrl() {
		return containerUrl;
	}

	public void setContainerUrl(String containerUrl) {
		this.containerUrl = containerUrl;
	}

	public void setStreamType(StreamType streamType) {
		this.streamType = streamType;
	}

	public StreamType getStreamType() {
		return streamType;
	}

	public void setMessageType(MessageType messageType) {
		this.messageType = messageType;
	}

	public MessageType getMessageType() {
		return messageType;
	}

	public ServiceType getServiceType() {
		return serviceType;
	}

	public void setServiceType(ServiceType serviceType) {
		this.serviceType = serviceType;
	}

	private void parseDate(DateConverter converter, String dString) {
		// Only IllegalArgumentException and ParseException are swallowed; any other exception from
		// the converter propagates out of the constructor.
		try {
			this.date = converter.convertDate(dString);
		} catch (IllegalArgumentException|ParseException ignored) {

		}
	}

	/**
	 * Builds a message for the account's own post. The service URL passed to the constructor is
	 * overwritten by setUrl(url) right after, so url is what equality uses. A null containerUrl
	 * falls back to url, the avatar URL is the avatar's file name when an avatar exists, and an
	 * empty account name leaves the constructor's default author.
	 */
	public static MessageResult fakeMessageResult(IAccount account, String text, @Nullable Emotion emotion, String url, MessageType messageType,
	                                              String containerUrl, ServiceType serviceType, StreamType streamType, Date messageCreatedDate) {
		MessageResult messageResult = new MessageResult(account.getServiceUrl().toUnicodeString(), messageCreatedDate);
		messageResult.setAccountId(account.getAccountId());
		messageResult.setText(text);
		messageResult.setEmotion(emotion);
		messageResult.setUrl(url);
		if (containerUrl != null) {
			messageResult.setContainerUrl(containerUrl);
		} else {
			messageResult.setContainerUrl(url);
		}
		BinaryFile avatar = account.getAvatar();
		if (avatar != null) {
			messageResult.setAvatarUrl(avatar.getFileName());
		}
		messageResult.setAuthor(account.getName());
		messageResult.setMessageType(messageType);
		messageResult.setServiceType(serviceType);
		messageResult.setStreamType(streamType);
		messageResult.setContainerText(text);
		// Works because the public constructor has already created additionalParameters.
		messageResult.setPageMessage(account.isPageAccount());
		return messageResult;
	}

	public void setEmotion(Emotion emotion) {
		this.emotion = emotion;
	}

	public Emotion getEmotion() {
		return emotion;
	}

	public boolean isPremoderated() {
		return premoderated;
	}

	public void setPremoderated(boolean premoderated) {
		this.premoderated = premoderated;
	}

	public String getAccountId() {
		return accountId;
	}

	public void setAccountId(String accountId) {
		this.accountId = accountId;
	}

	public ReplyStatus getReplyStatus() {
		return replyStatus;
	}

	public void setReplyStatus(ReplyStatus replyStatus) {
		this.replyStatus = replyStatus;
	}

	public ISearchObject getSearchObject() {
		return searchObject;
	}

	public void setSearchObject(ISearchObject searchObject) {
		this.searchObject = searchObject;
	}

	public boolean isCanFavorite() {
		return canFavorite;
	}

	public void setCanFavorite(boolean canFavorite) {
		this.canFavorite = canFavorite;
	}

	@Override
	public String toString() {
		// Lists each non-static field declared by the runtime class, name then value, each entry
		// ending with STRINGS[6]. getDeclaredFields gives no guaranteed order. Private fields are
		// readable because the reflection runs inside the declaring class; an access failure ends
		// the loop and returns what was built so far.
		Class<?> clazz = this.getClass();
		StringBuilder sb = new StringBuilder();
		try {
			Field[] fields = clazz.getDeclaredFields();
			for (Field f : fields) {
				if (Modifier.isStatic(f.getModifiers())) {
					continue;
				}
				Object value = f.get(this);
				sb.append("").append(f.getName()).append("").append(value).append(STRINGS[6]);
			}
		}
		catch (IllegalAccessException ignored) {
		}
		return sb.toString();
	}

	public void setRecipientName(String recipientName) {
		this.recipientName = recipientName;
	}

	public String getRecipientName() {
		return recipientName;
	}

	public void setFirstMessageOfContainer(boolean firstMessageOfContainer) {
		this.firstMessageOfContainer = firstMessageOfContainer;
	}

	public boolean isFirstMessageOfContainer() {
		return firstMessageOfContainer;
	}

	public Map<String, String> getAdditionalParameters() {
		return additionalParameters;
	}

	public void putAdditionalParameter(String key, String value) {
		// Both checks run only when the JVM enables assertions. The message places the offending
		// key between STRINGS[2] and STRINGS[4].
		assert key != null;
		assert value != null : STRINGS[2] + key + STRINGS[4];
		additionalParameters.put(key, value);
	}

	public boolean isVerified() {
		return isVerified;
	}

	public void setVerified(boolean verified) {
		this.isVerified = verified;
	}

	public String getRecipientAvatarUrl() {
		return recipientAvatarUrl;
	}

	public void setRecipientAvatarUrl(String recipientAvatarUrl) {
		this.recipientAvatarUrl = recipientAvatarUrl;
	}

	public boolean isPageMessage() {
		// A page message is one whose additional parameters contain the STRINGS[3] key. The stored
		// value is the key itself, so a present entry is never null.
		return additionalParameters.get(STRINGS[3]) != null;
	}

	public void setPageMessage(boolean isPageMessage) {
		// Putting the same key again or removing an absent one leaves the map unchanged, so
		// repeated calls give the same state.
		if (isPageMessage) {
			additionalParameters.put(STRINGS[3], STRINGS[3]);
		} else {
			additionalParameters.remove(STRINGS[3]);
		}
	}

	public MessageResult createCopy() {
		// Dates, searchObject and enum values are shared with the original rather than duplicated.
		// additionalParameters gets its own HashMap, so later puts on the copy do not touch the
		// original.
		MessageResult result = new MessageResult();

		result.id = this.id;
		result.url = this.url;
		result.text = this.text;
		result.date = this.date;
		result.author = this.author;
		result.avatarUrl = this.avatarUrl;
		result.recipientAccountId = this.recipientAccountId;
		result.containerText = this.containerText;
		result.containerUrl = this.containerUrl;
		result.streamType = this.streamType;
		result.serviceType = this.serviceType;
		result.messageType = this.messageType;
		result.emotion = this.emotion;
		result.accountId = this.accountId;
		result.premoderated = this.premoderated;
		result.canFavorite = this.canFavorite;
		result.parentId = this.parentId;
		result.recipientName = this.recipientName;
		result.replyStatus = this.replyStatus;
		result.searchObject = this.searchObject;
		result.firstMessageOfContainer = this.firstMessageOfContainer;
		result.additionalParameters = new HashMap<>(this.additionalParameters);
		result.isVerified = this.isVerified;
		result.recipientAvatarUrl = this.recipientAvatarUrl;
		return result;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (o == null || getClass() != o.getClass()) {
			return false;
		}

		MessageResult that = (MessageResult) o;

		// Identity is the URL alone: two messages with the same URL but different text or dates
		// are equal, and two with null URLs are equal too. hashCode uses the same field, so hashed
		// sets keep one message per URL.
		if (url != null ? !url.equals(that.url) : that.url != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		return url != null ? url.hashCode() : 0;
	}
}
