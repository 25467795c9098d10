/*
 * Holds credentials for one login, identified either by an IMSI alone or by a customer plus
 * username, and keeps the password only in the form produced by the MD5 helper. Each constructor
 * sets exactly one identity, so useImsi and useUsername are never both true, and toString prints
 * only the identity fields. equals and hashCode compare all four fields, including the stored
 * password string, so two instances built from the same identity and plain password are equal.
 */
package de.zaldevex.telco.voip.api;

import de.zaldevex.telco.util.MD5;

public class PTTLoginData {
	private String customer;
	private String imsi;
	private String password;
	private String username;
	public PTTLoginData(String imsi,String password) {
		if(imsi == null || password == null)throw new IllegalArgumentException("login data");
		this.imsi = imsi;
		// A password accepted by MD5.isMD5String is stored unchanged; otherwise the hash input is
		// the password followed by the lowercased IMSI, so password "pw" with IMSI "ABC" hashes
		// "pwabc".
		if(MD5.isMD5String(password))
			this.password = password;
		else
			this.password = MD5.getMD5HexAscii(password+imsi.toLowerCase());
	}
	public PTTLoginData(String customer, String username, String password) {
		if(customer == null || username == null || password == null)throw new IllegalArgumentException("login data");
		this.customer = customer;
		this.username = username;
		// Same rule salted with the lowercased username, so the stored value ignores username case
		// but not password case.
		if(MD5.isMD5String(password))
			this.password = password;
		else
			this.password = MD5.getMD5HexAscii(password+username.toLowerCase());
	}
	public boolean useUsername(){
		return username != null;
	}
	public boolean useImsi(){
		return imsi != null;
	}
	public String getCustomer() {
		return customer;
	}
	public String getImsi() {
		return imsi;
	}
	public String getMd5password() {
		return password;
	}
	public String getUsername() {
		return username;
	}
	public String toString() {
		return imsi == null ? "L[c="+customer+", u="+username+"]" : "L[i="+imsi+"]"; 
	}
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((customer == null) ? 0 : customer.hashCode());
		result = prime * result + ((imsi == null) ? 0 : imsi.hashCode());
		result = prime * result + ((password == null) ? 0 : password.hashCode());
		result = prime * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		PTTLoginData other = (PTTLoginData) obj;
		if (customer == null) {
			if (other.customer != null)
				return false;
		} else if (!customer.equals(other.customer))
			return false;
		if (imsi == null) {
			if (other.imsi != null)
				return false;
		} else if (!imsi.equals(other.imsi))
			return false;
		if (password == null) {
			if (other.password != null)
				return false;
		} else if (!password.equals(other.password))
			return false;
		if (username == null) {
			if (other.username != null)
				return false;
		} else if (!username.equals(other.username))
			return false;
		return true;
	}
	
}
