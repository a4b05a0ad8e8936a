/*
 * Immutable name/value pair whose package-visible fields Element copies into its attribute map.
 */
package com.solrinix.xml;

import java.io.Serializable;

/**
 * 元素的一个属性: 名称和值
 */
public class Attribute implements Serializable {
	private static final long serialVersionUID = 1L;
	final String name, value;

	public Attribute(String name, String value) {
		this.name = name;
		this.value = value;
	}
}
