/*
 * Drives LoginFilter directly with Spring mock requests. filter builds a fresh filter with login
 * page /login.html, style blue and the given handler class, then runs one request through it.
 * request sets the servlet path and any cookies. The tests read forwarded and redirected URLs,
 * cookies and the mock chain to check where a request ends up: with a live platform session, with
 * no session, or as a POST service call.
 */
package com.vellelia.sso;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.LoginInfo;
import com.vellelia.yigo.mid.util.ContextBuilder;

import javax.servlet.http.Cookie;

import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.mock.web.MockFilterChain;
import org.springframework.mock.web.MockFilterConfig;
import org.springframework.mock.web.MockHttpServletRequest;
import org.springframework.mock.web.MockHttpServletResponse;

public class LoginFilterTest {

	@BeforeClass
	public static void settings() throws Exception {
		// The settings that Fixture writes must be in place before any filter reads them.
		Fixture.start();
	}

	static MockHttpServletResponse filter(MockHttpServletRequest req, String handler, MockFilterChain chain) throws Exception {
		MockFilterConfig config = new MockFilterConfig();
		config.addInitParameter("loginpage", "/login.html");
		config.addInitParameter("style", "blue");
		config.addInitParameter("AuthenticationHandler", handler);
		LoginFilter filter = new LoginFilter();
		filter.init(config);
		MockHttpServletResponse resp = new MockHttpServletResponse();
		filter.doFilter(req, resp, chain);
		return resp;
	}

	static MockHttpServletRequest request(String method, String servletPath, Cookie... cookies) {
		MockHttpServletRequest req = new MockHttpServletRequest(method, servletPath);
		// The constructor's second argument sets only the request URI, so the servlet path is set
		// on its own.
		req.setServletPath(servletPath);
		if (cookies.length > 0) {
			req.setCookies(cookies);
		}
		return req;
	}

	@Test
	public void sessionPassesToItsPageAndNoFollowOfUnsafeServletPath() throws Throwable {
		// The test expects doLogin under client ID gate-client to leave a live session for that
		// ID, which the clientID cookie below then names.
		DefaultContext context = ContextBuilder.create();
		context.getVE().setClientID("gate-client");
		new SSOLogin(new LoginInfo("E001")).doLogin(context);
		Cookie session = new Cookie("clientID", "gate-client");

		// With a session, the filter forwards to the requested page, or to the page named by a
		// servletPath cookie.
		assertEquals("/index.html", filter(request("GET", "/index.html", session), null, null).getForwardedUrl());
		assertEquals("/other.html", filter(request("GET", "/index.html", session, new Cookie("servletPath", "/other.html")),
				null, null).getForwardedUrl());
		// A servletPath cookie that points under /WEB-INF is not followed, and the requested page
		// is used instead.
		assertEquals("/index.html", filter(request("GET", "/index.html", session, new Cookie("servletPath", "/WEB-INF/web.xml")),
				null, null).getForwardedUrl());
		MockHttpServletResponse resp = filter(request("GET", "/login.html", session), null, null);
		assertEquals("http://localhost", resp.getRedirectedUrl());
	}

	@Test
	public void noSessionNoHandlerGoesToLoginPage() throws Exception {
		// With an unknown clientID and no handler, the user is forwarded to the login page.
		MockHttpServletRequest req = request("GET", "/index.html", new Cookie("clientID", "unknown"));
		req.setQueryString("lang=en");
		MockHttpServletResponse resp = filter(req, null, null);
		assertEquals("/login.html", resp.getForwardedUrl());
		// The cookies keep the style and where to return: the full URL with its query, and the
		// servlet path.
		assertEquals("blue", resp.getCookie("myStyle").getValue());
		assertEquals("http://localhost/index.html?lang=en", resp.getCookie("url").getValue());
		assertEquals("/index.html", resp.getCookie("servletPath").getValue());
	}

	@Test
	public void postWithServiceGoesDownTheChain() throws Exception {
		// A POST that carries a service parameter is passed down the chain and is not forwarded
		// anywhere.
		MockHttpServletRequest req = request("POST", "/service");
		req.setParameter("service", "SSOService");
		MockFilterChain chain = new MockFilterChain();
		MockHttpServletResponse resp = filter(req, null, chain);
		assertNotNull(chain.getRequest());
		assertNull(resp.getForwardedUrl());
	}
}
