package com.rallanix.api.client;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import com.rallanix.api.utils.ConvertHelper;
import com.rallanix.api.utils.DES;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

import org.junit.Test;

public class ApiConnectionTest {
	private static final String KEY = "test-key";
	private static final String LOGIN = "{\"username\":\"tester\",\"password\":\"secret\"}";

	/** 用 JDK 的 DES 加密登录 JSON，得到十六进制 token */
	static String token(String key, String json) throws Exception {
		Cipher cipher = Cipher.getInstance("DES");
		cipher.init(Cipher.ENCRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
		StringBuilder hex = new StringBuilder();
		for (byte b : cipher.doFinal(json.getBytes("UTF-8"))) {
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}

	@Test
	public void tokenDecodesOnlyUnderItsKey() throws Exception {
		String hex = token(KEY, LOGIN);
		String mixed = hex.substring(0, 10).toUpperCase() + hex.substring(10);
		assertEquals(LOGIN, new String(new DES(KEY).decode(ConvertHelper.hexStringToBytes(mixed)), "UTF-8"));
		try {
			new DES("other-key").decode(ConvertHelper.hexStringToBytes(hex));
			fail("decoded under another key");
		} catch (javax.crypto.BadPaddingException expected) {
		}
	}
}
