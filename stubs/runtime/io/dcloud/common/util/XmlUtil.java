// Stand-in for the web-app runtime (a host program, not rebuilt): parses XML into a DHNode tree (DOM).
package io.dcloud.common.util;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;

import javax.xml.parsers.DocumentBuilderFactory;

public class XmlUtil {

	public static class DHNode {
		String mName;
		final HashMap<String, String> mAttributes = new HashMap<String, String>();
		final ArrayList<DHNode> mChildren = new ArrayList<DHNode>();
	}

	/** The root element, or null when the stream is not well-formed XML. */
	public static DHNode XML_Parser(InputStream in) {
		try {
			return toNode(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(in).getDocumentElement());
		} catch (Exception e) {
			e.printStackTrace();
			return null;
		}
	}

	private static DHNode toNode(Element element) {
		DHNode node = new DHNode();
		node.mName = element.getTagName();
		NamedNodeMap attrs = element.getAttributes();
		for (int i = 0; i < attrs.getLength(); i++) {
			node.mAttributes.put(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue());
		}
		NodeList children = element.getChildNodes();
		for (int i = 0; i < children.getLength(); i++) {
			if (children.item(i) instanceof Element) {
				node.mChildren.add(toNode((Element) children.item(i)));
			}
		}
		return node;
	}

	public static String getAttributeValue(DHNode node, String name) {
		return node == null ? null : node.mAttributes.get(name);
	}

	/** The first child element with this name, or null. */
	public static DHNode getElement(DHNode node, String name) {
		ArrayList list = getElements(node, name);
		return list.isEmpty() ? null : (DHNode) list.get(0);
	}

	/** The child elements with this name (empty when none or node is null). */
	public static ArrayList getElements(DHNode node, String name) {
		ArrayList<DHNode> list = new ArrayList<DHNode>();
		if (node != null) {
			for (DHNode child : node.mChildren) {
				if (child.mName.equals(name)) {
					list.add(child);
				}
			}
		}
		return list;
	}
}
