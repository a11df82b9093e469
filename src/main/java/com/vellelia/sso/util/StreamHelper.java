/*
 * Reads an input stream to its end as UTF-8 text, one character at a time, and returns it as a
 * string.
 */
package com.vellelia.sso.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;

public class StreamHelper {
	/**
	 * 输入流转字符串
	 */
	public static String inputStream2String(InputStream is) throws Exception {
		BufferedReader bufferedReader = null;
		try {
			bufferedReader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
			StringBuffer rowStr = new StringBuffer();
			int c;
			while ((c = bufferedReader.read()) != -1) {
				rowStr.append((char) c);
			}
			return rowStr.toString();
		} catch (IOException e) {
			// Read failures are wrapped in a plain Exception; either way the reader, and through
			// it the given stream, is closed, and close errors are ignored.
			throw new Exception(e);
		} finally {
			if (bufferedReader != null) {
				try {
					bufferedReader.close();
				} catch (IOException e) {
				}
			}
		}
	}
}
