/*
 * Points the connector at a bridge holding one preset variable, then checks that connecting
 * reports that variable's change and that writing the inactive item reaches the bridge without
 * firing a change.
 */
package com.solrinix.opc;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.ralvolor.stubs.OpcBridgeStandIn;

import java.net.InetAddress;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

/** OpcConnector与OPC桥(替身)之间: 写入变量, 变量变化通知 */
class OpcConnectorTest {

	@Test
	void writeAndItemChange() throws Exception {
		OpcBridgeStandIn bridge = new OpcBridgeStandIn(0);
		bridge.set(Map.of("DB200,X3.0", 1));
		OpcConnector connector = OpcConnector.getInstance(0);
		connector.setHostRequest(InetAddress.getLoopbackAddress());
		connector.setPortRequest(bridge.getPort());
		connector.setProtocol("S7");

		ItemGroup group = new ItemGroup("SSJ");
		Item item = new Item("DB201,W2", new Variant((short) 18));
		item.setAlias("执行任务");
		item.setOwner(this);
		item.setActive(false);
		group.addItem(item);
		item = new Item("DB200,X3.0", new Variant((short) 11));
		item.setAlias("前有货");
		item.setOwner(this);
		group.addItem(item);
		BlockingQueue<String> changes = new LinkedBlockingQueue<>();
		group.addCallbackListener(e -> {
			ItemGroup source = (ItemGroup) e.getSource();
			for (int i = 0; i < e.getCntItems(); i++)
				changes.add(source.getCachedActiveItems()[i].getAlias() + ":" + source.getCachedOldValues()[i].iValue + "->"
						+ source.getCachedActiveItems()[i].getValue().iValue);
		});
		connector.addGroup(group);
		assertThrows(DuplicatedException.class, () -> connector.addGroup(new ItemGroup("SSJ")));

		connector.connect();
		assertTrue(connector.isConnected());
		assertEquals("前有货:0->1", changes.poll(5, TimeUnit.SECONDS));

		group.syncWrite(group.indexOfItemByAlias(this, "执行任务"), 3);
		assertEquals(3, bridge.get("DB201,W2"));
		assertNull(changes.poll(200, TimeUnit.MILLISECONDS)); // an inactive item's write is no change

		connector.disconnect();
	}
}
