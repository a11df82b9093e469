package com.vellelia.sso;

import com.vellelia.yigo.mid.auth.Login;
import com.vellelia.yigo.mid.base.DefaultContext;
import com.vellelia.yigo.mid.base.LoginInfo;

public class SSOLogin extends Login {

	public SSOLogin(LoginInfo aloginInfo) {
		super(aloginInfo);
	}
	
	protected void passwordCheck(DefaultContext context) throws Throwable {
		// nothing to do, the passwordCheck is validate by SSO.
	}

}
