/*
 * Parses a stock XML file into an Element tree and checks its attributes, child lookup and
 * document order, where a <note> element sits between the columns. It then has a Line build its
 * column map from that tree.
 */
package com.solrinix.xml;

import static org.junit.jupiter.api.Assertions.*;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.ralvolor.wcs.data.Line;

class RootElementGeneratorTest {

	@Test
	void 库房xml解析为元素树(@TempDir Path dir) throws Exception {
		File f = dir.resolve("stock.xml").toFile();
		Files.writeString(f.toPath(), "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<stock cells=\"1=2*2\">"
				+ "<column name=\"02\"><layer name=\"01\"/><layer name=\"02\"/></column>"
				+ "<note/><column name=\"01\"><layer name=\"03\"/></column></stock>");
		Element root = RootElementGenerator.fromXml(f);
		assertEquals("stock", root.getTagName());
		assertEquals("1=2*2", root.getAttributeValue("cells"));
		assertNull(root.getAttributeValue("name"));
		assertEquals(2, root.getChildrenCount("column"));
		// getChild gives the first <column> in document order, "02", not the lowest name.
		assertEquals("02", root.getChild("column").getAttributeValue("name"));
		assertFalse(root.getChildren("jkb").hasNext());
		List<Element> out = new ArrayList<Element>();
		// storeChildren appends only <column> children, skipping <note>, in document order.
		root.storeChildren("column", out);
		assertEquals("01", out.get(1).getAttributeValue("name"));

		Line line = new Line("1");
		line.setColumn(root);
		// Columns and layers keep their document order: 02 before 01.
		assertEquals("{02=[01, 02], 01=[03]}", line.getColumn().toString());
	}
}
