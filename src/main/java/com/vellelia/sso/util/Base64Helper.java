/*
 * Encodes with the standard Base64 alphabet, padded and without line breaks; for example, "ab"
 * gives "YWI=".
 */
package com.vellelia.sso.util;

import java.nio.charset.StandardCharsets;
import java.util.Base64;

public class Base64Helper {
	/**
	 * 字符串的UTF-8字节转Base64
	 */
	public static String encodeStr(String str) {
		return Base64.getEncoder().encodeToString(str.getBytes(StandardCharsets.UTF_8));
	}
}
