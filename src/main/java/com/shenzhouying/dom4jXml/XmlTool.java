/*
 * Converts a flat string map to and from XML. Each entry becomes a child element of a single root,
 * with the key as the tag and the value as its text.
 */
package com.shenzhouying.dom4jXml;

import java.util.HashMap;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentException;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;

public final class XmlTool {
	// params as children of one root, behind a declaration naming UTF-8
	public static String xmlEncoder(Map<String, String> params) {
		Document doc = DocumentHelper.createDocument();
		Element root = doc.addElement("root");
		// Elements follow the map's iteration order, so a LinkedHashMap keeps insertion order.
		for (Map.Entry<String, String> e : params.entrySet())
			root.addElement(e.getKey()).setText(e.getValue());
		return doc.asXML();
	}

	public static Map<String, String> xmlDecoder(String xml) throws DocumentException {
		Map<String, String> map = new HashMap<String, String>();
		// Only direct children of the root are read, and a repeated tag name keeps the last value
		// put.
		for (Element e : DocumentHelper.parseText(xml).getRootElement().elements())
			map.put(e.getName(), e.getText());
		return map;
	}
}
