/*
 * Parses an XML file with the JDK DOM parser and converts the document's root element into an
 * Element tree. The conversion is recursive, one call per element node, so only the root needs to
 * be passed in.
 */
package com.solrinix.xml;

import java.io.File;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

/**
 * 把XML文件解析为Element树
 */
public class RootElementGenerator {

	public static Element fromXml(File xmlFile) throws Exception {
		return toElement(DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(xmlFile).getDocumentElement());
	}

	private static Element toElement(Node node) {
		Element e = new Element(node.getNodeName());
		NamedNodeMap attrs = node.getAttributes();
		// getAttributes is non-null here because this method is only reached with the document
		// element or with nodes filtered to ELEMENT_NODE below.
		for (int i = 0; i < attrs.getLength(); i++)
			e.addAttibute(new Attribute(attrs.item(i).getNodeName(), attrs.item(i).getNodeValue()));
		for (Node n = node.getFirstChild(); n != null; n = n.getNextSibling())
			if (n.getNodeType() == Node.ELEMENT_NODE)
				e.addChild(toElement(n));
		return e;
	}
}
