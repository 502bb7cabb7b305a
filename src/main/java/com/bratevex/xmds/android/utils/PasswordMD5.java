/*
 * Computes the MD5 of a string's UTF-8 bytes in lowercase hex; null input or any failure gives
 * null.
 */
package com.bratevex.xmds.android.utils;

import java.security.MessageDigest;

/**
 * 密码MD5加密：32位小写十六进制
 */
public class PasswordMD5 {

	public static String getMD5(String str) {
		if (str == null) {
			return null;
		}
		try {
			MessageDigest md = MessageDigest.getInstance("MD5");
			byte[] digest = md.digest(str.getBytes("UTF-8"));
			StringBuilder sb = new StringBuilder();
			for (byte b : digest) {
				// & 0xff drops the byte's sign and %02x pads to two digits, so 0x0a prints as 0a
				// and the result is always 32 characters.
				sb.append(String.format("%02x", b & 0xff));
			}
			return sb.toString();
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}
}
