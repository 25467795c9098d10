/*
 * Customer record extended with a user count, an active-user count and raw certificate bytes.
 */
package de.zaldevex.telco.voip.protocol.rmi.interfaces;

import java.security.KeyStore;

public class CustomerInfoTO extends CustomerTO {

	private static final long serialVersionUID = 1L;

	private int users;
	private int activeUsers;
	private byte[] certificate;

	/**
	 * Copies id, name, TLS flag and the log retention values only; defaultGroupId and the
	 * coordinates are not copied, so they stay 0 and NaN and hasPosition is false.
	 */
	public CustomerInfoTO(CustomerTO customer) {
		setCustomerId(customer.getCustomerId());
		setName(customer.getName());
		setTlsRequired(customer.isTlsRequired());
		setCallDataLogAge(customer.getCallDataLogAge());
		setCallDataLogSpace(customer.getCallDataLogSpace());
		setCallLogAge(customer.getCallLogAge());
		setGroupLogAge(customer.getGroupLogAge());
		setLocationLogAge(customer.getLocationLogAge());
		setLoginLogAge(customer.getLoginLogAge());
		setStatusLogAge(customer.getStatusLogAge());
	}

	public CustomerInfoTO() {
	}

	public void setUsers(int count) {
		users = count;
	}

	public int getUsers() {
		return users;
	}

	public void setActiveUsers(int count) {
		activeUsers = count;
	}

	public int getActiveUsers() {
		return activeUsers;
	}

	public void setCertificate(KeyStore ks) {

	}

	/**
	 * Stores the given array itself, so later changes to that array show through getCertificate.
	 */
	public void setCertificate(byte[] cert) {
		certificate = cert;
	}

	public byte[] getCertificate() {
		return certificate;
	}

}
