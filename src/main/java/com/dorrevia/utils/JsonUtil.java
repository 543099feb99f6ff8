/*
 * Searches, walks and converts tree-shaped JSON arrays whose nodes may hold a "children" array,
 * and turns JSON or delimited text into request data. Every tree method goes depth-first in array
 * order, checking a node before its children. The search methods stop at the first match, while
 * the others visit every node.
 */
package com.dorrevia.utils;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.TreeSet;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONArray;
import org.json.JSONObject;

public class JsonUtil {
	public static boolean isEmpty(String json) {
		// "{}" and "[]" count as empty only in that exact form, so "[ ]" with a space does not.
		return StringUtil.isEmpty(json) || json.equals("{}")|| json.equals("[]");
	}

	/**
	 * Copies each top-level key that has no dot into a request attribute, so a JSON key such as
	 * sys.user is not placed in the request; the literal "{}" returns before parsing.
	 */
	public static void jsonToRequest(String json, HttpServletRequest request) throws Exception {
		if (StringUtil.isSame(json, "{}"))
			return;
		JSONObject obj = new JSONObject(json);
		for (String name : JSONObject.getNames(obj))
			if (name.indexOf('.') == -1)
				request.setAttribute(name, obj.get(name));
	}

	public static String getPropertyTree(JSONArray array, String key, String value, String property, String keyHint) throws Exception {
		return getPropertyTree(array, key, value, property, null, keyHint);
	}

	/**
	 * Returns the property values from the top level down to the first node whose key equals
	 * value, joined by '/'. For example, [{text:"A",children:[{id:"7",text:"B"}]}] with key id,
	 * value 7 and property text gives "A/B". A node without the property passes an empty parent,
	 * so the path restarts below it. Null means no match.
	 */
	private static String getPropertyTree(JSONArray array, String key, String value, String property, String parent, String keyHint) throws Exception {
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = array.getJSONObject(i);
			String text = "", prop = "";
			if (obj.has(property)) {
				text = obj.getString(property);
				if (StringUtil.isEmpty(parent))
					prop = text;
				else
					prop = parent + '/' + text;
			}
			// With keyHint set, a node without a non-empty property stops the search, throwing
			// keyHint formatted with that node's "text".
			if (StringUtil.isEmpty(text) && keyHint != null)
				throw new Exception(String.format(keyHint, obj.getString("text")));
			if (obj.has(key) && StringUtil.isEqual(obj.getString(key), value))
				return prop;
			else if (obj.has("children")) {
				prop = getPropertyTree(obj.getJSONArray("children"), key, value, property, prop, keyHint);
				if (prop != null)
					return prop;
			}
		}
		return null;
	}

	public static JSONObject locateObject(JSONArray array, String key, String value) throws Exception {
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = array.getJSONObject(i);
			if (obj.has(key) && StringUtil.isEqual(obj.getString(key), value))
				return obj;
			else if (obj.has("children")) {
				JSONObject prop = locateObject(obj.getJSONArray("children"), key, value);
				if (prop != null)
					return prop;
			}
		}
		return null;
	}

	/**
	 * Returns the children array of the first matching node; a match without children returns null
	 * at once, ending the search even if a later node matches.
	 */
	public static JSONArray locateArray(JSONArray array, String key, String value) throws Exception {
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = array.getJSONObject(i);
			if (obj.has(key) && StringUtil.isEqual(obj.getString(key), value)) {
				if (obj.has("children"))
					return obj.getJSONArray("children");
				return null;
			} else if (obj.has("children")) {
				JSONArray prop = locateArray(obj.getJSONArray("children"), key, value);
				if (prop != null)
					return prop;
			}
		}
		return null;
	}

	/**
	 * Gives text followed by the comma-prefixed texts of all descendants of the first node with
	 * that text, e.g. "A,B,C" for A with child B holding C; text alone if there is no such node or
	 * it has no children.
	 */
	public static String getTreeSubText(String json, String text) throws Exception {
		JSONArray array = locateArray(new JSONArray(json), "text", text);
		if (array != null)
			return text + getArraySubText(array);
		return text;
	}

	/**
	 * Sets checked to false on every node, changing the given array in place and returning it.
	 */
	public static JSONArray addCheckBoxToTree(JSONArray array) throws Exception {
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = array.getJSONObject(i);
			obj.put("checked", false);
			array.put(i, obj);
			if (obj.has("children"))
				addCheckBoxToTree(obj.getJSONArray("children"));
		}
		return array;
	}

	/**
	 * Adds the text of every node to roles, so duplicates collapse into one sorted entry; an empty
	 * json adds nothing.
	 */
	public static void getTreeTreeSet(TreeSet<String> roles, String json) throws Exception {
		if (StringUtil.isEmpty(json))
			return;
		JSONArray array = new JSONArray(json);
		if (array != null)
			getArraySubTreeSet(roles, array);
	}

	private static String getArraySubText(JSONArray array) throws Exception {
		String result = "";
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = array.getJSONObject(i);
			result += "," + obj.getString("text");
			if (obj.has("children"))
				result += getArraySubText(obj.getJSONArray("children"));
		}
		return result;
	}

	private static void getArraySubTreeSet(TreeSet<String> roles, JSONArray array) throws Exception {
		int count = array.length();
		for (int i = 0; i < count; i++) {
			JSONObject obj = array.getJSONObject(i);
			roles.add(obj.getString("text"));
			if (obj.has("children"))
				getArraySubTreeSet(roles, obj.getJSONArray("children"));
		}
	}

	/**
	 * Turns lines of delimited text into an array of objects, one per data line; e.g. "name\tage"
	 * then "Tom\t5" with hasTitle gives [{name:"Tom",age:"5"}], keys unquoted and values escaped
	 * by toExpress. The first line fixes the column count; without hasTitle that line is also
	 * data. An empty stream gives "[]", and the reader is closed even on failure.
	 */
	public static String getInputStreamJson(InputStream stream, String encoding, String splitor, boolean hasTitle) throws Exception {
		StringBuilder result = new StringBuilder();
		String[] titles = null;
		int count = 0;
		boolean isFirst = true;
		boolean notAddComma = true;
		BufferedReader reader;
		if (StringUtil.isEmpty(encoding))
			reader = new BufferedReader(new InputStreamReader(stream));
		else
			reader = new BufferedReader(new InputStreamReader(stream, encoding));
		if (StringUtil.isEmpty(splitor))
			splitor = "\t";
		try {
			result.append("[");
			String text;
			while ((text = reader.readLine()) != null) {
				if (isFirst) {
					isFirst = false;
					titles = StringUtil.split(text, splitor);
					count = titles.length;
					// without a title line the columns are named f1, f2, ...
					if (!hasTitle)
						for (int i = 0; i < count; i++)
							titles[i] = "f" + Integer.toString(i + 1);
					if (hasTitle)
						continue;
				}
				if (notAddComma)
					notAddComma = false;
				else
					result.append(",");
				String[] cols = StringUtil.split(text, splitor);
				result.append("{");
				for (int i = 0; i < count; i++) {
					if (i > 0)
						result.append(",");
					result.append(titles[i]);
					result.append(":\"");
					result.append(StringUtil.toExpress(cols[i]));
					result.append("\"");
				}
				result.append("}");
			}
			result.append("]");
		} finally {
			reader.close();
		}
		return result.toString();
	}
}
