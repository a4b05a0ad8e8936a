/*
 * State of a shuttle sent to clients: the inherited device state plus its current line and travel
 * directions on two axes.
 */
package com.solrinix.stock;

/**
 * 穿梭车(分配车). line为所在列; direction/yDirection为null表示未运行
 */
public class Allocator extends Device {
	private static final long serialVersionUID = 1L;
	private short line;
	private Boolean direction, yDirection;

	public Allocator(String id) {
		super(id);
	}

	public short getLine() {
		return line;
	}

	public void setLine(short line) {
		this.line = line;
	}

	public Boolean getDirection() {
		return direction;
	}

	public void setDirection(Boolean direction) {
		this.direction = direction;
	}

	public Boolean getYDirection() {
		return yDirection;
	}

	public void setYDirection(Boolean yDirection) {
		this.yDirection = yDirection;
	}
}
