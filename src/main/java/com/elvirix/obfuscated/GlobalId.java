/*
 * Parses and prints identifiers of the form username#group$customer@domain, and checks single
 * fields such as usernames, group names, e-mail, phone and 14- or 15-digit IMEI strings. parse
 * collects plain characters into one buffer. Whenever a prefix character starts the next part, it
 * hands the buffer to setPart, which stores it by the part index held in prev. parseAll applies
 * parse to each ';'-separated piece. toString writes the fields back with the same prefixes, and
 * equals and hashCode use all four fields.
 */
package com.elvirix.obfuscated;

import java.util.Vector;

import me.regexp.RE;

public class GlobalId {

	private static final RE usernamePattern = new RE("^[a-zA-Z0-9\\-_.]{1,32}$");
	private static final RE emailPattern    = new RE("^[^@]+@[^@]{3,}\\.[^.@0-9]{2,}$");
	private static final RE phonePattern    = new RE("^(\\+[0-9]{1,4}|00[0-9]{1,4})?([' ']?[' '-/]?[' ']?[0-9]{1,10}){1,4}$");
	private static final RE groupPattern    = new RE("^[a-zA-Z0-9\\-_.]{1,32}$");

	public String domain;
	public String customer;
	public String group;
	public String username;

	/**
	 * A trailing ';' adds nothing, but an empty piece, as in "a;;b", makes parse throw
	 * IllegalArgumentException. An empty str gives an empty array.
	 */
	public static GlobalId[] parseAll(String str) {
		Vector v = new Vector();
		for (int i = 0; i < str.length(); ) {
			int j = str.indexOf(';', i);
			if (j == -1) j = str.length();
			v.addElement(GlobalId.parse(str.substring(i, j)));
			i = j + 1;
		}
		GlobalId[] gids = new GlobalId[v.size()];
		for (int i = 0; i < gids.length; i++) {
			gids[i] = (GlobalId) v.elementAt(i);
		}
		return gids;
	}

	public static GlobalId parse(String str) {
		if (str == null) throw new IllegalArgumentException("global id is null");
		str = str.trim();
		if (str.length() == 0) throw new IllegalArgumentException("empty global id");
		int i = 0;
		GlobalId gid = new GlobalId();
		char prefix = str.charAt(i++);
		int prev = 0;
		StringBuffer current = new StringBuffer();
		// prev only moves forward: '#' is accepted only while the username is being read (prev 0),
		// '$' up to the group, and '@' up to the customer, so a repeated or out-of-order prefix
		// throws.
		while (true) {
			if (prefix == '#') {
				if (prev >= 1) throw new IllegalArgumentException("invalid global id");
				gid.setPart(prev, current);
				prev = 1;
			} else if (prefix == '$') {
				if (prev >= 2) throw new IllegalArgumentException("invalid global id");
				gid.setPart(prev, current);
				prev = 2;
			} else if (prefix == '@') {
				if (prev >= 3) throw new IllegalArgumentException("invalid global id");
				gid.setPart(prev, current);
				prev = 3;
			} else {
				current.append(prefix);
			}
			// For "bob$acme@home", '$' stores bob as username, '@' stores acme as customer, and
			// this end step stores home as domain.
			if (i == str.length()) {
				gid.setPart(prev, current);
				// An id may hold a username or a group, not both.
				if (gid.username != null && gid.group != null) {
					throw new IllegalArgumentException("invalid global id");
				}
				return gid;
			}
			prefix = str.charAt(i++);
		}
	}

	/**
	 * which follows prev in parse: 0 username, 1 group, 2 customer, 3 domain. Empty parts are
	 * skipped and leave the field null, and clearing the buffer lets parse reuse it for the next
	 * part.
	 */
	private void setPart(int which, StringBuffer part) {
		if (part.length() == 0) return;
		switch (which) {
			case 0:
				this.username = part.toString();
				break;
			case 1:
				this.group = part.toString();
				break;
			case 2:
				this.customer = part.toString();
				break;
			case 3:
				this.domain = part.toString();
				break;

			default:
				throw new RuntimeException();
		}
		part.setLength(0);
	}

	public boolean hasUsername() {
		return username != null;
	}

	public boolean isGroup() {
		return group != null;
	}

	/**
	 * Null fields count as 0, matching the null handling in equals, so equal ids get equal hash
	 * codes.
	 */
	public int hashCode() {
		final int PRIME = 31;
		int result = 1;
		result = PRIME * result + ((customer == null) ? 0 : customer.hashCode());
		result = PRIME * result + ((group == null) ? 0 : group.hashCode());
		result = PRIME * result + ((domain == null) ? 0 : domain.hashCode());
		result = PRIME * result + ((username == null) ? 0 : username.hashCode());
		return result;
	}

	public boolean equals(Object obj) {
		if (this == obj) return true;
		if (obj == null) return false;
		if (getClass() != obj.getClass()) return false;
		final GlobalId other = (GlobalId) obj;
		if (customer == null) {
			if (other.customer != null) return false;
		} else if (!customer.equals(other.customer)) return false;
		if (group == null) {
			if (other.group != null) return false;
		} else if (!group.equals(other.group)) return false;
		if (domain == null) {
			if (other.domain != null) return false;
		} else if (!domain.equals(other.domain)) return false;
		if (username == null) {
			if (other.username != null) return false;
		} else if (!username.equals(other.username)) return false;
		return true;
	}

	public String toString() {
		StringBuffer buffer = new StringBuffer();
		if (username != null) buffer.append(username);
		if (group != null) buffer.append('#').append(group);
		if (customer != null) buffer.append('$').append(customer);
		if (domain != null) buffer.append('@').append(domain);
		return buffer.toString();
	}

	/**
	 * Null or empty input returns def without matching, so blank e-mail and phone values pass
	 * while blank usernames and group names fail.
	 */
	private static boolean matchOrDefault(String str, RE pat, boolean def) {
		return (str == null || str.length() == 0) ? def : pat.match(str);
	}

	public static boolean isValidUsername(String str) {
		return matchOrDefault(str, usernamePattern, false);
	}

	public static boolean isValidGroupName(String str) {
		return matchOrDefault(str, groupPattern, false);
	}

	public static boolean isValidEmail(String str) {
		return matchOrDefault(str, emailPattern, true);
	}

	public static boolean isValidPhone(String str) {
		return matchOrDefault(str, phonePattern, true);
	}

	public static boolean isValidImei(String str) {
		if (str == null || str.length() == 0) {
			return true;
		}
		if (str.length() != 15 && str.length() != 14) {
			return false;
		}
		for (int i = 0; i < str.length(); i++) {
			char ch = str.charAt(i);
			if (ch < '0') return false;
			if (ch > '9') return false;
		}
		return true;
	}

}
