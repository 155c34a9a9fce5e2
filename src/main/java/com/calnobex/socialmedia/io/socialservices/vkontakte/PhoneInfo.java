/*
 * Immutable holder for two phone-number fragments, a start and an end, set once in the constructor
 * and read back through getters.
 */
package com.calnobex.socialmedia.io.socialservices.vkontakte;

public class PhoneInfo {
	private final String phoneStart;
	private final String phoneEnd;

	public PhoneInfo(String phoneStart, String phoneEnd) {
		this.phoneStart = phoneStart;
		this.phoneEnd = phoneEnd;
	}

	public String getPhoneStart() {
		return phoneStart;
	}

	public String getPhoneEnd() {
		return phoneEnd;
	}
}
