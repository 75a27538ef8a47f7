/* Stand-in for the host platform's browser-value RSA: one key pair per run; encrypt gives Base64, decryptList reverses it. */
package weaver.rsa.security;

import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.util.ArrayList;
import java.util.List;

import javax.crypto.Cipher;
import javax.servlet.http.HttpServletRequest;

import org.apache.commons.codec.binary.Base64;

import weaver.general.BaseBean;

public class RSA {

	private static KeyPair keyPair;

	private String message = "0";

	private static synchronized KeyPair keyPair() throws Exception {
		if (keyPair == null) {
			KeyPairGenerator generator = KeyPairGenerator.getInstance("RSA");
			generator.initialize(1024);
			keyPair = generator.generateKeyPair();
		}
		return keyPair;
	}

	/** Base64 of plain encrypted with this run's public key (the first argument is not used); "" on failure. */
	public String encrypt(String unused, String plain) {
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.ENCRYPT_MODE, keyPair().getPublic());
			return Base64.encodeBase64String(cipher.doFinal(plain.getBytes("UTF-8")));
		} catch (Exception e) {
			new BaseBean().writeLog(e);
			return "";
		}
	}

	/** The values decrypted in order; getMessage() is "0" when all decrypted, else "1" and the values come back as given. */
	public List<String> decryptList(HttpServletRequest request, List<String> values) {
		List<String> result = new ArrayList<String>();
		message = "0";
		try {
			Cipher cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding");
			cipher.init(Cipher.DECRYPT_MODE, keyPair().getPrivate());
			for (String value : values) {
				result.add(new String(cipher.doFinal(Base64.decodeBase64(value)), "UTF-8"));
			}
			return result;
		} catch (Exception e) {
			message = "1";
			return new ArrayList<String>(values);
		}
	}

	public List<String> decryptList(HttpServletRequest request, List<String> values, boolean flag) {
		return decryptList(request, values);
	}

	public String getMessage() {
		return message;
	}
}
