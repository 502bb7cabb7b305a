/*
 * Converts between Date and String with a caller-given SimpleDateFormat pattern, giving null or an
 * empty string instead of an exception for blank input, unparsable text or a null date.
 */
package com.bratevex.base;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 日期与字符串的转换
 */
public class DateUtil {

	/**
	 * 按格式解析，空串或格式不符返回null
	 */
	public static Date parse(String str, String pattern) {
		if (str == null || str.trim().length() == 0) {
			return null;
		}
		try {
			return new SimpleDateFormat(pattern).parse(str.trim());
		} catch (ParseException e) {
			return null;
		}
	}

	/**
	 * 按格式输出，date为null返回空串
	 */
	public static String format(Date date, String pattern) {
		if (date == null) {
			return "";
		}
		return new SimpleDateFormat(pattern).format(date);
	}
}
