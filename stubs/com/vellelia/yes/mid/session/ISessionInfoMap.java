/* Stand-in for the platform's session map, not part of the plug-in. */
package com.vellelia.yes.mid.session;

public interface ISessionInfoMap {
	boolean contains(String clientID);

	void add(String clientID);
}
