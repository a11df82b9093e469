/*
 * Servlet filter that gates each request on a client ID, taken from a cookie or a parameter and
 * checked against the session map. When the ID is missing and a handler class is configured, the
 * filter creates that handler by reflection and lets it authenticate. Unless the handler has
 * already sent the response, service POSTs continue down the chain. Unauthenticated requests get
 * cookies recording the style, the URL and the target path, then are forwarded to the login page.
 * Authenticated requests are forwarded to the remembered path or redirected off the login page.
 */
package com.vellelia.sso;

import com.vellelia.sso.cache.TokenHelper;
import com.vellelia.yes.mid.session.ISessionInfoMap;
import com.vellelia.yes.mid.session.SessionInfoProviderHolder;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LoginFilter implements Filter {

	private static final Logger logger = LoggerFactory.getLogger(LoginFilter.class);
	
	protected FilterConfig filterConfig;
	protected String loginPage = null;
	private String style = null;
	private String handler = null;
	
	/**
	 * With no AuthenticationHandler parameter, the filter only does the login-page forwarding.
	 */
	public void init(FilterConfig filterConfig) throws ServletException {
		this.filterConfig = filterConfig;
		loginPage = filterConfig.getInitParameter("loginpage");
		style = filterConfig.getInitParameter("style");
		handler = this.filterConfig.getInitParameter("AuthenticationHandler");
	}

	public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain) throws IOException, ServletException {
		HttpServletRequest req = (HttpServletRequest) request;
		HttpServletResponse resp = (HttpServletResponse) response;

		// The cookie wins over the request parameter.
		String clientID = getCookieValue(req, StringConstants.CLIENT_ID);
		if (clientID == null || clientID.length() == 0) {
			clientID = req.getParameter(StringConstants.CLIENT_ID);
		}

		boolean hasClientID = false;
		logger.debug("cookie的clientID" + clientID + "; handler:" + handler);
		ISessionInfoMap sessionInfoMap = SessionInfoProviderHolder.getSimpleProvider().getSessionInfoMap();
		// A stale cookie whose ID is not in the session map leaves hasClientID false, so the
		// request goes through authentication.
		if (sessionInfoMap != null && clientID != null) {
			hasClientID = sessionInfoMap.contains(clientID);
		}
		logger.debug("hasClientID:" + hasClientID + "; handler:" + handler);
		AuthenticationHandlerResult result = null;
		if (!hasClientID && handler != null && handler.length() > 0) {
			IAuthenticationHandler authenticationHandler = null;
			try {
				// A new instance is created on every request through the no-arg constructor. If
				// that fails, the handler stays null and the request is treated as
				// unauthenticated.
				authenticationHandler = (IAuthenticationHandler)Class.forName(handler).newInstance();
				logger.debug("Get AuthenticationHandler success");
			} catch (Exception e) {
				logger.debug("Get AuthenticationHandler faild");
				logger.error(e.getMessage(), e);
			}
			
			if (authenticationHandler != null) {
				result = authenticationHandler.authenticate(req, resp);
				if (result != null && result.isHasClientID()) {
					logger.debug("get result success");
					hasClientID = true;
				} else {
					logger.debug("get result faild");
				}
			}
			
		}
		
		// A handler that set existFilter has already redirected or written a reply, so nothing
		// more is done.
		if (result == null || !result.isExistFilter()) {
			// Service POSTs reach the servlet even without a client ID, which is how non-login
			// POSTs pass through.
			if (req.getMethod().equals("POST") && req.getParameter("service") != null && 
					req.getParameter("service").length() > 0) {
				chain.doFilter(request, response);
			} else if (!hasClientID) {
				resp.addCookie(new Cookie("myStyle", style));
	
				StringBuffer sb = new StringBuffer();
				sb.append(req.getRequestURL().toString());
				if (req.getQueryString() != null && req.getQueryString().length() > 0) {
					sb.append("?" + req.getQueryString());
				}
				// The full request URL, including the query, is stored for use after login.
				resp.addCookie(new Cookie("url", sb.toString()));
				if (!req.getServletPath().equals(loginPage)) {
					resp.addCookie(new Cookie("servletPath",req.getServletPath()));
				}
				
				req.getRequestDispatcher(loginPage).forward(req, resp);
			} else {
				// A stored path is used only if isForwardablePath accepts it. Otherwise the
				// current path is used and saved again.
				String servletPath = getCookieValue(req, "servletPath");
				if (servletPath != null && !isForwardablePath(servletPath)) {
					servletPath = null;
				}
				if (!req.getServletPath().equals(loginPage)) {
					if (servletPath == null) {
						servletPath = req.getServletPath();
						resp.addCookie(new Cookie("servletPath",servletPath));
					}
					req.getRequestDispatcher(servletPath).forward(req, resp);
				} else if (servletPath == null) {
					String url = req.getRequestURL().toString().replace(loginPage, "");
					resp.sendRedirect(url);
				}
			}
		}
	}

	public void destroy() {
		TokenHelper.cancelTimer();
	}

	/**
	 * The empty path is accepted. Any other path must start with a single "/", contain no "..",
	 * backslash, ";" or "%", and not name WEB-INF or META-INF in any letter case. For example,
	 * "/main" passes, while "/web-inf/x" and "//x" fail.
	 */
	private boolean isForwardablePath(String path) {
		if (path.length() == 0) {
			return true;
		}
		if (!path.startsWith("/") || path.contains("..") || path.contains("\\") || path.contains(";")
				|| path.contains("%") || path.startsWith("//")) {
			return false;
		}
		String upper = path.toUpperCase(java.util.Locale.ROOT);
		return !(upper.equals("/WEB-INF") || upper.startsWith("/WEB-INF/")
				|| upper.equals("/META-INF") || upper.startsWith("/META-INF/"));
	}

	/**
	 * Returns the first cookie whose name matches ignoring case, or null when there are no cookies
	 * or no match. AuthenticationHandler uses it for the state check.
	 */
	static String getCookieValue(HttpServletRequest req, String cookieName) {
		String value = null;
		Cookie[] cookies = req.getCookies();
		if (cookies != null) {
			for (int i = 0; i < cookies.length; i++) {
				if (cookies[i].getName().equalsIgnoreCase(cookieName)) {
					value = cookies[i].getValue();
					break;
				}
			}
		}
		return value;
	}
	
}
