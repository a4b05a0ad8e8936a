/*
 * Holds an OPC value as an int with its type code and truncates raw ints to that type.
 */
package com.solrinix.opc;

import java.io.Serializable;

/**
 * OPC变量值. vt为VARTYPE: 2=I2, 3=I4, 11=BOOL, 16=I1, 17=UI1(缺省), 18=UI2; 各类型的值都在iValue中(BOOL为0/1).
 */
public class Variant implements Serializable {
	private static final long serialVersionUID = 1L;
	final short vt;
	public int iValue;

	public Variant() {
		this((short) 17);
	}

	public Variant(short vt) {
		this.vt = vt;
	}

	/** 按数据类型截取后的值 */
	int toType(int v) {
		// For 200: BOOL gives 1, I1 gives -56, UI1 gives 200. For 40000: I2 gives -25536, UI2
		// gives 40000. Other codes, such as 3, return v unchanged.
		switch (vt) {
			case 11:
				return v != 0 ? 1 : 0;
			case 16:
				return (byte) v;
			case 17:
				return v & 0xFF;
			case 2:
				return (short) v;
			case 18:
				return v & 0xFFFF;
			default:
				return v;
		}
	}

	Variant copy() {
		Variant x = new Variant(vt);
		x.iValue = iValue;
		return x;
	}
}
