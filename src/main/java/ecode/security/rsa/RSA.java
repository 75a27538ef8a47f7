package ecode.security.rsa;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.security.KeyFactory;
import java.security.PublicKey;
import java.security.Signature;
import java.security.spec.X509EncodedKeySpec;

import javax.crypto.Cipher;

/**
 * RSA with the app market's public key (Base64 of its X.509 encoding): encryption
 * RSA/ECB/PKCS1Padding in blocks of 117 bytes, signatures SHA1withRSA.
 */
public class RSA {

	private static final int MAX_ENCRYPT_BLOCK = 117;

	public static byte[] encryptByPublicKey(byte[] data, String publicKey) throws Exception {
		Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
		cipher.init(Cipher.ENCRYPT_MODE, publicKey(publicKey));
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (int offset = 0; offset < data.length; offset += MAX_ENCRYPT_BLOCK) {
			out.write(cipher.doFinal(data, offset, Math.min(MAX_ENCRYPT_BLOCK, data.length - offset)));
		}
		return out.toByteArray();
	}

	/** Whether sign is the signature of the UTF-8 bytes of data; false for any fault. */
	public boolean checkSign(String data, byte[] sign, String publicKey) {
		try {
			Signature signature = Signature.getInstance("SHA1withRSA");
			signature.initVerify(publicKey(publicKey));
			signature.update(data.getBytes(StandardCharsets.UTF_8));
			return signature.verify(sign);
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	private static PublicKey publicKey(String publicKey) throws Exception {
		byte[] encoded = Base64.decodeBase64(publicKey);
		return KeyFactory.getInstance("RSA").generatePublic(new X509EncodedKeySpec(encoded));
	}
}
