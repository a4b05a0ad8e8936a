/*
 * Fired by ItemGroup.update. The count says how many leading entries of the group's cached
 * changed-item and old-value arrays belong to this change.
 */
package com.solrinix.opc;

import java.util.EventObject;

/**
 * 变量变化通知: 源为ItemGroup, 其getCachedActiveItems()/getCachedOldValues()的前getCntItems()项为变化的变量及原值
 */
public class CallbackEvent extends EventObject {
	private static final long serialVersionUID = 1L;
	private final int cntItems;

	public CallbackEvent(ItemGroup source, int cntItems) {
		super(source);
		this.cntItems = cntItems;
	}

	public int getCntItems() {
		return cntItems;
	}
}
