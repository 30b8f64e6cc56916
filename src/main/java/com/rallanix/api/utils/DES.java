/*
 * Decrypts byte arrays with one DES cipher that is set up once in the constructor and reused by
 * every decode call.
 */
package com.rallanix.api.utils;

import javax.crypto.Cipher;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;

/**
 * DES 解密 (DES/ECB/PKCS5Padding)
 *
 */
public class DES {
	private Cipher cipher;

	/**
	 * @param key 密钥，取其前 8 个字节
	 */
	public DES(String key) throws Exception {
		// DESKeySpec throws when the key has fewer than 8 UTF-8 bytes.
		this.cipher = Cipher.getInstance("DES");
		this.cipher.init(Cipher.DECRYPT_MODE,
				SecretKeyFactory.getInstance("DES").generateSecret(new DESKeySpec(key.getBytes("UTF-8"))));
	}

	public byte[] decode(byte[] data) throws Exception {
		return this.cipher.doFinal(data);
	}
}
