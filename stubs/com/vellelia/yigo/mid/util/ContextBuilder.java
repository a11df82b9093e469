/* Stand-in for the platform's context factory, not part of the plug-in. */
package com.vellelia.yigo.mid.util;

import com.vellelia.yigo.mid.base.DefaultContext;

public class ContextBuilder {
	public static DefaultContext create() {
		return new DefaultContext();
	}
}
