package com.calnobex.socialmedia.io.socialservices.facebook.reach;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;

/**
 * Class to store page reach statistics
 */
public class PageReachData {
	
	private int likesCount;
	
	public PageReachData(int likesCount) {
		boolean flag = PersonaReachData.flowFlag;
		this.likesCount = likesCount;
		if (MessageResult.flowFlag) {
			PersonaReachData.flowFlag = !flag;
		}
	}

	/**
	 * @return likes count - number of persons which like this page
	 */
	public int getLikesCount() {
		return likesCount;
	}

}
