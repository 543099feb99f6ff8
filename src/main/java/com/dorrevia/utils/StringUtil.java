package com.dorrevia.utils;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;

public class StringUtil {
	public static boolean isEmpty(String value) {
		return value == null || value.length() == 0;
	}

	public static boolean isEqual(String value1, String value2) {
		return value1 == null ? value2 == null : value1.equals(value2);
	}

	/**
	 * Like isEqual, but the case is ignored.
	 */
	public static boolean isSame(String value1, String value2) {
		return value1 == null ? value2 == null : value1.equalsIgnoreCase(value2);
	}

	/**
	 * Escapes text for a double- or single-quoted script string. Null gives "".
	 */
	public static String toExpress(String value) {
		if (value == null)
			return "";
		StringBuilder buf = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '\\': buf.append("\\\\"); break;
			case '"': buf.append("\\\""); break;
			case '\'': buf.append("\\'"); break;
			case '\n': buf.append("\\n"); break;
			case '\r': buf.append("\\r"); break;
			case '\t': buf.append("\\t"); break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Escapes text for HTML; line breaks become "<br>". Null gives "".
	 */
	public static String toHTML(String value) {
		if (value == null)
			return "";
		StringBuilder buf = new StringBuilder(value.length());
		for (char c : value.toCharArray()) {
			switch (c) {
			case '&': buf.append("&amp;"); break;
			case '<': buf.append("&lt;"); break;
			case '>': buf.append("&gt;"); break;
			case '"': buf.append("&quot;"); break;
			case '\'': buf.append("&#39;"); break;
			case '\n': buf.append("<br>"); break;
			case '\r': break;
			default: buf.append(c);
			}
		}
		return buf.toString();
	}

	/**
	 * Replaces every occurrence of oldString. A null text is returned as it is.
	 */
	public static String replace(String text, String oldString, String newString) {
		if (isEmpty(text) || isEmpty(oldString))
			return text;
		return text.replace(oldString, newString == null ? "" : newString);
	}

	/**
	 * "true", "yes", "on" and "1" are true, whatever their case; anything else is false.
	 */
	public static boolean getStringBool(String value) {
		return value != null && (value.equalsIgnoreCase("true") || value.equalsIgnoreCase("yes") || value.equalsIgnoreCase("on") || value.equals("1"));
	}

	public static String getBoolString(boolean value) {
		return value ? "true" : "false";
	}

	/**
	 * Splits at every separator, which is taken literally; empty parts are kept. Null gives no part.
	 */
	public static String[] split(String text, String separator) {
		if (text == null)
			return new String[0];
		ArrayList<String> list = new ArrayList<String>();
		int start = 0, pos, len = separator.length();
		while ((pos = text.indexOf(separator, start)) != -1) {
			list.add(text.substring(start, pos));
			start = pos + len;
		}
		list.add(text.substring(start));
		return listToStrings(list);
	}

	/**
	 * The request attribute of that name, else the request parameter, as text.
	 */
	public static String fetchString(HttpServletRequest request, String name) {
		Object value = request.getAttribute(name);
		if (value != null)
			return value.toString();
		return request.getParameter(name);
	}

	public static int stringInList(String[] list, String value) {
		for (int i = 0; i < list.length; i++)
			if (isEqual(list[i], value))
				return i;
		return -1;
	}

	/**
	 * An empty value gives "".
	 */
	public static String formatFloat(String value, String format) {
		if (isEmpty(value))
			return "";
		return new DecimalFormat(format).format(Double.parseDouble(value));
	}

	/**
	 * For "name(code)" gives "code" when inner is true and "name" when it is false. Text with no
	 * brackets is returned as it is.
	 */
	public static String getBracketText(String text, boolean inner) {
		int start = text.lastIndexOf('('), end = text.lastIndexOf(')');
		if (start == -1 || end < start)
			return text;
		return inner ? text.substring(start + 1, end) : text.substring(0, start);
	}

	/**
	 * True when the two lists share an item.
	 */
	public static boolean stringsCross(String[] list1, String[] list2, boolean ignoreCase) {
		for (String s : list1)
			for (String t : list2)
				if (ignoreCase ? isSame(s, t) : isEqual(s, t))
					return true;
		return false;
	}

	/**
	 * Replaces each {#name#} with fetchString(request, name); a missing value gives "".
	 */
	public static String replaceParameters(HttpServletRequest request, String text) {
		if (isEmpty(text))
			return text;
		StringBuilder buf = new StringBuilder();
		int start = 0, pos, end;
		while ((pos = text.indexOf("{#", start)) != -1 && (end = text.indexOf("#}", pos + 2)) != -1) {
			buf.append(text, start, pos);
			String value = fetchString(request, text.substring(pos + 2, end));
			if (value != null)
				buf.append(value);
			start = end + 2;
		}
		buf.append(text.substring(start));
		return buf.toString();
	}

	/**
	 * The field separator setting, a tab when it is not set.
	 */
	public static String getSeparator(HttpServletRequest request) {
		String separator = fetchString(request, "sys.fieldSeparator");
		return isEmpty(separator) ? "\t" : separator;
	}

	/**
	 * The items of both lists, each once, in their first order.
	 */
	public static String[] mergeStringList(String[] list1, String[] list2) {
		ArrayList<String> list = new ArrayList<String>();
		for (String[] l : new String[][] { list1, list2 })
			for (String s : l)
				if (list.indexOf(s) == -1)
					list.add(s);
		return listToStrings(list);
	}

	public static String[] listToStrings(List<String> list) {
		return list.toArray(new String[list.size()]);
	}

	public static String joinList(List<String> list, String separator) {
		return joinArray(listToStrings(list), separator);
	}

	public static String joinArray(String[] list, String separator) {
		StringBuilder buf = new StringBuilder();
		for (int i = 0; i < list.length; i++) {
			if (i > 0)
				buf.append(separator);
			buf.append(list[i]);
		}
		return buf.toString();
	}

	/**
	 * Digits with an optional leading minus; one decimal point only when allowDecimal is true.
	 */
	public static boolean isNumeric(String value, boolean allowDecimal) {
		return !isEmpty(value) && value.matches(allowDecimal ? "-?(\\d+\\.?\\d*|\\.\\d+)" : "-?\\d+");
	}

	/**
	 * The text before the first "=" of "name=value", or all of it when there is none.
	 */
	public static String getNamePart(String text) {
		int pos = text.indexOf('=');
		return pos == -1 ? text : text.substring(0, pos);
	}

	/**
	 * The text after the first "=" of "name=value", or "" when there is none.
	 */
	public static String getValuePart(String text) {
		int pos = text.indexOf('=');
		return pos == -1 ? "" : text.substring(pos + 1);
	}
}
