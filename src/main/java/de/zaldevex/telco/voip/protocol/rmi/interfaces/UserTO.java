/*
 * Carries one user's account data as a serializable transfer object: credentials, licence window,
 * active group, contact identifiers, right codes and an optional home position. Several fields use
 * sentinels instead of null. Active group and autoConfig use -1 when not set, and home coordinates
 * use NaN when unknown; the has and is accessors test these sentinels. Right codes live in a
 * lazily created sorted set that is exposed only read-only.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.io.Serializable;
import java.util.Collections;
import java.util.Date;
import java.util.Set;
import java.util.TreeSet;

public class UserTO implements Serializable
{
	private static final long serialVersionUID = 6308119411380741601L;
	private int userId;
	private String username;
	private String alias;
	private String password;
	private String password_imsi;
	private boolean dayLicence;
	private Date dayLicenceFrom;
	private Date dayLicenceUntil;
	
	private int activeGroupId = -1;
	private String imsi = null;
	private String msisdn = null;
	private String email = null;
	private Set<Integer> rightCodes;
	/**
	 * NaN marks an unknown coordinate; hasHomeLon and hasHomeLat use Double.isNaN because NaN
	 * never equals itself.
	 */
	private double homeLon = Double.NaN;
	private double homeLat = Double.NaN;
	private String imei = null;

	// only set if changed
	// -1 = not set
	// 0 = no autoconfig
	// 1 = autoconfig
	private int autoConfig = -1;

	/**
	 * no args constructor call fills no data
	 */
	public UserTO()
	{
		// nothing to do
	}

	/**
	 * copy constructor for having a new independent set but equal copy data object
	 * 
	 * @param tocopy
	 */
	public UserTO(UserTO tocopy)
	{
		super();
		// Copies eleven fields through the setters. password_imsi, the day-licence fields, right
		// codes and autoConfig are not copied, so the copy has no rights and reports autoConfig as
		// unchanged.
		this.setActiveGroupId(tocopy.getActiveGroupId());
		this.setAlias(tocopy.getAlias());
		this.setEmail(tocopy.getEmail());
		this.setImsi(tocopy.getImsi());
		this.setMsisdn(tocopy.getMsisdn());
		this.setPassword(tocopy.getPassword());
		this.setUserId(tocopy.getUserId());
		this.setUsername(tocopy.getUsername());
		this.setHomeLon(tocopy.getHomeLon());
		this.setHomeLat(tocopy.getHomeLat());
		this.setImei(tocopy.getImei());
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public int getActiveGroupId()
	{
		return this.activeGroupId;
	}

	public void setActiveGroupId(int activeGroup)
	{
		this.activeGroupId = activeGroup;
	}

	public String getImsi()
	{
		return this.imsi;
	}

	public void setImsi(String imsi)
	{
		this.imsi = imsi;
	}

	public String getImei()
	{
		return this.imei;
	}

	public void setImei(String imei)
	{
		this.imei = imei;
	}

	public String getPassword()
	{
		return password;
	}

	public void setPassword(String password)
	{
		this.password = password;
	}
	
	public String getPasswordImsi()
	{
		return this.password_imsi;
	}

	public void setPasswordImsi(String pwImsi)
	{
		this.password_imsi = pwImsi;
	}

	public int getUserId()
	{
		return this.userId;
	}

	public void setUserId(int userId)
	{
		this.userId = userId;
	}

	public String getUsername()
	{
		return username;
	}

	public void setUsername(String username)
	{
		this.username = username;
	}

	public Set<Integer> getRightCodes()
	{
		// A null set stands for no rights; the returned view is read-only but reflects later
		// addRightCode calls.
		if(this.rightCodes == null) return Collections.emptySet();
		return Collections.unmodifiableSet(this.rightCodes);
	}

	public void clearRightCodes()
	{
		// Resets to null rather than emptying, so the next add creates a fresh set and earlier
		// views keep the old contents.
		this.rightCodes = null;
	}
	
	public void addRightCode(int code)
	{
		// TreeSet keeps codes sorted and drops duplicates: adding 3, 1, 3 leaves [1, 3].
		if (this.rightCodes == null) this.rightCodes = new TreeSet<Integer>();
		this.rightCodes.add(code);
	}
	
	public void addRightCodes(Set<Integer> rightCodes)
	{
		if (this.rightCodes == null) this.rightCodes = new TreeSet<Integer>();
		// A null argument makes addAll throw NullPointerException.
		this.rightCodes.addAll(rightCodes);
	}

	@Override
	public String toString()
	{
		// Returns the alias, which stays null until setAlias is called.
		return this.alias;
	}

	public boolean isDayLicence()
	{
		return this.dayLicence;
	}

	public void setDayLicence(boolean dayLicence)
	{
		this.dayLicence = dayLicence;
	}

	public void clearPrivacy()
	{
		// Blanks IMSI and both passwords with empty strings and clears the licence flag, while the
		// licence dates, email, MSISDN and IMEI are kept.
		this.imsi = "";
		this.password = "";
		this.password_imsi = "";
		this.dayLicence = false;
	}

	public Date getDayLicenceFrom()
	{
		return this.dayLicenceFrom;
	}

	public void setDayLicenceFrom(Date dayLicenceFrom)
	{
		this.dayLicenceFrom = dayLicenceFrom;
	}

	public Date getDayLicenceUntil()
	{
		return this.dayLicenceUntil;
	}

	public void setDayLicenceUntil(Date dayLicenceUntil)
	{
		this.dayLicenceUntil = dayLicenceUntil;
	}

	public String getEmail()
	{
		return this.email;
	}

	public void setEmail(String email)
	{
		this.email = email;
	}

	public String getMsisdn()
	{
		return msisdn;
	}

	public void setMsisdn(String msisdn)
	{
		this.msisdn = msisdn;
	}

	public double getHomeLon()
	{
		return homeLon;
	}

	public boolean hasHomeLon()
	{
		return !Double.isNaN(homeLon);
	}

	public void setHomeLon(double homeLon)
	{
		this.homeLon = homeLon;
	}

	public double getHomeLat()
	{
		return homeLat;
	}

	public boolean hasHomeLat()
	{
		return !Double.isNaN(homeLat);
	}

	public void setHomeLat(double homeLat)
	{
		this.homeLat = homeLat;
	}

	public void setAutoConfig(boolean autoConfig)
	{
		// Any call moves the value off -1, and no method here sets it back to -1.
		this.autoConfig = autoConfig ? 1 : 0;
	}

	public boolean getAutoConfig()
	{
		// Reads false both when unset (-1) and when set to false; isAutoConfigChanged tells these
		// apart.
		return this.autoConfig == 1;
	}

	public boolean isAutoConfigChanged()
	{
		return this.autoConfig != -1;
	}

	public boolean hasPosition()
	{
		// Needs both coordinates: after only setHomeLat(48.1), hasPosition is false.
		return hasHomeLat() && hasHomeLon();
	}

}
