// Stands in for com.taobao.spas.sdk.common.param.ParamNode (served by no
// registry): one name=value pair to sign, written from the callers in alibaba.
package com.taobao.spas.sdk.common.param;

public class ParamNode {

	private final String name;
	private final String value;

	public ParamNode(String name, String value) {
		this.name = name;
		this.value = value;
	}

	public String getName() {
		return name;
	}

	@Override
	public String toString() {
		return name + "=" + value;
	}
}
