/*
 * State of a stacker crane for client display. It holds rack position (line, column, layer),
 * status and fork-position codes and work mode. It also holds measured horizontal and vertical
 * distances, and running directions for both axes plus a fork motion code.
 */
package com.solrinix.stock;

/**
 * 堆垛机. status为状态码(48待机...), forkPos为货叉位置(132在中位), mode为工作方式;
 * direction/yDirection为null表示未运行, zDirection为货叉动作码
 */
public class Stacker extends Device {
	private static final long serialVersionUID = 1L;
	/**
	 * Rack coordinates and codes as last reported; all start at 0.
	 */
	private short line, column, layer, status, forkPos, mode, zDirection;
	/**
	 * Raw distance readings, kept apart from the rack coordinates.
	 */
	private int horizonalPos, yPos;
	private Boolean direction, yDirection;

	public Stacker(String id) {
		super(id);
	}

	public void setLine(short line) {
		this.line = line;
	}

	public short getColumn() {
		return column;
	}

	public void setColumn(short column) {
		this.column = column;
	}

	public short getLayer() {
		return layer;
	}

	public void setLayer(short layer) {
		this.layer = layer;
	}

	public short getStatus() {
		return status;
	}

	public void setStatus(short status) {
		this.status = status;
	}

	public short getForkPos() {
		return forkPos;
	}

	public void setForkPos(short forkPos) {
		this.forkPos = forkPos;
	}

	public void setMode(short mode) {
		this.mode = mode;
	}

	public short getZDirection() {
		return zDirection;
	}

	public void setZDirection(short zDirection) {
		// Unlike the axis directions, fork motion is a numeric code, so it has no null state and
		// starts at 0.
		this.zDirection = zDirection;
	}

	/** 水平测距 */
	public int getHorizonalPos() {
		return horizonalPos;
	}

	public void setHorizonalPos(int horizonalPos) {
		this.horizonalPos = horizonalPos;
	}

	/** 垂直测距 */
	public int getYPos() {
		return yPos;
	}

	public void setYPos(int yPos) {
		this.yPos = yPos;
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
