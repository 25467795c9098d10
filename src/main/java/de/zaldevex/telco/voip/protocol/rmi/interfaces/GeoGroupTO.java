/*
 * Pairs a group with a polygon parsed from text into a vector of integer coordinate pairs scaled
 * by one million. Both parsing constructors strip a fixed-length prefix, then read space-separated
 * number pairs, each ended by a comma; the group is built from a GroupDescriptor or left null.
 * getGroupId and hashCode read through the group, so they need an instance made with a descriptor.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import de.zaldevex.telco.util.NoObfuscate;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;

import java.io.Serializable;
import java.util.Vector;

public class GeoGroupTO implements NoObfuscate, Serializable {

	private static final long serialVersionUID = 1L;

	private GroupTO group ;

	private Vector<int[]> coordinates = new Vector<int[]>();
	
	public GeoGroupTO() {
		super();
	}
	
	/**
	 * Each pass takes the text before the first space as the first number and the text up to the
	 * first comma as the second, e.g. "12.5 48.25," gives {12500000, 48250000}, the casts
	 * truncating toward zero. Text after the last comma is never read, and a parse failure ends
	 * the loop, keeping the pairs read so far.
	 */
	private void calcCoordinates(String poly) {
		// skip the 15-character geometry prefix
		poly = poly.substring(15);
		int iakt = poly.indexOf(' ');
		int iend = poly.indexOf(',');
		while (iend !=-1){
			try {
				double lat = Double.parseDouble(poly.substring(0, iakt)) ;
				double lng =  Double.parseDouble(poly.substring(iakt + 1, iend)) ;
				coordinates.addElement(new int[]{(int) (lat*1000000), (int) (lng*1000000)});
				poly=poly.substring(iend+1);
				iakt = poly.indexOf(' ');
				iend = poly.indexOf(',');
			} catch (Exception e) {
				e.printStackTrace();
				break;
			}
		}
	}
	
	public GeoGroupTO(GroupDescriptor GroupDescriptor, String ClosedPolygonStr) {
		super();
		group = new GroupTO(GroupDescriptor);
		calcCoordinates(ClosedPolygonStr);
	}

	public GeoGroupTO(String ClosedPolygonStr) {
		super();
		group =  null;
		calcCoordinates(ClosedPolygonStr);
	}

	public int hashCode() {
		return group.getGroupId();
	}

	public int getGroupId() {
		return group.getGroupId();
	}
	
	public GroupTO getGroup() {
		return group;
	}

	public int getPolygonLength() {
		return coordinates.size();
	}

	/**
	 * Returns the live vector, so changes made by a caller alter this object's polygon.
	 */
	public Vector<int[]> getPolygonData() {
		return coordinates;
	}

}
