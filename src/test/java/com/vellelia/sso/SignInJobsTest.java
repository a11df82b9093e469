/*
 * End-to-end tests of the OAuth2 sign-in against the loopback sign-in server. They cover a first
 * visit sent to its authorize page, and a returned code and state that log the user into the
 * platform. They also cover RSA-encrypted client logins answered as JSON, sign-out that logs the
 * token out at the server, and refresh that issues new tokens. visit and clientLogin push mock
 * requests through LoginFilter with the authentication handler, and signIn plays the browser at
 * the authorize form. assertLoggedIn checks the cookies, the token cache and the session map that
 * a successful login must leave.
 */
package com.vellelia.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.vellelia.sso.cache.TokenHelper;
import com.vellelia.sso.cache.TokenInfo;
import com.vellelia.sso.yigo.SSOService;
import com.vellelia.yes.mid.session.SessionInfoProviderHolder;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.io.File;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;

import javax.crypto.Cipher;
import javax.servlet.http.Cookie;

import org.json.JSONObject;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class SignInJobsTest {
	/**
	 * The handler class name, passed to the filter as its AuthenticationHandler init parameter.
	 */
	private static final String HANDLER = "com.vellelia.sso.AuthenticationHandler";
	/**
	 * The expected base of redirect_uri; the visited page's lang=en is appended to it as a query.
	 */
	private static final String REDIRECT_URL = "http://127.0.0.1:8080/index.html";

	@BeforeClass
	public static void settings() throws Exception {
		Fixture.start();
	}

	/**
	 * parameters come as name, value pairs; for example, visit(null, "lang", "en") sets lang to en
	 * and sends no cookie.
	 */
	private static MockHttpServletResponse visit(Cookie state, String... parameters) throws Exception {
		MockHttpServletRequest req = LoginFilterTest.request("GET", "/index.html", state == null ? new Cookie[0] : new Cookie[] { state });
		for (int i = 0; i < parameters.length; i += 2) {
			req.setParameter(parameters[i], parameters[i + 1]);
		}
		return LoginFilterTest.filter(req, HANDLER, null);
	}

	/** After a first visit with lang=en, the sign-in form with good credentials: the URL it sends back to. */
	private static String signIn(MockHttpServletResponse first) throws Exception {
		// The authorize URL must carry the configured client ID, a state and the page's
		// URL-encoded redirect_uri.
		String signInURL = first.getRedirectedUrl();
		assertTrue(signInURL, signInURL.startsWith(Fixture.authURL + "oauthserver/oauth/authorize?response_type=code"
				+ "&client_id=security-demo&state="));
		assertTrue(signInURL.endsWith("&redirect_uri=" + URLEncoder.encode(REDIRECT_URL + "?lang=en", "UTF-8")));
		// Posting good credentials to that URL gives the server's 302 Location, or null if it
		// answered otherwise.
		return Fixture.postForm(signInURL, "username=alice&password=alice-pw");
	}

	private static String parameter(String back, String name) {
		// Takes one query value by regex, without decoding; for ...?lang=en&code=abc&state=xyz,
		// the name code gives abc, and a missing name returns the whole string unchanged.
		return back.replaceAll(".*[?&]" + name + "=([^&]*).*", "$1");
	}

	private static MockHttpServletResponse clientLogin(String service, String user, String password) throws Exception {
		// Encrypts the JSON credentials with the public key, using the same RSA/ECB/PKCS1Padding
		// that is used to decrypt them with the private key placed in the settings.
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, Fixture.keys.getPublic());
		String login = new JSONObject().put("user", user).put("password", password).toString();
		MockHttpServletRequest req = LoginFilterTest.request("POST", "/service");
		req.setParameter("service", service);
		req.setParameter("cmd", "Login");
		req.setParameter("mode", "2");
		req.setParameter("logininfo", Base64.getEncoder().encodeToString(cipher.doFinal(login.getBytes("UTF-8"))));
		req.setParameter("paras", "{\"lang\":\"en\"}");
		return LoginFilterTest.filter(req, HANDLER, null);
	}

	private static void assertLoggedIn(MockHttpServletResponse resp) {
		String clientID = resp.getCookie("clientID").getValue();
		// userID and userName come from the operator setting for the user's empno; the name is
		// URL-encoded in the cookie, with the space as %20.
		assertEquals("1", resp.getCookie("userID").getValue());
		assertEquals("Zhang%20San", resp.getCookie("userName").getValue());
		// The token cache must hold the email from the server, and the session map must hold the
		// new client ID.
		assertEquals("alice@example.com", TokenHelper.getToken(clientID).getEmail());
		assertTrue(SessionInfoProviderHolder.getSimpleProvider().getSessionInfoMap().contains(clientID));
	}

	@Test
	public void firstVisitSignsInAndEndsBackWithACode() throws Exception {
		// The Location is the redirect_uri with code and state appended after its existing
		// ?lang=en.
		assertTrue(signIn(visit(null, "lang", "en")).matches("\\Q" + REDIRECT_URL + "?lang=en&code=\\E[^&]+&state=.+"));
	}

	@Test
	public void returnWithCodeLogsIntoThePlatformOnceAndOnlyWithItsState() throws Exception {
		MockHttpServletResponse first = visit(null, "lang", "en");
		String back = signIn(first);
		String code = parameter(back, "code");
		String state = parameter(back, "state");
		// A state cookie that differs from the returned state is refused: no login happens and a
		// new authorize redirect is sent.
		MockHttpServletResponse forged = visit(new Cookie("state", "other"), "lang", "en", "code", code, "state", state);
		assertNull(forged.getCookie("clientID"));
		assertTrue(forged.getRedirectedUrl().startsWith(Fixture.authURL + "oauthserver/oauth/authorize?"));

		// The state cookie from the first visit matches, so the code logs the user in and the page
		// is forwarded to.
		MockHttpServletResponse resp = visit(first.getCookie("state"), "lang", "en", "code", code, "state", state);
		assertLoggedIn(resp);
		assertEquals("/index.html", resp.getForwardedUrl());

		// The server removes a code once it has been exchanged, so replaying the same code fails
		// and sends the user back to sign in.
		String again = visit(first.getCookie("state"), "lang", "en", "code", code, "state", state).getRedirectedUrl();
		assertTrue(again, again.startsWith(Fixture.authURL + "oauthserver/oauth/authorize?"));
	}

	@Test
	public void clientLoginAnswersJSONOrTheServersError() throws Exception {
		// The answer wraps the platform's login JSON with type JSONObject, and its clientID
		// matches the cookie.
		MockHttpServletResponse resp = clientLogin("Authenticate", "alice", "alice-pw");
		JSONObject answer = new JSONObject(resp.getContentAsString());
		assertEquals("JSONObject", answer.getString("type"));
		assertEquals(resp.getCookie("clientID").getValue(), answer.getJSONObject("data").getString("clientID"));
		assertEquals(1, answer.getJSONObject("data").getLong("UserID"));
		assertEquals("Zhang San", answer.getJSONObject("data").getString("Name"));
		assertLoggedIn(resp);

		// A wrong password answers status 500 with an error object whose error_info is the
		// server's error_description.
		resp = clientLogin("HttpAuthenticate", "alice", "wrong");
		assertEquals(500, resp.getStatus());
		String error = resp.getContentAsString();
		assertTrue(error, new JSONObject(error).similar(new JSONObject(
				"{\"success\":false,\"error\":{\"error_code\":-1,\"error_info\":\"Wrong user name or password\"}}")));
	}

	@Test
	public void signOutLogsOutAtTheServerUntilTheTokenEnds() throws Throwable {
		// Sign-out through SSOService drops the cached token and, while the token has not ended,
		// logs it out at the server, which then refuses it.
		String clientID = clientLogin("Authenticate", "alice", "alice-pw").getCookie("clientID").getValue();
		String accessToken = TokenHelper.getToken(clientID).getAccessToken();
		DefaultContext context = ContextBuilder.create();
		context.getEnv().setClientID(clientID);
		new SSOService().doCmd(context, new ArrayList<Object>());
		assertNull(TokenHelper.getToken(clientID));
		try {
			AuthHelper.getAccessTokenInfo(accessToken);
			fail("signed-out token accepted");
		} catch (Exception e) {
			assertEquals("Invalid access token", e.getMessage());
		}

		// A cached token whose end date has passed is dropped without a server logout, so the
		// server still accepts it and reports empno E001.
		TokenInfo ended = new TokenInfo();
		ended.setAccessToken(AuthHelper.doAuthenticate("alice", "alice-pw").getString("access_token"));
		ended.setEmail("alice@example.com");
		ended.setEndDate(new Date(System.currentTimeMillis() - 1000));
		TokenHelper.putToken(clientID, ended);
		new SSOService().doCmd(context, new ArrayList<Object>());
		assertNull(TokenHelper.getToken(clientID));
		assertEquals("E001", AuthHelper.getAccessTokenInfo(ended.getAccessToken()).getString("empno"));
	}

	@Test
	public void refreshGivesNewTokensOrTheServersError() throws Exception {
		JSONObject first = AuthHelper.doAuthenticate("alice", "alice-pw");
		// Refresh must return a different access token that still belongs to the same user.
		JSONObject refreshed = AuthHelper.refreshAccessToken(first.getString("refresh_token"));
		assertNotEquals(first.getString("access_token"), refreshed.getString("access_token"));
		assertEquals("alice@example.com", AuthHelper.getAccessTokenInfo(refreshed.getString("access_token")).getString("email"));
		try {
			// The server's error_description becomes the exception message.
			AuthHelper.refreshAccessToken("unknown");
			fail("unknown refresh token accepted");
		} catch (Exception e) {
			assertEquals("Invalid refresh token", e.getMessage());
		}
	}

	@Test
	public void unsetSettingGivesAuthHelpersOwnError() throws Exception {
		// Points syspara at an empty file so that no setting is found, and expects AuthHelper's
		// own message rather than some other exception.
		String settings = System.getProperty("syspara");
		File empty = File.createTempFile("empty", ".properties");
		empty.deleteOnExit();
		System.setProperty("syspara", empty.getPath());
		try {
			AuthHelper.getAuthWebURL("", new MockHttpServletResponse());
			fail("no redirectURL accepted");
		} catch (Exception e) {
			assertEquals("没有Yigo地址", e.getMessage());
		} finally {
			// Restores the original path so later tests in the same JVM keep Fixture's settings.
			System.setProperty("syspara", settings);
		}
	}
}
