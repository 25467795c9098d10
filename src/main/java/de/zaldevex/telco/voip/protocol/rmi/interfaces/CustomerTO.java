/*
 * Serializable customer record holding an id, a name, a TLS requirement, retention settings for
 * several log kinds, a default group id and an optional position. Equality and hashCode rest on
 * customerId alone, so two records with the same id match whatever their other fields. toString
 * yields the bare name.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;

public class CustomerTO implements Serializable {

	private static final long serialVersionUID = 3102691403522469021L;

	private int customerId;

	private String name;

	private boolean tlsRequired = false;

	private int callDataLogAge;

	private int callDataLogSpace;

	private int callLogAge;

	private int groupLogAge;

	private int locationLogAge;

	private int loginLogAge;
	
	private int defaultGroupId = 0;

	private int statusLogAge;
	
	/**
	 * NaN marks an unset coordinate, so a new record has no position until both values are
	 * assigned.
	 */
	private double latitude=Double.NaN,longitude=Double.NaN;

	public CustomerTO() {
		super();
	}

	public CustomerTO(int customerId) {
		this.customerId = customerId;
	}

	public int getCustomerId() {
		return customerId;
	}

	public void setCustomerId(int customerId) {
		this.customerId = customerId;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setTlsRequired(boolean tlsRequired) {
		this.tlsRequired = tlsRequired;
	}

	public boolean isTlsRequired() {
		return tlsRequired;
	}

	public int getCallDataLogAge() {
		return callDataLogAge;
	}

	public void setCallDataLogAge(int callDataLogAge) {
		this.callDataLogAge = callDataLogAge;
	}

	public int getCallDataLogSpace() {
		return callDataLogSpace;
	}

	public void setCallDataLogSpace(int callDataLogSpace) {
		this.callDataLogSpace = callDataLogSpace;
	}

	public int getCallLogAge() {
		return callLogAge;
	}

	public void setCallLogAge(int callLogAge) {
		this.callLogAge = callLogAge;
	}

	public int getGroupLogAge() {
		return groupLogAge;
	}

	public void setGroupLogAge(int groupLogAge) {
		this.groupLogAge = groupLogAge;
	}

	public int getLocationLogAge() {
		return locationLogAge;
	}

	public void setLocationLogAge(int locationLogAge) {
		this.locationLogAge = locationLogAge;
	}

	public int getLoginLogAge() {
		return loginLogAge;
	}

	public void setLoginLogAge(int loginLogAge) {
		this.loginLogAge = loginLogAge;
	}

	public int getStatusLogAge() {
		return statusLogAge;
	}

	public void setStatusLogAge(int statusLogAge) {
		this.statusLogAge = statusLogAge;
	}
	
	public String toString() {
		return name;
	}

	/**
	 * @return Returns the defaultGroupId.
	 *  
	 */
	public int getDefaultGroupId() {
		return defaultGroupId;
	}

	/**
	 * @param defaultGroupId The defaultGroupId to set.
	 *  
	 */
	public void setDefaultGroupId(int defaultGroupId) {
		this.defaultGroupId = defaultGroupId;
	}
	
	/**
	 * Any non-null argument is cast to CustomerTO and compared by customerId only, e.g. two
	 * records with id 12 but different names are equal.
	 */
	public boolean equals(Object o) {
		if (this == o)
			return true;
		if (o == null)
			return false;
		return customerId == ((CustomerTO) o).getCustomerId();
	}

	/**
	 * Returning the id keeps hashing consistent with equals, since equal ids give equal hashes.
	 */
	public int hashCode() {
		return customerId;
	}

	/**
	 * Replaces every space with an underscore, e.g. "North Team" becomes "North_Team"; name must
	 * already be set.
	 */
	public String getNamePlain() {
		return name.replace(' ', '_');
	}

	public double getLatitude() {
		return latitude;
	}

	public void setLatitude(double latitude) {
		this.latitude = latitude;
	}

	public double getLongitude() {
		return longitude;
	}

	public void setLongitude(double longitude) {
		this.longitude = longitude;
	}

	/**
	 * True only when both latitude and longitude hold numbers; setting just one still counts as no
	 * position.
	 */
	public boolean hasPosition() {
		return (!Double.isNaN(latitude) && !Double.isNaN(longitude));
	}

}
