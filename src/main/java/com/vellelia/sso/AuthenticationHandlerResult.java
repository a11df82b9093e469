/*
 * Outcome passed from a handler to LoginFilter: hasClientID marks a finished login, and
 * existFilter marks a response the handler already sent.
 */
package com.vellelia.sso;

public class AuthenticationHandlerResult {
	private boolean hasClientID = false;
	private boolean existFilter = false;
	
	public AuthenticationHandlerResult() {}

	public boolean isHasClientID() {
		return hasClientID;
	}

	public void setHasClientID(boolean hasClientID) {
		this.hasClientID = hasClientID;
	}

	public boolean isExistFilter() {
		return existFilter;
	}

	public void setExistFilter(boolean existFilter) {
		this.existFilter = existFilter;
	}

	
	
}
