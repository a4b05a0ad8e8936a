/*
 * Describes one OPC variable by its address ID. Its Variant carries both the data type and the
 * live value, and ItemGroup.update overwrites that value in place. An optional alias and owner are
 * used for index lookups.
 */
package com.solrinix.opc;

/**
 * OPC变量: ID为PLC地址(如"DB200,B10"), 别名, 所属对象; 非活动的变量只写不读.
 */
public class Item {
	private final String id;
	private final Variant value;
	private String alias;
	private Object owner;
	/**
	 * Inactive items are left out of the bridge subscription and skipped by updates, but syncWrite
	 * can still write them.
	 */
	private boolean active = true;

	public Item(String id, Variant valueTemplate) {
		this.id = id;
		this.value = valueTemplate;
	}

	public String getID() {
		return id;
	}

	public Variant getValue() {
		return value;
	}

	public String getAlias() {
		return alias;
	}

	/** 别名以==与常量比较, 所以保存intern后的字符串 */
	public void setAlias(String alias) {
		this.alias = alias == null ? null : alias.intern();
	}

	public Object getOwner() {
		return owner;
	}

	public void setOwner(Object owner) {
		this.owner = owner;
	}

	public boolean isActive() {
		return active;
	}

	public void setActive(boolean active) {
		this.active = active;
	}

	@Override
	public String toString() {
		return id;
	}
}
