/*
 * State of a conveyor or station for client display. It holds load sensors at both ends and
 * separate start and fault flags for the line and the special machine. Its running direction has
 * three states.
 */
package com.solrinix.stock;

/**
 * 输送链/站台. availAhead前有货, availBack后有货; xt为线体, zj为专机;
 * direction为null表示未运行
 */
public class Chain extends Device {
	private static final long serialVersionUID = 1L;
	private boolean availAhead, availBack, xtstarted, xterror, zjstarted, zjerror;
	private Boolean direction;

	public Chain(String id) {
		super(id);
	}

	/**
	 * @return true 前位没有货
	 */
	@Override
	public boolean isEmpty() {
		// Overrides the inherited flag: occupancy comes from availAhead alone, so setEmpty does
		// not change this result, and goods only at the back still count as empty.
		return !availAhead;
	}

	public Boolean getDirection() {
		return direction;
	}

	public boolean isAvailAhead() {
		return availAhead;
	}

	public void setAvailAhead(boolean b) {
		availAhead = b;
	}

	public boolean isAvailBack() {
		return availBack;
	}

	public void setAvailBack(boolean b) {
		availBack = b;
	}

	public boolean isXtstarted() {
		return xtstarted;
	}

	public void setXtstarted(boolean b) {
		xtstarted = b;
	}

	public boolean isXterror() {
		return xterror;
	}

	public void setXterror(boolean b) {
		xterror = b;
	}

	public boolean isZjstarted() {
		return zjstarted;
	}

	public void setZjstarted(boolean b) {
		zjstarted = b;
	}

	public boolean isZjerror() {
		return zjerror;
	}

	public void setZjerror(boolean b) {
		zjerror = b;
	}
}
