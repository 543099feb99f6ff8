/*
 * Loads an XML file into a dom4j document, or starts an empty one when the file does not exist,
 * lets callers query or edit it and writes it back as UTF-8.
 */
package com.dorrevia.utils;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Node;
import org.dom4j.io.SAXReader;
import org.dom4j.io.XMLWriter;

public class XMLParser {
	public Document document;
	private String fileName;
	private File file;

	public XMLParser(File file) throws Exception {
		this.file = file;
		if (file.exists()) {
			// Parsing does not fetch external entities or external DTDs.
			SAXReader reader = new SAXReader();
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			document = reader.read(file);
		} else
			document = DocumentHelper.createDocument();
		document.setXMLEncoding("utf-8");
	}

	/**
	 * An empty xpath gives null; otherwise the first node matching it, or null if none matches.
	 */
	public Node getNode(String xpath) {
		if (StringUtil.isEmpty(xpath))
			return null;
		else
			return document.selectSingleNode(xpath);
	}

	/**
	 * Overwrites the file with the whole document; the writer is closed even if writing fails.
	 */
	public void save() throws Exception {
		FileOutputStream out;
		if (file == null)
			out = new FileOutputStream(fileName);
		else
			out = new FileOutputStream(file);
		BufferedWriter nw = new BufferedWriter(new OutputStreamWriter(out, "utf-8"));
		XMLWriter xmlout = new XMLWriter(nw);
		try {
			xmlout.write(document);
		} finally {
			nw.close();
		}

	}

}
