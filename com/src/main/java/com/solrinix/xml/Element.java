/*
 * In-memory XML element tree. RootElementGenerator builds it through the package-private
 * constructor and addChild, and callers then read it through the public lookups. Attributes live
 * in an insertion-ordered map, so a repeated name keeps its first position but takes the last
 * value. Children stay in document order. Every tag lookup scans that list linearly and matches
 * exactly, case-sensitively.
 */
package com.solrinix.xml;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * XML元素: 标签名, 属性和子元素(按文档顺序)
 */
public class Element implements Serializable {
	private static final long serialVersionUID = 1L;
	private final String tagName;
	private final Map<String, String> attributes = new LinkedHashMap<String, String>();
	private final List<Element> children = new ArrayList<Element>();

	Element(String tagName) {
		this.tagName = tagName;
	}

	public String getTagName() {
		return tagName;
	}

	public void addAttibute(Attribute a) {
		attributes.put(a.name, a.value);
	}

	/**
	 * @return 属性值, 没有该属性时为null
	 */
	public String getAttributeValue(String name) {
		return attributes.get(name);
	}

	void addChild(Element child) {
		children.add(child);
	}

	public Iterator<Element> getChildren() {
		// The iterator runs over the live child list, so calling its remove takes the child out of
		// this element.
		return children.iterator();
	}

	/**
	 * @return 指定标签的子元素, 没有时为空的迭代器
	 */
	public Iterator<Element> getChildren(String tagName) {
		// Matches go into a fresh list, so the returned iterator is not disturbed by later
		// addChild calls.
		List<Element> out = new ArrayList<Element>();
		storeChildren(tagName, out);
		return out.iterator();
	}

	/**
	 * 把指定标签的子元素依次加入out
	 */
	@SuppressWarnings({ "rawtypes", "unchecked" })
	public void storeChildren(String tagName, List out) {
		// Appends without clearing out, so calling it twice with the same list adds each match
		// twice.
		for (Element e : children)
			if (e.tagName.equals(tagName))
				out.add(e);
	}

	/**
	 * @return 第一个指定标签的子元素, 没有时为null
	 */
	public Element getChild(String tagName) {
		for (Element e : children)
			if (e.tagName.equals(tagName))
				return e;
		return null;
	}

	public boolean existsChild(String tagName) {
		return getChild(tagName) != null;
	}

	public int getChildrenCount(String tagName) {
		int n = 0;
		for (Element e : children)
			if (e.tagName.equals(tagName))
				n++;
		return n;
	}
}
