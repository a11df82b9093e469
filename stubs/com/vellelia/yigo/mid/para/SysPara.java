/*
 * Stand-in for the platform's settings, not part of the plug-in: reads the properties file named by the
 * system property "syspara" (by default the web application's WEB-INF/syspara.properties, from the
 * repo's root) at each call; a name that is not set gives null.
 */
package com.vellelia.yigo.mid.para;

import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Properties;

public class SysPara {
	private static final SysPara instance = new SysPara();

	public static SysPara getInstance() {
		return instance;
	}

	public String get(String name) throws Exception {
		Properties properties = new Properties();
		try (Reader reader = new InputStreamReader(new FileInputStream(
				System.getProperty("syspara", "src/main/webapp/WEB-INF/syspara.properties")), "UTF-8")) {
			properties.load(reader);
		}
		return properties.getProperty(name);
	}
}
