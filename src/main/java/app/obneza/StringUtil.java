/*
 * String helpers for building requests: literal search-and-replace, single-character splitting,
 * pattern interleaving, UTF-8 URL encoding, dotted version comparison and GMT timestamp
 * formatting. replaceInMessage and containsText apply the search and replace helpers to a
 * request's URL and body.
 */
package app.obneza;

import exceptions.ManagerException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.TimeZone;
import requests.RequestParameters;
import utils.StringUtils;

public abstract class StringUtil {
	/**
	 * Pads a one-character value with a leading zero, e.g. 7 becomes 07.
	 */
	private static void appendPadded(StringBuffer buffer, int value) {
		String valueStr = Integer.toString(value);
		if (valueStr.length() == 1) {
			buffer.append("0");
		}
		buffer.append(valueStr);
	}

	public static String interleave(String original, String pattern) {
		// Each X in pattern marks where the next character of original goes, e.g. original 1234
		// with pattern aXbX gives parts a and b and the result a1b234; characters beyond the parts
		// are appended unchanged.
		String[] parts = splitString(pattern, "X");
		int length = Math.min(parts.length, original.length());
		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < length; i++) {
			buffer.append(parts[i]);
			buffer.append(original.charAt(i));
		}
		if (original.length() > parts.length) {
			buffer.append(original.substring(length));
		}
		return buffer.toString();
	}

	private static int compareVersions(String version1, String version2) {
		// 2 is a sentinel for a null first version, which isVersionAtLeast turns into an
		// exception.
		if (version1 == null) {
			return 2;
		}
		if (version1.equals(version2)) {
			return 0;
		}

		String[] tokens1 = splitString(version1, ".");
		String[] tokens2 = splitString(version2, ".");
		int length = Math.max(tokens1.length, tokens2.length);
		// Compares numeric components left to right, counting a missing component as 0, so 1.2
		// equals 1.2.0 and 1.10 is above 1.9.
		for (int i = 0; i < length; i++) {
			int n1 = 0;
			if (i < tokens1.length) {
				n1 = Integer.parseInt(tokens1[i]);
			}
			int n2 = 0;
			if (i < tokens2.length) {
				n2 = Integer.parseInt(tokens2[i]);
			}
			if (n1 < n2) return -1;
			if (n1 > n2) return 1;
		}
		return 0;
	}

	public static String urlDecode(String s) {
		String r;
		try {
			r = URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getCause());
		}

		return r;
	}

	public static String urlEncode(String s) {
		String r;

		if (s == null) {
			return null;
		}

		try {
			r = URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e.getCause());
		}

		return r;
	}

	public static String formatTimestamp(long timestamp) {
		// Input timestamp is in seconds
		timestamp *= 1000L;

		Date d = new Date(timestamp);

		Calendar cal = Calendar.getInstance();
		cal.setTime(d);
		cal.setTimeZone(TimeZone.getTimeZone("GMT"));

		StringBuffer buffer = new StringBuffer();
		buffer.append(cal.get(Calendar.YEAR));
		buffer.append("-");
		appendPadded(buffer, cal.get(Calendar.MONTH) + 1);
		buffer.append("-");
		appendPadded(buffer, cal.get(Calendar.DAY_OF_MONTH));
		buffer.append(" ");
		appendPadded(buffer, cal.get(Calendar.HOUR_OF_DAY));
		buffer.append(":");
		appendPadded(buffer, cal.get(Calendar.MINUTE));
		buffer.append(":");
		appendPadded(buffer, cal.get(Calendar.SECOND));

		return buffer.toString();
	}

	public static boolean isVersionAtLeast(String version1, String version2) throws ManagerException {
		int result = compareVersions(version1, version2);
		if (result == 2) {
			throw new ManagerException("InternalError", "Invalid version number");
		}
		return result == 0 || result > 0;
	}

	public static String replaceAll(String str, String oldString, String newString) {
		int i;
		StringBuffer buffer = new StringBuffer();
		// Replaces literal matches left to right without rescanning inserted text, e.g. a-b-c with
		// - replaced by + gives a+b+c.
		do {
			i = str.indexOf(oldString);
			if (i == -1) {
				buffer.append(str);
			} else {
				buffer.append(str.substring(0, i));
				try {
					buffer.append(newString);
					str = str.substring(i + oldString.length());
				} catch (StringIndexOutOfBoundsException e) {
					break;
				}
			}
		} while (i != -1);
		return buffer.toString();
	}

	public static String replaceAllOrEmpty(String str, String oldString, String newString) {
		if (newString == null) {
			newString = "";
		}
		return replaceAll(str, oldString, newString);
	}

	public static void replaceInMessage(RequestParameters params, String oldString, String newString) {
		if (newString == null) {
			newString = ""; // The string is deleted
		}

		// The replacement is URL-encoded because it lands in the URL and the body; the body is
		// rewritten only when it is non-empty.
		newString = StringUtil.urlEncode(newString);

		String uri = params.getUrl();
		uri = StringUtil.replaceAll(uri, oldString, newString);
		params.setUrl(uri);

		if (!StringUtils.isNullOrEmpty(params.getBody())) {
			String body = params.getBody();
			body = StringUtil.replaceAll(body, oldString, newString);
			params.setBody(body);
		}
	}

	public static String[] splitString(String str, String delimiter) {
		if (str == null) {
			return null;
		}
		int i = str.indexOf(delimiter);
		if (i == -1) {
			return new String[] { str };
		}
		List list = new ArrayList();
		do {
			list.add(str.substring(0, i));
			// Only one character past each match is skipped, so callers pass one-character
			// delimiters; a leading delimiter yields an empty first token, while a trailing one
			// adds no empty last token.
			if (str.length() > i + 1) {
				str = str.substring(i + 1);
			} else {
				str = "";
			}
			i = str.indexOf(delimiter);
		} while (i != -1);
		if (!StringUtils.isNullOrEmpty(str)) {
			list.add(str);
		}
		String[] result = new String[list.size()];
		list.toArray(result);
		return result;
	}

	public static boolean containsText(RequestParameters params, String text) {
		// True when the URL contains text, or when a non-empty body does.
		return params.getUrl().indexOf(text) != -1 ||
				(!StringUtils.isNullOrEmpty(params.getBody()) && params.getBody().indexOf(text) != -1);
	}
}
