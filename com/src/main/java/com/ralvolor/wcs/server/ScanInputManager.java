/*
 * Turns raw byte messages from barcode readers or scales into codes for a ScanedCodeReceiver. Each
 * PortComm gets a Scanner handler owned by a device; the Scanner logs link changes, strips
 * trailing whitespace and control bytes, and passes the code to processCode. A code of the form
 * "reader}code" whose reader id was mapped with mapScannerIdAndDevice goes to the mapped device
 * instead of the owner. Both registration methods set the device's 安装有托盘扫码器 flag.
 */
package com.ralvolor.wcs.server;

import com.solrinix.comm.MessageHandler;
import com.solrinix.comm.PortComm;

import java.util.Hashtable;
import java.util.Map;

class ScanInputManager {
	private final ScanedCodeReceiver codeReceiver;

	public ScanInputManager(final ScanedCodeReceiver cr) {
		codeReceiver = cr;
	}

	/**
	 * Every message from cs goes to a new Scanner owned by device. Mapped reader ids can redirect
	 * its codes to other devices.
	 */
	public void addScanner(PortComm cs, DeviceFacade device) {
		Scanner scanner = new Scanner();
		scanner.owner = device;
		device.安装有托盘扫码器 = true;
		cs.addMessageHandler(scanner);
	}

	/**
	 * A Hashtable keyed by reader id; mapping the same id again replaces the earlier device.
	 */
	private final Map<String, DeviceFacade> maps = new Hashtable<String, DeviceFacade>();

	/**
	 * Codes arriving as "reader}code" whose reader part equals 扫描器 are handed to device instead
	 * of to the scanner's owner.
	 */
	public void mapScannerIdAndDevice(String 扫描器, DeviceFacade device) {
		maps.put(扫描器, device);
		device.安装有托盘扫码器 = true;
	}

	 class Scanner implements MessageHandler {
		 
		/**
		 * catalog and operationID are passed along with each code; nothing here sets them, so they
		 * keep 0 and -1.
		 */
		int catalog;
		int operationID = -1;
		DeviceFacade owner;

		/**
		 * Null until the first message, then TRUE while data arrives and FALSE after a null
		 * buffer, so each change of link state is logged once.
		 */
		private Boolean linked = null;

		@Override
		public void handleMessage(PortComm source, byte[] codeBuffer, int begin, int length) {
			// A null buffer signals that the link was lost.
			if (codeBuffer != null) {
				if (linked != Boolean.TRUE) {
					if (linked == Boolean.FALSE) {
						if (owner.debug > 1)
							owner.debug("条码阅读器/称重仪通讯恢复");
					} else {
						if (owner.debug > 1)
							owner.debug("条码阅读器/称重仪通讯建立");
					}
					linked = Boolean.TRUE;
				}
				if (owner.debug > 1) {
					owner.debug("条码阅读器/称重仪通讯上报数据" + new String(codeBuffer, begin, length) + " begin=" + begin
							+ ", length=" + length);
				}

				// Drops trailing bytes up to and including space, so "R1}ABC\r\n" with length 8
				// becomes length 6.
				while (codeBuffer[begin + length - 1] <= ' ') { // 去尾部空格
					if (--length == 0)
						break;
				}

				boolean found = false;
				int indexSeparator = -1;
				if (length > 1) {
					// Scans backwards from the byte before the last, replacing control bytes with
					// spaces and setting found on a control byte or a space, and stops at the last
					// '}'; in "R1}ABC" it stops at index 2.
					for (int i = begin + length - 2; i >= 0; --i) {
						byte c = codeBuffer[i];
						if (c < 32) { // 控制字符替换为空格
							codeBuffer[i] = 32;
							if (!found)
								found = true;
						} else if (!found && c == 32) {
							found = true;
						} else if (c == '}') {
							indexSeparator = i;
							break;
						}
					}
				}

				if (length >= 2) {
					String code = new String(codeBuffer, begin, length);
					if (found) {
						// When whitespace was found, all spaces are removed, and a result shorter
						// than two characters is dropped.
						code = code.replaceAll(" ", "");
						if (code.length() < 2)
							return;
					}
					// 根据阅读器编号确定所属设备
					if (indexSeparator > 0) {
						// With the separator at 2, "R1}ABC" splits into reader "R1" and code
						// "ABC"; a code of "NoRead" is passed on as null.
						String 阅读器编号 = code.substring(0, indexSeparator);
						String code2 = code.substring(1 + indexSeparator);
						if (code2.equals("NoRead"))
							code2 = null;
						DeviceFacade subOwner = maps.get(阅读器编号);
						if (subOwner != null) {
							codeReceiver.processCode(code2, catalog, operationID, subOwner, source);
							return;
						}
					}
					// Codes with an unmapped reader id reach the owner as the full text, reader
					// part included.
					codeReceiver.processCode(code, catalog, operationID, owner, source);
				}
			} else if (linked != Boolean.FALSE) {
				if (owner.debug > 1)
					owner.debug("条码阅读器/称重仪通讯通讯断开");
				linked = Boolean.FALSE;
			}
		}
	};
}
