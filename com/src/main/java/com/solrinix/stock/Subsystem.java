/*
 * Conveyor subsystem device that adds nothing to Device beyond passing on its id.
 */
package com.solrinix.stock;

/**
 * 输送子系统
 */
public class Subsystem extends Device {
	private static final long serialVersionUID = 1L;

	public Subsystem(String id) {
		super(id);
	}
}
