/*
 * Serializable AGV state; position starts non-null, so its fields can be set directly.
 */
package com.ralvolor.wcs.data;

import java.io.Serializable;

/**
 * AGV的状态，上报MES的agvStatusUP用：编号、状态、电量、位置。
 */
public class AgvDto implements Serializable {
	private static final long serialVersionUID = 1L;
	public String name;
	public int state;
	public int energyLevel;
	public Position position=new Position();
}
