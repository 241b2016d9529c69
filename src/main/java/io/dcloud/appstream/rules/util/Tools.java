/*
 * String and host helpers for rule matching: blank checks, lower-cased host extraction from a URL,
 * and cutting a host down to its last two labels, or three under a two-letter final label with a
 * common second-level label.
 */
package io.dcloud.appstream.rules.util;

import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * 规则匹配用到的字符串、域名工具
 */
public class Tools {
	// 国家顶级域名下的常见二级域名，如 sina.com.cn
	private static final List<String> sSecondLevels = Arrays.asList("com", "net", "org", "gov", "edu", "ac", "co");

	public static boolean stringIsEmpty(String str) {
		return str == null || str.trim().length() == 0;
	}

	/**
	 * url 的 host（小写），无法解析返回 null
	 */
	public static String getHostInUrl(String url) {
		try {
			String host = new URL(url).getHost();
			// The English locale keeps lower-casing independent of the device locale; a malformed
			// URL throws and gives null.
			return host == null ? null : host.toLowerCase(Locale.ENGLISH);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * host 的顶级域名：news.example.com -> example.com，m.sina.com.cn -> sina.com.cn；IP 原样返回
	 */
	public static String getTopDomainInHost(String host) {
		// Blank input and hosts made only of digits and dots come back unchanged.
		if (stringIsEmpty(host) || host.matches("[\\d.]+")) {
			return host;
		}
		String[] parts = host.split("\\.");
		int n = parts.length;
		if (n <= 2) {
			return host;
		}
		int count = 2;
		// Three labels are kept when the last has two letters and the one before is listed, e.g.
		// a.b.co.uk gives b.co.uk, while a.b.c.io gives c.io.
		if (parts[n - 1].length() == 2 && sSecondLevels.contains(parts[n - 2])) {
			count = 3;
		}
		StringBuilder sb = new StringBuilder(parts[n - count]);
		for (int i = n - count + 1; i < n; i++) {
			sb.append('.').append(parts[i]);
		}
		return sb.toString();
	}
}
