package com.ralvolor.wcs.data;

import java.io.Serializable;

public class Position implements Serializable{
	private static final long serialVersionUID = -4422314505875309122L;
	public int x;
	public int y;
	public int angle;
	/**
	 * Two Positions are equal only when x, y and angle all match, and then hash alike. Any other
	 * type falls back to identity.
	 */
	public boolean equals(Object obj){
		if(obj instanceof Position){
			Position pt=(Position)obj;
			if(x==pt.x && y==pt.y && angle==pt.angle)return true;
			else return false;
		}else return super.equals(obj);
	}

	public int hashCode(){
		return (x*31+y)*31+angle;
	}
}
