/*
 * Fills reach metrics for forum posts. It looks up the global rank of the post's domain through
 * the factor getter. It stores that rank, and a daily-visits estimate derived from it, as
 * additional parameters on the message result, and it tags every forum post result with the forum
 * reach type. Results of other message types are left unchanged. When the rank is missing or the
 * lookup fails, both metrics get the not-available value instead.
 */
package com.calnobex.socialmedia.io.socialservices.forums;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.UnicodeURLUtil;
import com.calnobex.factors.SearchEngineFactorsList;
import com.calnobex.factors.data.AlexaPopularityResult;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.ForumRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.DomainDailyVisitsCalculator;
import com.calnobex.socialmedia.io.socialservices.reach.FactorValueGetter;
import com.calnobex.socialmedia.io.socialservices.reach.ReachDataUpdater;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ForumReachDataUpdater implements ReachDataUpdater {

	private static final Logger log = LoggerFactory.getLogger(ForumReachDataUpdater.class);
	
	@Override
	public void updateReachData(MessageResult messageResult, PageReader reader, CaptchaRequester captchaRequester,
			FactorValueGetter factorValueGetter) throws IOException, InterruptedException {
		if (messageResult.getMessageType() != MessageType.FORUM_POST) {
			return;
		}

		// the unranked case stores the reach type under the second key
		String reachTypeParameter = Keys[0];
		try {
			AlexaPopularityResult alexaPopularityResult = (AlexaPopularityResult) factorValueGetter.getFactorValue(SearchEngineFactorsList.ALEXA,
					UnicodeURLUtil.getDomain(new UnicodeURL(messageResult.getUrl())));
			int alexaRank = alexaPopularityResult.getGlobalRank();

			// Integer.MAX_VALUE is treated as "no rank", so no visits estimate is computed from
			// it.
			if (Integer.MAX_VALUE == alexaRank) {
				putNotAvailableValues(messageResult);
				reachTypeParameter = Keys[1];

				// The finally block still runs after this return, so it writes the reach type
				// under the key just reassigned.
				return;
			}

			messageResult.putAdditionalParameter(ForumRMetric.ALEXA_RANK.getKey(), String.valueOf(alexaRank));
			messageResult.putAdditionalParameter(ForumRMetric.DAILY_VISITS.getKey(), 
					String.valueOf(DomainDailyVisitsCalculator.calcDailyVisits(alexaRank)));
		} catch (Throwable e) {
			log.error("", e);
			putNotAvailableValues(messageResult);
		} finally {
			// Runs on every exit path for a forum post, so the reach type is recorded whether the
			// rank was found, missing or failed.
			messageResult.putAdditionalParameter(reachTypeParameter, ReachType.FORUM.getKey());
		}
	}

	/**
	 * Writes the not-available marker under both metric keys, so callers see the same two keys as
	 * in the ranked case.
	 */
	private void putNotAvailableValues(MessageResult messageResult) {
		messageResult.putAdditionalParameter(ForumRMetric.ALEXA_RANK.getKey(), NA_VALUE);
		messageResult.putAdditionalParameter(ForumRMetric.DAILY_VISITS.getKey(), NA_VALUE);
	}
	
	/**
	 * Reach-type parameter keys, filled by the static block: index 0 is used for ranked or failed
	 * lookups, index 1 for unranked domains.
	 */
	private static final String[] Keys;
	
	
	static
	{
		// Decodes the string table: length-prefixed parts, each XOR-ed with a 7-step key.
		String[] decoded = new String[2];
		int count = 0;
		String data = "";
		int dataLength = data.length();
		int partLength = 10;
		int index = -1;
		while (true) {
			index++;
			char[] chars = data.substring(index, index + partLength).toCharArray();
			for (int i = 0; i < chars.length; i++) {
				chars[i] = (char) (chars[i] ^ cipherKeyAt(i));
			}
			decoded[count++] = new String(chars).intern();
			if ((index += partLength) < dataLength) {
				partLength = data.charAt(index);
				continue;
			}
			break;
		}
		Keys = decoded;
	}

	/**
	 * The key repeats every seven positions, so position 9 uses the same value as position 2.
	 */
	private static int cipherKeyAt(int position) {
		switch (position % 7) {
			case 0:
				return 113;
			case 1:
				return 80;
			case 2:
				return 24;
			case 3:
				return 68;
			case 4:
				return 10;
			case 5:
				return 56;
			default:
				return 27;
		}
	}

}
