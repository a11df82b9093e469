/* Stand-in for the platform's context environment, not part of the plug-in: carries the client ID. */
package com.vellelia.yigo.mid.base;

public class Env {
	private String clientID;

	public String getClientID() {
		return clientID;
	}

	public void setClientID(String clientID) {
		this.clientID = clientID;
	}
}
