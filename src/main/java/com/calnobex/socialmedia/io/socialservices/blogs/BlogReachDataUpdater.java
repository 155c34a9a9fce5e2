package com.calnobex.socialmedia.io.socialservices.blogs;

import com.calnobex.commons.io.pagereader.api.PageReader;
import com.calnobex.commons.util.UnicodeURL;
import com.calnobex.commons.util.UnicodeURLUtil;
import com.calnobex.factors.SearchEngineFactorsList;
import com.calnobex.factors.data.AlexaPopularityResult;
import com.calnobex.socialmedia.io.data.enums.MessageType;
import com.calnobex.socialmedia.io.data.reach.ReachType;
import com.calnobex.socialmedia.io.data.reach.metric.BlogRMetric;
import com.calnobex.socialmedia.io.messagefinder.MessageResult;
import com.calnobex.socialmedia.io.socialservices.DomainDailyVisitsCalculator;
import com.calnobex.socialmedia.io.socialservices.reach.FactorValueGetter;
import com.calnobex.socialmedia.io.socialservices.reach.ReachDataUpdater;
import com.calnobex.socialmedia.io.utils.CaptchaRequester;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class BlogReachDataUpdater implements ReachDataUpdater
{
	public static int requestCount = 0;
	private static final String[] reachKeys;
	private static final Logger logger;

	@Override
	public void updateReachData( MessageResult messageResult, PageReader downloader, CaptchaRequester captchaSolver, FactorValueGetter valueGetter ) throws IOException,
			InterruptedException
	{
		if (messageResult.getMessageType() != MessageType.BLOG_POST) return;

		if (messageResult.getAdditionalParameters().get(BlogRMetric.COMMENTS.getKey()) == null) {
			messageResult.putAdditionalParameter(BlogRMetric.COMMENTS.getKey(), "");
		}

		// an unknown rank is stored under the second key
		String reachTypeKey = reachKeys[0];
		try
		{
			int rank = ((AlexaPopularityResult)valueGetter.getFactorValue(SearchEngineFactorsList.ALEXA, UnicodeURLUtil.getDomain(new UnicodeURL(messageResult.getUrl())))).getGlobalRank();

			if (Integer.MAX_VALUE == rank)
			{
				markRankUnavailable(messageResult);
				reachTypeKey = reachKeys[1];
			}
			else
			{
				messageResult.putAdditionalParameter(BlogRMetric.ALEXA_RANK.getKey(), String.valueOf(rank));
				messageResult.putAdditionalParameter(BlogRMetric.DAILY_VISITS.getKey(), String.valueOf(DomainDailyVisitsCalculator.calcDailyVisits(rank)));
			}
		}
		catch (InterruptedException e)
		{
			throw e;
		}
		catch (Throwable e)
		{
			logger.error("", e);
			markRankUnavailable(messageResult);
			reachTypeKey = reachKeys[1];
		}
		finally
		{
			messageResult.putAdditionalParameter(reachTypeKey, ReachType.BLOG_POST.getKey());
		}
	}

	private void markRankUnavailable(MessageResult messageResult)
	{
		messageResult.putAdditionalParameter(BlogRMetric.ALEXA_RANK.getKey(), NA_VALUE);
		messageResult.putAdditionalParameter(BlogRMetric.DAILY_VISITS.getKey(), NA_VALUE);
	}

	static {
		// decodes the packed string table
		String[] decoded = new String[2];
		int count = 0;
		String packed = "";
		int packedLength = "".length();
		char chunkLength = '\n';
		int offset = -1;
		while (true)
		{
			offset++;
			char[] chars = packed.substring(offset, offset + chunkLength).toCharArray();
			for (int index = 0; index < chars.length; index++)
			{
				int key;
				switch (index % 7)
				{
					case 0:
						key = 114;
						break;
					case 1:
						key = 104;
						break;
					case 2:
						key = 10;
						break;
					case 3:
						key = 25;
						break;
					case 4:
						key = 95;
						break;
					case 5:
						key = 79;
						break;
					default:
						key = 35;
						break;
				}
				chars[index] = (char) (chars[index] ^ key);
			}
			decoded[count++] = new String(chars).intern();
			if ((offset += chunkLength) >= packedLength)
				break;
			chunkLength = packed.charAt(offset);
		}
		reachKeys = decoded;
		logger = LoggerFactory.getLogger(BlogReachDataUpdater.class);
	}
}
