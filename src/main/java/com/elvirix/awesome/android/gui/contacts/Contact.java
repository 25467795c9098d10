/*
 * Serializable record of one favourite user (id, username, alias), saved by the contact screens as
 * numbered parts of object 0 in the "contacts" store.
 */
package com.elvirix.awesome.android.gui.contacts;

import java.io.Serializable;

public class Contact implements Serializable {
	public static final String STORE_NAME = "contacts"; 
	private static final long serialVersionUID = 8077662489436471131L;
	public int userid;
	public String username;
	public String alias;

	public Contact(int userid, String username, String alias) {
		this.userid = userid;
		this.username = username;
		this.alias = alias;
	}
	
	public Contact() {
		
	}
}
