/* Stand-in for the platform's session provider, not part of the plug-in: live sessions in memory. */
package com.vellelia.yes.mid.session;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

public class SessionInfoProviderHolder {
	private static final SessionInfoProviderHolder simpleProvider = new SessionInfoProviderHolder();
	private final Set<String> clientIDs = Collections.synchronizedSet(new HashSet<String>());
	private final ISessionInfoMap sessionInfoMap = new ISessionInfoMap() {
		public boolean contains(String clientID) {
			return clientIDs.contains(clientID);
		}

		public void add(String clientID) {
			clientIDs.add(clientID);
		}
	};

	public static SessionInfoProviderHolder getSimpleProvider() {
		return simpleProvider;
	}

	public ISessionInfoMap getSessionInfoMap() {
		return sessionInfoMap;
	}
}
