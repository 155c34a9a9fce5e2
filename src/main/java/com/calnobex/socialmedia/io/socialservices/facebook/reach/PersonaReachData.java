/*
 * Holds one persona's friends count, fixed at construction; the API parser stores -2 when a lookup
 * fails, and the content parser always stores -1.
 */
package com.calnobex.socialmedia.io.socialservices.facebook.reach;

import com.calnobex.socialmedia.io.messagefinder.MessageResult;

public class PersonaReachData {
	
	private int friendsCount;
	public static boolean flowFlag;
	
	public PersonaReachData(int friendsCount) {
		boolean flag = PersonaReachData.flowFlag;
		this.friendsCount = friendsCount;
		if (flag) {
			MessageResult.flowFlag = !MessageResult.flowFlag;
		}
	}

	/**
	 * @return the friendsCount
	 */
	public int getFriendsCount() {
		return friendsCount;
	}
	
}
