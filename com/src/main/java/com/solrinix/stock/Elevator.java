/*
 * State of a lift for client display: load flag, vertical position with three states, and
 * horizontal and vertical running directions.
 */
package com.solrinix.stock;

/**
 * 升降机. available为有货; location为TRUE在高位, FALSE在低位, null在中间;
 * 方向为null表示未运行
 */
public class Elevator extends Device {
	private static final long serialVersionUID = 1L;
	private boolean available;
	private Boolean location, horizonalDirection, verticalDirection;

	public Elevator(String id) {
		super(id);
	}

	public boolean isAvailable() {
		return available;
	}

	public void setAvailable(boolean available) {
		this.available = available;
	}

	public Boolean getLocation() {
		return location;
	}

	/**
	 * Named differently from its getter; getLocation reads the same field.
	 */
	public void setVerticalLocation(Boolean location) {
		this.location = location;
	}

	public Boolean getHorizonalDirection() {
		return horizonalDirection;
	}

	public void setHorizonalDirection(Boolean d) {
		horizonalDirection = d;
	}

	public Boolean getVerticalDirection() {
		return verticalDirection;
	}

	public void setVerticalDirection(Boolean d) {
		verticalDirection = d;
	}
}
