/*
 * Turns hex text into bytes: each two-character pair is parsed in base 16 and cast to byte, so ff
 * gives -1.
 */
package com.rallanix.api.utils;

/**
 * 数据转换
 *
 */
public class ConvertHelper {
	/**
	 * 十六进制字符串 (每字节两位，大小写均可) 转为字节数组
	 */
	public static byte[] hexStringToBytes(String hex) {
		byte[] bytes = new byte[hex.length() / 2];
		for (int i = 0; i < bytes.length; i++) {
			bytes[i] = (byte) Integer.parseInt(hex.substring(i * 2, i * 2 + 2), 16);
		}
		return bytes;
	}
}
