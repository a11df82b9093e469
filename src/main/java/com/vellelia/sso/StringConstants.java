/*
 * Keys looked up in SysPara for the SSO settings. CLIENT_ID is also the name of the client-ID
 * cookie and request parameter.
 */
package com.vellelia.sso;

public class StringConstants {

	/** 应用ID **/
	public static final String CLIENT_ID = "clientID";
	/** 应用密钥 **/
	public static final String CLIENT_SECRET = "clientSecret";
	/** 回调地址 **/
	public static final String REDIRECT_URL = "redirectURL";
	/** 认证地址 **/
	public static final String AUTH_URL = "authURL";
	
}
