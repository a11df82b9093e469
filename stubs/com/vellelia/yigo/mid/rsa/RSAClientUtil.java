/*
 * Stand-in for the platform's RSA helper, not part of the plug-in. It takes a Base64 PKCS#8 private key
 * and Base64 ciphertext with PKCS#1 v1.5 padding (as openssl pkeyutl -encrypt makes), and returns the
 * plain text as UTF-8.
 */
package com.vellelia.yigo.mid.rsa;

import java.security.KeyFactory;
import java.security.spec.PKCS8EncodedKeySpec;
import java.util.Base64;

import javax.crypto.Cipher;

public class RSAClientUtil {
	public static String decryptByPrivate(String privateKey, String text) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.DECRYPT_MODE, KeyFactory.getInstance("RSA")
				.generatePrivate(new PKCS8EncodedKeySpec(Base64.getMimeDecoder().decode(privateKey))));
		return new String(cipher.doFinal(Base64.getMimeDecoder().decode(text)), "UTF-8");
	}
}
