/*
 * Holds command fields in order; toXml renders them in insertion order under one root.
 */
package core.command;

import com.shenzhouying.dom4jXml.XmlTool;

import java.util.LinkedHashMap;
import java.util.Map;

public class BaseCommand {
	protected Map<String, String> params = new LinkedHashMap<String, String>();

	public String toXml() {
		return XmlTool.xmlEncoder(params);
	}
}
