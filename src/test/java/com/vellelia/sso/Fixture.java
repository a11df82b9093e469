/*
 * Shared test setup that runs once per JVM. It starts a loopback sign-in server on a free port and
 * makes a fresh RSA key pair. It writes a temporary copy of the webapp settings with authURL and
 * PrivateKey pointed at them, then names that copy in the syspara system property, which SysPara
 * reads on each call.
 */
package com.vellelia.sso;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.Base64;
import java.util.Properties;

import signinstub.SignInServer;

/** Starts the sign-in server's stand-in and points the shipped platform settings at it. */
class Fixture {
	static String authURL;
	static KeyPair keys;

	static synchronized void start() throws Exception {
		// authURL also serves as the done flag, so both test classes may call start and only the
		// first call does the work.
		if (authURL != null) {
			return;
		}
		// Port 0 lets the system pick a free port; the URL ends with a slash, so callers append
		// paths such as oauthserver/oauth/authorize.
		authURL = "http://127.0.0.1:" + SignInServer.start(0, "stubs/signin.properties").getAddress().getPort() + "/";
		KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
		generator.initialize(1024);
		keys = generator.generateKeyPair();
		Properties settings = new Properties();
		settings.load(new FileInputStream("src/main/webapp/WEB-INF/syspara.properties"));
		settings.setProperty("authURL", authURL);
		// Only the PKCS#8-encoded private half goes into the settings; the tests keep the public
		// half in keys so they can encrypt client logins.
		settings.setProperty("PrivateKey", Base64.getEncoder().encodeToString(keys.getPrivate().getEncoded()));
		File file = File.createTempFile("syspara", ".properties");
		file.deleteOnExit();
		settings.store(new FileOutputStream(file), null);
		System.setProperty("syspara", file.getPath());
	}

	/** A browser's form POST to the sign-in server; returns the redirect it answers, or null. */
	static String postForm(String url, String form) throws Exception {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		// Redirects are not followed, so a 302's Location header can be handed back to the test.
		conn.setInstanceFollowRedirects(false);
		conn.setDoOutput(true);
		conn.getOutputStream().write(form.getBytes("UTF-8"));
		return conn.getResponseCode() == 302 ? conn.getHeaderField("Location") : null;
	}
}
