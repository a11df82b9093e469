/*
 * Authenticator that LoginFilter creates by class name and calls for requests without a live
 * session.
 */
package com.vellelia.sso;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface IAuthenticationHandler {

	AuthenticationHandlerResult authenticate(HttpServletRequest req, HttpServletResponse resp);
	
}
