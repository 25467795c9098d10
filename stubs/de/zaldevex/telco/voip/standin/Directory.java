// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.util.MD5;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.StatusDescriptor;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: the stored
 * accounts of the stand-in (customers, users, groups, memberships, status list), seeded from a
 * settings file. Only memory; nothing is written back. Callers hold the server lock.
 */
public class Directory {

	public static final String DEFAULT_SETTINGS = "de/zaldevex/telco/voip/standin/pttserver.properties";

	public static class Customer {
		public final int id;
		public final String name;

		Customer(int id, String name) {
			this.id = id;
			this.name = name;
		}
	}

	public static class User {
		public final int id;
		public final Customer customer;
		public final String username;
		public String alias;
		/** MD5hex(password + lower(username)), what PTTLoginData keeps */
		public String passwordHash;
		public String imsi;
		/** MD5hex(password + lower(imsi)), for IMSI logins; null without a plain password */
		public String imsiPasswordHash;
		public final Set<Integer> rightCodes = new HashSet<Integer>();
		/** from registration or an admin call */
		public String email;
		/** NaN when unknown */
		public double homeLon = Double.NaN, homeLat = Double.NaN;
		/** group of the last session, -1 before the first */
		public int lastGroupId = -1;
		/** status of the last session, -1 before the first */
		public int lastStatusId = -1;

		User(int id, Customer customer, String username) {
			this.id = id;
			this.customer = customer;
			this.username = username;
		}

		public void setPassword(String plain) {
			passwordHash = MD5.getMD5HexAscii(plain + username.toLowerCase());
			imsiPasswordHash = imsi == null ? null : MD5.getMD5HexAscii(plain + imsi.toLowerCase());
		}
	}

	/** A user's standing in a group: GroupRightsDescriptor status 1..4 and flags, favourite. */
	public static class Member {
		public final int userId;
		public int status = 3;
		public boolean operator, moderator, muted;
		public int favourite = -1;

		Member(int userId) {
			this.userId = userId;
		}

		public GroupRightsDescriptor rights() {
			GroupRightsDescriptor r = new GroupRightsDescriptor(status);
			r.setOperator(operator);
			r.setModerator(moderator);
			r.setMuted(muted);
			return r;
		}

		public GroupSettingsDescriptor settings() {
			GroupSettingsDescriptor s = new GroupSettingsDescriptor();
			if (favourite >= 0)
				s.setFavourite(favourite == 1);
			return s;
		}
	}

	public static class Group {
		public final int id;
		public final Customer customer;
		public String name;
		public int ownerId;
		public int type;
		public int voiceModerated = 0, textModerated = 0, positionModerated = 0, temporary = 0, awesome = 0;
		/** by user id, in insertion order */
		public final Map<Integer, Member> members = new LinkedHashMap<Integer, Member>();

		Group(int id, Customer customer, String name) {
			this.id = id;
			this.customer = customer;
			this.name = name;
		}

		public Member member(int userId) {
			return members.get(userId);
		}

		/** owner or operator */
		public boolean isManager(int userId) {
			Member m = members.get(userId);
			return userId == ownerId || (m != null && m.status == 3 && m.operator);
		}
	}

	final Map<Integer, Customer> customers = new LinkedHashMap<Integer, Customer>();
	final Map<Integer, User> users = new LinkedHashMap<Integer, User>();
	final Map<Integer, Group> groups = new LinkedHashMap<Integer, Group>();
	final List<StatusDescriptor> statuses = new ArrayList<StatusDescriptor>();
	int statusVersion = 1;
	private int nextId = 1;

	/**
	 * Reads a settings file: the one beside this class on the class path when path is null.
	 */
	public static Properties loadSettings(String path) throws IOException {
		Properties p = new OrderedProperties();
		InputStream in = path == null ? Directory.class.getClassLoader().getResourceAsStream(DEFAULT_SETTINGS)
				: new FileInputStream(path);
		if (in == null)
			throw new IOException("settings not found on the class path: " + DEFAULT_SETTINGS);
		try {
			p.load(in);
		} finally {
			in.close();
		}
		return p;
	}

	public Directory(Properties settings) {
		customer(PTTProtocol.PUBLIC_CUSTOMER);
		List<String> keys = settings instanceof OrderedProperties ? ((OrderedProperties) settings).order
				: new ArrayList<String>(settings.stringPropertyNames());
		for (String key : keys) {
			String[] k = key.split("\\.", 3);
			String[] v = fields(settings.getProperty(key), 4);
			if (k[0].equals("status") && k.length == 2)
				statuses.add(new StatusDescriptor(Integer.parseInt(k[1]), num(v[1], 0), num(v[2], 1), v[0]));
			else if (k[0].equals("user") && k.length == 3)
				seedUser(customer(k[1]), k[2], v);
		}
		// groups after users, so members and owners resolve whatever the key order
		for (String key : keys) {
			String[] k = key.split("\\.", 3);
			if (k[0].equals("group") && k.length == 3)
				seedGroup(customer(k[1]), k[2], fields(settings.getProperty(key), 3));
		}
		if (statuses.isEmpty())
			statuses.add(new StatusDescriptor(20, 1, 1, "Online"));
	}

	private void seedUser(Customer c, String username, String[] v) {
		User u = addUser(c, username, v[1].length() > 0 ? v[1] : username);
		if (v[3].length() > 0)
			u.imsi = v[3];
		u.setPassword(v[0]);
		for (String r : v[2].split("[ ,]+"))
			if (r.length() > 0)
				u.rightCodes.add(Integer.valueOf(r));
	}

	private void seedGroup(Customer c, String name, String[] v) {
		User owner = findUser(c, v[1]);
		Group g = addGroup(c, name, num(v[0], 0), owner == null ? 0 : owner.id);
		for (String token : v[2].split("\\s+")) {
			if (token.length() == 0)
				continue;
			String[] t = token.split("/", 2);
			User u = findUser(c, t[0]);
			if (u == null)
				throw new IllegalArgumentException("group " + name + ": unknown member " + t[0]);
			Member m = join(g, u.id, 3);
			String flags = t.length > 1 ? t[1] : "";
			m.operator = flags.indexOf('o') >= 0;
			m.moderator = flags.indexOf('m') >= 0;
			m.muted = flags.indexOf('x') >= 0;
			m.status = flags.indexOf('r') >= 0 ? 1 : flags.indexOf('i') >= 0 ? 2 : flags.indexOf('b') >= 0 ? 4 : 3;
		}
	}

	private static String[] fields(String value, int n) {
		String[] parts = value.split(";", -1);
		String[] r = new String[n];
		for (int i = 0; i < n; i++)
			r[i] = i < parts.length ? parts[i].trim() : "";
		return r;
	}

	private static int num(String s, int dflt) {
		return s.length() == 0 ? dflt : Integer.parseInt(s);
	}

	/** The customer of that name (any case), created if missing. */
	public Customer customer(String name) {
		Customer c = findCustomer(name);
		if (c == null) {
			c = new Customer(nextId++, name);
			customers.put(c.id, c);
		}
		return c;
	}

	public Customer findCustomer(String name) {
		for (Customer c : customers.values())
			if (c.name.equalsIgnoreCase(name))
				return c;
		return null;
	}

	public User addUser(Customer c, String username, String alias) {
		if (findUser(c, username) != null)
			throw new IllegalArgumentException("user exists: " + username);
		User u = new User(nextId++, c, username);
		u.alias = alias;
		users.put(u.id, u);
		return u;
	}

	public User user(int id) {
		return users.get(id);
	}

	/** Removes the user with its memberships; groups it owned keep going without an owner. */
	public void removeUser(User u) {
		users.remove(u.id);
		for (Group g : groups.values()) {
			g.members.remove(u.id);
			if (g.ownerId == u.id)
				g.ownerId = 0;
		}
	}

	/** A user name is not empty and has no blanks and none of # (group address), , and ; (lists of recipients). */
	public static boolean isValidUsername(String name) {
		return name != null && name.length() > 0 && !name.matches(".*[\\s#,;].*");
	}

	public User findUser(Customer c, String username) {
		if (c == null || username == null)
			return null;
		for (User u : users.values())
			if (u.customer == c && u.username.equalsIgnoreCase(username))
				return u;
		return null;
	}

	public User findUserByImsi(String imsi) {
		for (User u : users.values())
			if (u.imsi != null && u.imsi.equalsIgnoreCase(imsi))
				return u;
		return null;
	}

	public List<User> users(Customer c) {
		List<User> r = new ArrayList<User>();
		for (User u : users.values())
			if (u.customer == c)
				r.add(u);
		return r;
	}

	public Group addGroup(Customer c, String name, int type, int ownerId) {
		if (findGroup(c, name) != null)
			throw new IllegalArgumentException("group exists: " + name);
		Group g = new Group(nextId++, c, name);
		g.type = type;
		g.ownerId = ownerId;
		groups.put(g.id, g);
		return g;
	}

	public void removeGroup(Group g) {
		groups.remove(g.id);
	}

	/** The group of that id in that customer, null for another customer's group. */
	public Group group(Customer c, int id) {
		Group g = groups.get(id);
		return g != null && g.customer == c ? g : null;
	}

	public Group findGroup(Customer c, String name) {
		for (Group g : groups.values())
			if (g.customer == c && g.name.equalsIgnoreCase(name))
				return g;
		return null;
	}

	public List<Group> groups(Customer c) {
		List<Group> r = new ArrayList<Group>();
		for (Group g : groups.values())
			if (g.customer == c)
				r.add(g);
		return r;
	}

	/** Groups in which the user has a standing (what its group list shows). */
	public List<Group> groupsOf(User u) {
		List<Group> r = new ArrayList<Group>();
		for (Group g : groups(u.customer))
			if (g.members.containsKey(u.id))
				r.add(g);
		return r;
	}

	/** Sets the user's status in the group, adding the membership if needed. */
	public Member join(Group g, int userId, int status) {
		Member m = g.members.get(userId);
		if (m == null) {
			m = new Member(userId);
			g.members.put(userId, m);
		}
		m.status = status;
		return m;
	}

	public boolean isParticipant(Group g, int userId) {
		Member m = g.members.get(userId);
		return m != null && m.status == 3;
	}

	/** The group a fresh session starts in: the last one if still allowed, else the first taken part in. */
	public int startGroup(User u) {
		if (u.lastGroupId == 0)
			return 0;
		Group last = group(u.customer, u.lastGroupId);
		if (last != null && isParticipant(last, u.id))
			return last.id;
		for (Group g : groupsOf(u))
			if (isParticipant(g, u.id))
				return g.id;
		return 0;
	}

	public StatusDescriptor status(int id) {
		for (StatusDescriptor s : statuses)
			if (s.statusId == id)
				return s;
		return null;
	}

	public int defaultStatus() {
		for (StatusDescriptor s : statuses)
			if (s.isPttActive())
				return s.statusId;
		return statuses.get(0).statusId;
	}

	public StatusDescriptor[] statusList() {
		StatusDescriptor[] r = new StatusDescriptor[statuses.size()];
		for (int i = 0; i < r.length; i++)
			r[i] = new StatusDescriptor(statuses.get(i));
		return r;
	}

	/** Properties that remember the order of the keys as loaded. */
	static class OrderedProperties extends Properties {
		private static final long serialVersionUID = 1L;
		final List<String> order = new ArrayList<String>();

		@Override
		public synchronized Object put(Object key, Object value) {
			if (!containsKey(key))
				order.add((String) key);
			return super.put(key, value);
		}
	}
}
