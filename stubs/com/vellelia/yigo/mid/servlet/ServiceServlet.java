/*
 * Stand-in for the platform's servlet, not part of the plug-in: a POST runs the extension service whose
 * class web.xml gives as the init-param named by the request's "service", with a context carrying the
 * caller's clientID cookie, and writes its result.
 */
package com.vellelia.yigo.mid.servlet;

import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;
import com.vellelia.yigo.mid.util.ContextBuilder;

import java.io.IOException;
import java.util.ArrayList;

import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ServiceServlet extends HttpServlet {
	@Override
	protected void doPost(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
		String service = getInitParameter(req.getParameter("service"));
		if (service == null) {
			resp.sendError(HttpServletResponse.SC_NOT_FOUND, "No service " + req.getParameter("service"));
			return;
		}
		DefaultContext context = ContextBuilder.create();
		if (req.getCookies() != null) {
			for (Cookie cookie : req.getCookies()) {
				if (cookie.getName().equals("clientID")) {
					context.getEnv().setClientID(cookie.getValue());
				}
			}
		}
		try {
			Object result = ((IExtService) Class.forName(service).newInstance()).doCmd(context, new ArrayList<Object>());
			resp.getWriter().write(String.valueOf(result));
		} catch (Throwable e) {
			throw new ServletException(e);
		} finally {
			context.close();
		}
	}
}
