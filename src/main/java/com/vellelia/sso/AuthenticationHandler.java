/*
 * Authenticates requests that LoginFilter found without a live client ID, against the server
 * reached through AuthHelper. A GET that carries "code" is treated as the OAuth callback: the
 * state is checked against the cookie, the code is exchanged for tokens, and the user info is
 * fetched. The user is then logged into Yigo by employee number, and the tokens are cached under
 * the new client ID. A GET without a code is redirected to the authorize page. A POST login with
 * mode 2 decrypts the credentials, uses the password grant, follows the same login and cache
 * steps, and writes a JSON reply.
 */
package com.vellelia.sso;

import com.vellelia.sso.cache.TokenHelper;
import com.vellelia.sso.cache.TokenInfo;
import com.vellelia.yes.tools.json.JSONUtil;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.LoginInfo;
import com.vellelia.yigo.mid.para.SysPara;
import com.vellelia.yigo.mid.rsa.RSAClientUtil;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Date;
import java.util.Enumeration;
import java.util.Map;
import java.util.UUID;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AuthenticationHandler implements IAuthenticationHandler {

	private static final Logger logger = LoggerFactory.getLogger(AuthenticationHandler.class);
	
	public AuthenticationHandler() {}
	
	/**
	 * Returns null when the request is not handled: other methods, POSTs that do not match, or a
	 * failure after a successful exchange, which the second catch only logs. hasClientID means the
	 * user is logged in, and existFilter means the response has already been written.
	 */
	@Override
	public AuthenticationHandlerResult authenticate(HttpServletRequest req, HttpServletResponse resp) {
		AuthenticationHandlerResult result = null;

		if (req.getMethod().equals("GET")) {
			logger.debug("doGet");
			
			String code = req.getParameter("code");
			if (code != null && code.length() > 0) {
				JSONObject accessToken = null;
				// The start time is taken before the token call. With expires_in 3600, endDate is
				// start plus 3,600,000 ms.
				Date endDate = new Date();
				
				try {
					String state = req.getParameter("state");
					// A missing parameter or a missing cookie gives a mismatch, because
					// getCookieValue returns null when no cookie matches.
					if (state == null || !state.equals(LoginFilter.getCookieValue(req, "state"))) {
						throw new Exception("state不符");
					}
					logger.debug("start get parameter");
					// Dropping code and state rebuilds the original query. For example,
					// "?a=1&code=X&state=Y" gives "a=1", so the redirect_uri matches the one used
					// in the authorize request.
					String parameters = getParameters(req);
					logger.debug("parameter:" + parameters);
					logger.debug("authCode:" + code + ", redirectURL:" +
							AuthHelper.getYigoURL() + (parameters != null && parameters.length() > 0 ? "?" + parameters : ""));
					accessToken = AuthHelper.getAccessToken(code, 
							AuthHelper.getYigoURL() + (parameters != null && parameters.length() > 0 ? "?" + parameters : ""));
					endDate = new Date(endDate.getTime() + accessToken.getLong("expires_in") * 1000);
					logger.debug("拿到accessToken");
				} catch (Exception e) {
					// Any failure in the exchange, including a state mismatch, restarts the flow
					// with a fresh state cookie. If that redirect also fails, result stays null
					// and the original error is logged.
					try {
						logger.debug("跳转认证中心登录");
						resp.sendRedirect(AuthHelper.getAuthWebURL(getParameters(req), resp));
						result = new AuthenticationHandlerResult();
						result.setExistFilter(true);
					} catch (Exception e1) {
						logger.error(e.getMessage(), e);
					}
				}
				
				if (result == null) {
					try {
						JSONObject accessTokenInfo = AuthHelper.getAccessTokenInfo(accessToken.getString("access_token"));
						String empno = accessTokenInfo.getString("empno");
						logger.debug("获得员工号:"+empno);

						LoginInfo loginInfo = new LoginInfo(empno);
						// The callback login always uses mode 1, whereas the POST path passes the
						// mode it received.
						loginInfo.setMode(1);
						loginInfo.setTempClientID("");
						JSONObject loginJSON = loginYigo(loginInfo);
						
						// The clientID cookie is what LoginFilter reads on the next request to
						// find the session.
						resp.addCookie(new Cookie(StringConstants.CLIENT_ID, loginJSON.getString(StringConstants.CLIENT_ID)));
						resp.addCookie(new Cookie("userID", String.valueOf(loginJSON.getLong("UserID"))));
						resp.addCookie(new Cookie("userName", encodeUserName(loginJSON.getString("Name"))));
						logger.debug("获得用户名:"+loginJSON.getString("Name"));
						
						TokenInfo tokenInfo = new TokenInfo();
						tokenInfo.setAccessToken(accessToken.getString("access_token"));
						tokenInfo.setRefreshToken(accessToken.getString("refresh_token"));
						tokenInfo.setEmail(accessTokenInfo.getString("email"));
						tokenInfo.setEndDate(endDate);
						// The tokens are keyed by the Yigo client ID, so a later lookup through
						// that cookie finds them and their end date.
						TokenHelper.putToken(loginJSON.getString(StringConstants.CLIENT_ID), tokenInfo);
						
						result = new AuthenticationHandlerResult();
						result.setHasClientID(true);
					} catch (Exception e) {
						logger.error(e.getMessage(), e);
					}
				}
			} else {
				try {
					// With no code present, the authorization flow starts, and the current
					// parameters are kept inside the redirect_uri.
					resp.sendRedirect(AuthHelper.getAuthWebURL(getParameters(req), resp));
					result = new AuthenticationHandlerResult();
					result.setExistFilter(true);
				} catch (Exception e) {
					logger.error(e.getMessage(), e);
				}
			}
		} else if (req.getMethod().equals("POST")) {
			logger.debug("do Post");
			
			String service = req.getParameter("service");
			logger.debug("serviceName:"+service);
			
			// Only this service, with cmd "Login" and mode 2, is handled here. Other service POSTs
			// return null, and LoginFilter passes them down the chain.
			if(service != null && service.length() > 0 && (service.equals("Authenticate") || service.equals("HttpAuthenticate"))) {
				String cmd = req.getParameter("cmd");
				if (cmd.equals("Login")) {
					int mode = Integer.parseInt(req.getParameter("mode"));
					if (mode == 2) {
						String logininfo = req.getParameter("logininfo");
						JSONObject resultJSON = null;
						try {
							// The decrypted text must be JSON with "user" and "password". It is
							// decrypted with the PrivateKey system parameter.
							String login = RSAClientUtil.decryptByPrivate(SysPara.getInstance().get("PrivateKey"), logininfo);
							JSONObject loginObj = new JSONObject(login);
							String user = loginObj.getString("user");
							String password = loginObj.getString("password");
							
							Date endDate = new Date();
							JSONObject accessToken = AuthHelper.doAuthenticate(user, password);
							endDate = new Date(endDate.getTime() + accessToken.getLong("expires_in") * 1000);
							
							JSONObject accessTokenInfo = AuthHelper.getAccessTokenInfo(accessToken.getString("access_token"));
							String empno = accessTokenInfo.getString("empno");
							logger.debug("获得员工号:"+empno);
							Map<String,Object> paras = null;
							String lParas = req.getParameter("paras");
							if (lParas != null && lParas.length() > 0) {
								// paras is optional and stays null when the parameter is absent or
								// empty.
								paras = JSONUtil.toMap(lParas);
							}
							LoginInfo loginInfo = new LoginInfo(empno);
							loginInfo.setMode(mode);
							loginInfo.setParas(paras);
							
							JSONObject loginJSON = loginYigo(loginInfo);
							
							// On success the body is {"type":"JSONObject","data":<login result>}.
							resultJSON = new JSONObject();
							resultJSON.put("type", "JSONObject");
							resultJSON.put("data", loginJSON);
						    
							resp.addCookie(new Cookie(StringConstants.CLIENT_ID, loginJSON.getString(StringConstants.CLIENT_ID)));
							resp.addCookie(new Cookie("userID", String.valueOf(loginJSON.getLong("UserID"))));
							resp.addCookie(new Cookie("userName", encodeUserName(loginJSON.getString("Name"))));
							logger.debug("获得用户名:"+loginJSON.getString("Name"));
							
							TokenInfo tokenInfo = new TokenInfo();
							tokenInfo.setAccessToken(accessToken.getString("access_token"));
							tokenInfo.setRefreshToken(accessToken.getString("refresh_token"));
							tokenInfo.setEmail(accessTokenInfo.getString("email"));
							tokenInfo.setEndDate(endDate);
							TokenHelper.putToken(loginJSON.getString(StringConstants.CLIENT_ID), tokenInfo);
						} catch(Throwable e) {
							logger.error(e.getMessage(), e);
							JSONObject errJSON = new JSONObject();
							errJSON.put("error_code", -1);
							errJSON.put("error_info", e.getMessage());
							resultJSON = new JSONObject();
							resultJSON.put("success", false);
							resultJSON.put("error", errJSON);
							resp.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
						}
						resp.setContentType("text/html;charset=UTF-8");
						// The JSON is written on both outcomes. An IOException from getWriter is
						// ignored.
						try {
							PrintWriter writer = resp.getWriter();
							writer.write(resultJSON.toString());
						} catch (IOException e) {
						}
						
						// existFilter stops LoginFilter from forwarding or chaining a response
						// that has already been written.
						result = new AuthenticationHandlerResult();
						result.setExistFilter(true);
					}
				} 
			}
		}
		return result;
	}
	
	/**
	 * Turns "+" into "%20" so that spaces survive. For example, "Ann Lee" becomes "Ann%20Lee".
	 * UTF-8 is always supported, so the empty fallback is not reached in practice.
	 */
	private String encodeUserName(String name) {
		try {
			return URLEncoder.encode(name, "utf-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return "";
		}
	}
	
	/**
	 * Each login gets its own context and a fresh random client ID before doLogin. SSOLogin skips
	 * the password check, so the SSO server alone vouches for the user. Any Throwable is wrapped
	 * into an Exception, and the context is always closed, with close errors ignored.
	 */
	private JSONObject loginYigo(LoginInfo loginInfo) throws Exception {
		DefaultContext context = null;
		SSOLogin login = new SSOLogin(loginInfo);
		try {
			context = ContextBuilder.create();
			String clientID = UUID.randomUUID().toString();
			context.getVE().setClientID(clientID);
			return login.doLogin(context);
		} catch (Throwable e) {
			throw new Exception(e);
		} finally {
			if (context != null) {
				try {
					context.close();
				} catch (Throwable e) {
				}
			}
		}
	}
	
	/**
	 * Names are appended as they are and values are URL-encoded. For example, a=1 and b="x y" give
	 * "a=1&b=x+y". Only the first value of a repeated parameter is kept.
	 */
	private String getParameters(HttpServletRequest req) throws Exception {
		StringBuffer sb = new StringBuffer();
		Enumeration<String> parameterNames = req.getParameterNames();
		while( parameterNames.hasMoreElements() ){
			String key = parameterNames.nextElement();
			if (key.equals("code") || key.equals("state")) {
				continue;
			}
			if (sb.length() > 0) {
				sb.append("&");
			}
			sb.append(key+"=");
			sb.append(URLEncoder.encode(req.getParameter(key), "UTF-8"));
		}
		
		return sb.toString();
	}
	
}
