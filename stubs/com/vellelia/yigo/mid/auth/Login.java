/*
 * Stand-in for the platform's login, not part of the plug-in. Its operators are the settings
 * operator.<user code>=<user ID>,<name> that SysPara reads.
 */
package com.vellelia.yigo.mid.auth;

import com.vellelia.yes.mid.session.SessionInfoProviderHolder;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.LoginInfo;
import com.vellelia.yigo.mid.para.SysPara;

import org.json.JSONObject;

public class Login {
	private final LoginInfo loginInfo;

	public Login(LoginInfo loginInfo) {
		this.loginInfo = loginInfo;
	}

	protected void passwordCheck(DefaultContext context) throws Throwable {
		throw new Exception("This stand-in holds no passwords");
	}

	public JSONObject doLogin(DefaultContext context) throws Throwable {
		passwordCheck(context);
		String operator = SysPara.getInstance().get("operator." + loginInfo.getUserCode());
		if (operator == null) {
			throw new Exception("No operator " + loginInfo.getUserCode());
		}
		String[] idAndName = operator.split(",", 2);
		String clientID = context.getVE().getClientID();
		SessionInfoProviderHolder.getSimpleProvider().getSessionInfoMap().add(clientID);
		JSONObject json = new JSONObject();
		json.put("clientID", clientID);
		json.put("UserID", Long.parseLong(idAndName[0]));
		json.put("Name", idAndName[1]);
		return json;
	}
}
