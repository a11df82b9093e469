/*
 * Reads the SSO server address, client ID, client secret and Yigo return address from SysPara, and
 * uses them to talk to an OAuth 2 authorization server. getAuthWebURL builds the browser redirect
 * to the authorize page and sets a "state" cookie that the callback later checks. The token,
 * user-info and logout methods call fixed paths under the server address. Every config getter
 * throws when its parameter is null or empty, so any call fails before a request is sent. Each
 * token or user-info reply is parsed as JSON and turned into an exception when it carries
 * error_description.
 */
package com.vellelia.sso;

import com.vellelia.sso.util.Base64Helper;
import com.vellelia.sso.util.HttpClientHelper;
import com.vellelia.yigo.mid.para.SysPara;

import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletResponse;

import org.jgroups.util.UUID;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthHelper {

	private static Logger logger = LoggerFactory.getLogger(AuthHelper.class);
	
	/**
	 * The returned address is the base of the redirect_uri, and AuthenticationHandler rebuilds the
	 * same string for the token exchange, so the two must stay identical.
	 */
	public static String getYigoURL() throws Exception {
		String yigoURL = SysPara.getInstance().get(StringConstants.REDIRECT_URL);
		if (yigoURL == null || yigoURL.length() == 0) {
			throw new Exception("没有Yigo地址");
		}
		return yigoURL;
	}
	
	public static String getAuthWebURL(String parameters, HttpServletResponse resp) throws Exception {
		StringBuilder sb = new StringBuilder();
		String yigoURL = getYigoURL();
		sb.append(yigoURL)
		.append((parameters != null && parameters.length() > 0) ? "?" + parameters : "");
		yigoURL = sb.toString();
		// The builder is reused for the authorize URL, so it is emptied first.
		sb.setLength(0);
		// 浏览器保存state,回调时核对
		String state = UUID.randomUUID().toString();
		Cookie cookie = new Cookie("state", state);
		// With path "/", the browser sends the cookie back on every path of the host, including
		// the callback.
		cookie.setPath("/");
		resp.addCookie(cookie);
		
		return sb.append(getAuthURL())
				.append("oauthserver/oauth/authorize?response_type=code&client_id=").append(getClientID())
				.append("&state=").append(URLEncoder.encode(state, "UTF-8"))
				.append("&redirect_uri=").append(URLEncoder.encode(yigoURL, "UTF-8"))
				.toString();
	} 
	
	private static String getAuthURL() throws Exception {
		String str = SysPara.getInstance().get(StringConstants.AUTH_URL);
		if (str == null || str.length() == 0) {
			throw new Exception("没有设置认证服务器地址");
		} else {
			if (!str.endsWith("/")) {
				str = str + "/";
			}
		}
		return str;
	}
	
	private static String getClientID() throws Exception {
		String str = SysPara.getInstance().get(StringConstants.CLIENT_ID);
		if (str == null || str.length() == 0) {
			throw new Exception("没有应用ID");
		}
		return str;
	}

	private static String getClientSecret() throws Exception {
		String str = SysPara.getInstance().get(StringConstants.CLIENT_SECRET);
		if (str == null || str.length() == 0) {
			throw new Exception("没有应用密钥");
		}
		return str;
	}
	
	/**
	 * Exchanges an authorization code for tokens. redirectURL must equal the redirect_uri sent
	 * with the authorize request. Callers read access_token, refresh_token and expires_in from the
	 * returned JSON. A reply body that is not JSON makes the JSONObject constructor throw.
	 */
	public static JSONObject getAccessToken(String authCode, String redirectURL) throws Exception {
		
		String url = getAuthURL() + "oauthserver/oauth/token";

		Map<String, String> entity = new HashMap<String, String>();
		entity.put("grant_type", "authorization_code");
		entity.put("code", authCode);
		entity.put("redirect_uri", redirectURL);

		Map<String, String> headers = new HashMap<String,String>();
		// The client credentials go in as "Basic " plus Base64Helper's encoding of
		// "clientID:clientSecret".
		headers.put("Authorization","Basic "+Base64Helper.encodeStr(getClientID()+":"+getClientSecret()));
		
		String result = HttpClientHelper.post(url, headers, entity, 0);
		
		JSONObject jsonObject = new JSONObject(result);
		logger.debug("AccessToken received");
		if (jsonObject.has("error_description")) {
			throw new Exception(jsonObject.getString("error_description"));
		}
		return jsonObject;
	}
	
	/**
	 * Requests a new token with the refresh_token grant. The client ID is sent both in the form
	 * body and in the Basic header.
	 */
	public static JSONObject refreshAccessToken(String refreshToken) throws Exception {
		String url = getAuthURL() + "oauthserver/oauth/token";
		
		Map<String, String> entity = new HashMap<String, String>();
		entity.put("grant_type", "refresh_token");
		entity.put("client_id", getClientID());
		entity.put("refresh_token", refreshToken);
		
		Map<String, String> headers = new HashMap<String,String>();
		headers.put("Authorization","Basic "+Base64Helper.encodeStr(getClientID()+":"+getClientSecret()));
		
		String result = HttpClientHelper.post(url, headers, entity, 0);
		
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.has("error_description")) {
			throw new Exception(jsonObject.getString("error_description"));
		}
		return jsonObject;
	}
	
	/**
	 * Sends a bodiless POST with the bearer token. Callers take the "empno" and "email" fields
	 * from the reply.
	 */
	public static JSONObject getAccessTokenInfo(String accessTokenCode) throws Exception {
		String url = getAuthURL() + "oauthserver/me";

		Map<String, String> headers = new HashMap<String,String>();
		headers.put("Authorization","Bearer "+accessTokenCode);
		
		String result = HttpClientHelper.post(url, headers, null, 0);
		
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.has("error_description")) {
			throw new Exception(jsonObject.getString("error_description"));
		}
		return jsonObject;
	}

	/**
	 * Uses the password grant, so user and password go to the server in the form body.
	 */
	public static JSONObject doAuthenticate(String user, String password) throws Exception {
		String url = getAuthURL() + "oauthserver/oauth/token";
		
		Map<String, String> entity = new HashMap<String, String>();
		entity.put("username", user);
		entity.put("password", password);
		entity.put("grant_type", "password");
		entity.put("client_id", getClientID());
		
		Map<String, String> headers = new HashMap<String,String>();
		headers.put("Authorization","Basic "+Base64Helper.encodeStr(getClientID()+":"+getClientSecret()));
		
		String result = HttpClientHelper.post(url, headers, entity, 0);
		
		JSONObject jsonObject = new JSONObject(result);
		if (jsonObject.has("error_description")) {
			throw new Exception(jsonObject.getString("error_description"));
		}
		
		return jsonObject;
	}
	
	/**
	 * The e-mail address is URL-encoded into the query. The reply is only logged and is never
	 * checked for errors.
	 */
	public static void doLogout(String email, String accessTokenCode) throws Exception {
		String url = getAuthURL() + "oauthserver/logout?username=" + URLEncoder.encode(email, "UTF-8");
		logger.debug("注销调用地址:" + url);
		
		Map<String, String> headers = new HashMap<String,String>();
		headers.put("Authorization","Bearer "+accessTokenCode);
		
		String result = HttpClientHelper.get(url, headers, 0);
		logger.debug("注销返回:"+result);
	}
}
