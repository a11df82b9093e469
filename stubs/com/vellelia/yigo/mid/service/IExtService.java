/* Stand-in for the platform's extension service interface, not part of the plug-in. */
package com.vellelia.yigo.mid.service;

import com.vellelia.yigo.mid.base.DefaultContext;

import java.util.ArrayList;

public interface IExtService {
	Object doCmd(DefaultContext context, ArrayList<Object> paramaters) throws Throwable;
}
