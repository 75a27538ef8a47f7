package com.pritavel.dev.util;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.apache.commons.codec.binary.Base64;

import weaver.general.BaseBean;

/**
 * The DES encoding of stored sources, exported packages and authorization payloads:
 * DES/ECB/PKCS5Padding over UTF-8 text, the result as Base64 text. The key is the host setting
 * weaverecode.deskey (at least 8 characters).
 */
public class DESUtil {

	private static final String TRANSFORMATION = "DES/ECB/PKCS5Padding";

	public static DESUtil getInstance() {
		return new DESUtil();
	}

	public String encrypt(String text) throws GeneralSecurityException {
		byte[] data = cipher(Cipher.ENCRYPT_MODE).doFinal(text.getBytes(StandardCharsets.UTF_8));
		return Base64.encodeBase64String(data);
	}

	public String decrypt(String text) throws GeneralSecurityException {
		byte[] data = cipher(Cipher.DECRYPT_MODE).doFinal(Base64.decodeBase64(text));
		return new String(data, StandardCharsets.UTF_8);
	}

	private Cipher cipher(int mode) throws GeneralSecurityException {
		String key = new BaseBean().getPropValue("weaverecode", "deskey");
		DESKeySpec spec = new DESKeySpec(key.getBytes(StandardCharsets.UTF_8));
		Cipher cipher = Cipher.getInstance(TRANSFORMATION);
		cipher.init(mode, SecretKeyFactory.getInstance("DES").generateSecret(spec));
		return cipher;
	}
}
