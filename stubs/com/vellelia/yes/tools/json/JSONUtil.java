/* Stand-in for the platform's JSON helper, not part of the plug-in: hands on to org.json. */
package com.vellelia.yes.tools.json;

import java.util.Map;

import org.json.JSONObject;

public class JSONUtil {
	public static Map<String, Object> toMap(String json) {
		return new JSONObject(json).toMap();
	}
}
