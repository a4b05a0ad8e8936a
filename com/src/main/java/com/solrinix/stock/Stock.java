/*
 * Serializable holder for the warehouse layout string; the setter stores it as given and nothing
 * here parses or checks it.
 */
package com.solrinix.stock;

import java.io.Serializable;

/**
 * 库房布局: pxx为各排的"排号=列数*层数"(库房xml根元素的cells属性)
 */
public class Stock implements Serializable {
	private static final long serialVersionUID = 1L;
	private String pxx;

	public void setPxx(String pxx) {
		this.pxx = pxx;
	}
}
