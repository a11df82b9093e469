/*
 * Holds one client's sign-in result: the OAuth tokens, the user's email and when the token ends.
 * The tests store one per client ID with TokenHelper.putToken and read it back with getToken.
 */
package com.vellelia.sso.cache;

import java.util.Date;

public class TokenInfo {
	private String accessToken;
	private String refreshToken;
	private String email;
	/**
	 * The tests give a date one second in the past to mark a token that has already ended.
	 */
	private Date endDate;

	public String getAccessToken() {
		return accessToken;
	}

	public void setAccessToken(String accessToken) {
		this.accessToken = accessToken;
	}

	public void setRefreshToken(String refreshToken) {
		this.refreshToken = refreshToken;
	}

	public String getEmail() {
		return email;
	}

	public void setEmail(String email) {
		this.email = email;
	}

	public Date getEndDate() {
		return endDate;
	}

	public void setEndDate(Date endDate) {
		this.endDate = endDate;
	}
}
