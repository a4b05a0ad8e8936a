/*
 * Receives each CallbackEvent; it runs on the updating thread while that ItemGroup's lock is held.
 */
package com.solrinix.opc;

import java.util.EventListener;

public interface CallbackListener extends EventListener {
	void dataChanged(CallbackEvent e);
}
