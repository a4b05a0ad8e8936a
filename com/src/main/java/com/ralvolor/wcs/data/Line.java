/*
 * Holds the layout of one lane: an immutable identifier, start and end column indexes, a layer
 * count, excluded cells, device and point strings, and a column-to-layers map. Lines sort by their
 * identifier. The map is filled from an XML element whose column children each list layer
 * children.
 */
package com.ralvolor.wcs.data;

import com.solrinix.xml.Element;

import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

@SuppressWarnings("rawtypes")
public class Line  implements Comparable{
	private final String no;
	private int indexStartColumn,indexEndColumn;
	private int cntLayer;
	private char[] excludeCells;
	private String devices;
	private String point;
	
	/**
	 * Rejecting null here means toString and compareTo can dereference no without a check.
	 */
	public Line(String no){
		if(no==null)throw new IllegalArgumentException("no can't be null");
		this.no=no;
	}
	
	/**
	 * 巷道编号
	 * @return
	 */
	public String getNo(){
		return no;
	}
	
	public String toString(){
		return no.toString();
	}
	
	
	/**
	 * 巷道所属设备的编号序列，用,分割
	 * @return
	 */
	public String getDevices() {
		return devices;
	}
	public void setDevices(String devices) {
		this.devices = devices;
	}
	
	public void setIndexStartColumn(int index){
		this.indexStartColumn=index;
	}
	public void setIndexEndColumn(int index){
		this.indexEndColumn=index;
	}
	public int getIndexStartColumn(){
		return indexStartColumn;
	}
	public int getIndexEndColumn(){
		return indexEndColumn;
	}
	
	public void setCntLayer(int cnt){
		cntLayer=cnt;
	}
	public int getCntLayer(){
		return cntLayer;
	}

	/**
	 * The comparison is lexicographic on the string, so "10" sorts before "9". A non-Line argument
	 * throws ClassCastException.
	 */
	public int compareTo(Object o) {
		return no.compareTo(((Line)o).no);
	}

	/**
	 * 设置不可用的地址
	 * @param excludeCells
	 */
	public void setExcludeCellsString(String excludeCells) {
		// Null clears the exclusions, and otherwise each character of the string becomes one
		// element of the array.
		this.excludeCells = excludeCells==null?null:excludeCells.toCharArray();
	}
	public char[] getExcludeCells() {
		return excludeCells;
	}

	public String getPoint() {
		return point;
	}

	public void setPoint(String point) {
		this.point = point;
	}

	/**
	 * Each <column name> child becomes a key whose value lists its <layer name> values in document
	 * order. A repeated column name replaces the earlier list but keeps that key's first position,
	 * and repeated calls add to the map without clearing it.
	 */
	public void setColumn(Element stockRoot) {
		for (Iterator ite_column = stockRoot.getChildren("column"); ite_column.hasNext();) {
			Vector<String> layer = new Vector<String>();
			Element one = (Element) ite_column.next();
			column.put(one.getAttributeValue("name"), layer);
			for (Iterator ite_layer = one.getChildren("layer"); ite_layer.hasNext();) {
				Element e = (Element) ite_layer.next();
				layer.add(e.getAttributeValue("name"));
			}
		}
	}

	/**
	 * The live map is returned, so changes made by callers change this Line.
	 */
	public Map<String, Vector<String>> getColumn() {
		return column;
	}
	
	/**
	 * The field is declared after the methods but is still initialized at construction, so
	 * setColumn never sees null.
	 */
	private Map<String, Vector<String>> column = new LinkedHashMap<String, Vector<String>>();
}
