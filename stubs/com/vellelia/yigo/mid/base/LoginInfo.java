/* Stand-in for the platform's login request, not part of the plug-in. */
package com.vellelia.yigo.mid.base;

import java.util.Map;

public class LoginInfo {
	private final String userCode;
	private int mode;
	private String tempClientID;
	private Map<String, Object> paras;

	public LoginInfo(String userCode) {
		this.userCode = userCode;
	}

	public String getUserCode() {
		return userCode;
	}

	public void setMode(int mode) {
		this.mode = mode;
	}

	public void setTempClientID(String tempClientID) {
		this.tempClientID = tempClientID;
	}

	public void setParas(Map<String, Object> paras) {
		this.paras = paras;
	}
}
