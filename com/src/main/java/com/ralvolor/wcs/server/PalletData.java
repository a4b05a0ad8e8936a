/*
 * Carries a pallet code and a cells string, with the status and message it inherits from Result,
 * so one object can report either an outcome or pallet data.
 */
package com.ralvolor.wcs.server;

public class PalletData extends Result {

    private String palletCode;
    private String cells;

    public PalletData() {
    }

    /**
     * Sets only the inherited status; palletCode and cells stay null.
     */
    public PalletData(boolean ok, String message) {
        super(ok, message);
    }

    /**
     * Calls Result's no-argument constructor implicitly, so the status is left at whatever that
     * sets.
     */
    public PalletData(String palletCode, String cells) {
        this.palletCode = palletCode;
        this.cells = cells;
    }

    public String getPalletCode() {
        return palletCode;
    }

    public void setPalletCode(String palletCode) {
        this.palletCode = palletCode;
    }

    public String getCells() {
        return cells;
    }

    public void setCells(String cells) {
        this.cells = cells;
    }
}
