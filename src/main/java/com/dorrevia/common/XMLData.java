package com.dorrevia.common;

import com.dorrevia.utils.XMLParser;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

import javax.servlet.http.HttpServletRequest;

import org.dom4j.Element;

/**
 * The settings in WEB-INF/settings.xml: &lt;settings&gt;&lt;item name="sys.jndi" value="..."/&gt;...
 */
public class XMLData {
	/**
	 * The settings as name, value, name, value, ... read from the file on each call.
	 */
	public static String[] getBuffer(HttpServletRequest request, String webPath) throws Exception {
		XMLParser parser = new XMLParser(new File(webPath + "WEB-INF/settings.xml"));
		ArrayList<String> list = new ArrayList<String>();
		for (Iterator<?> it = ((Element) parser.getNode("/settings")).elementIterator("item"); it.hasNext();) {
			Element e = (Element) it.next();
			list.add(e.attributeValue("name"));
			list.add(e.attributeValue("value"));
		}
		return list.toArray(new String[list.size()]);
	}
}
