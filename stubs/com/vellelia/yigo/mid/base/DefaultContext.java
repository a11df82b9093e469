/* Stand-in for the platform's context, not part of the plug-in: one environment serves as VE and Env. */
package com.vellelia.yigo.mid.base;

public class DefaultContext {
	private final Env env = new Env();

	public Env getVE() {
		return env;
	}

	public Env getEnv() {
		return env;
	}

	public void close() {
	}
}
