/*
 * Handles a logout command by looking up the cached token for the caller's client ID. AuthHelper
 * is told to log out only while the token is before its end date, and the token is then removed
 * from the cache.
 */
package com.vellelia.sso.yigo;

import com.vellelia.sso.AuthHelper;
import com.vellelia.sso.cache.TokenHelper;
import com.vellelia.sso.cache.TokenInfo;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.service.IExtService;

import java.util.ArrayList;
import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * 注销
 * 
 */
public class SSOService implements IExtService {

	private static Logger logger = LoggerFactory.getLogger(SSOService.class);

	@Override
	public Object doCmd(DefaultContext context, ArrayList<Object> paramaters) throws Throwable {
		logger.info("进入注销");
		String sessionID = context.getEnv().getClientID();
		TokenInfo token = TokenHelper.getToken(sessionID);
		if (token != null) {
			Date date = new Date();
			logger.info("注销当前日期:" + date + ",令牌日期:" + token.getEndDate());
			// compareTo gives -1 only when now is strictly before the end date; an expired token
			// skips the remote logout but is still removed.
			if (date.compareTo(token.getEndDate()) == -1) {
				AuthHelper.doLogout(token.getEmail(), token.getAccessToken());
			}
			TokenHelper.removeToken(sessionID);
		}
		// Returns null whether or not a token was found.
		return null;
	}

}
