// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.voip.protocol.PTTErrorCodes;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupMemberDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupSettingsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchGroupResultDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTCallInterrupted;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupChanged;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRequestNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRightsRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupRightsResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTGroupSwitchRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMyGroupNotification;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupMemberRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateGroupResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUpdateMyGroupRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.AccessRightCodes;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: group switch,
 * create/update/delete, search, the updateMyGroup and updateGroupMember families and the group
 * rights. Membership status: 1 requested, 2 invited, 3 participant, 4 banned.
 */
class GroupHandlers implements PTTErrorCodes {
	private static final Log log = LogFactory.getLog(GroupHandlers.class);

	private final PttServer server;
	private final Directory directory;

	GroupHandlers(PttServer server) {
		this.server = server;
		this.directory = server.directory;
		server.on(27, this::switchGroup);
		server.on(100, this::updateGroup);
		server.on(102, this::search);
		server.on(104, this::groupRequest);
		server.on(106, this::updateMyGroup);
		server.on(109, this::groupRights);
		server.on(111, this::updateMember);
	}

	/* ---- what the group lists show ---- */

	/** The full group list (108) of the session's user. */
	void sendMyGroups(ServerConnection c) {
		PTTMyGroupNotification n = new PTTMyGroupNotification();
		n.setPartialUpdate(false);
		for (Directory.Group g : directory.groupsOf(c.user)) {
			Directory.Member m = g.member(c.user.id);
			n.addGroup(server.describe(g), m.rights(), m.settings());
		}
		c.send(n);
	}

	/** One group of the user's group list (108, partial). */
	void sendMyGroup(ServerConnection c, Directory.Group g) {
		Directory.Member m = g.member(c.user.id);
		PTTMyGroupNotification n = new PTTMyGroupNotification();
		n.setPartialUpdate(true);
		n.addGroup(server.describe(g), m.rights(), m.settings());
		c.send(n);
	}

	/** All pending access requests (113, full) of the groups the session's user manages. */
	void sendRequests(ServerConnection c) {
		PTTGroupRequestNotification n = new PTTGroupRequestNotification();
		n.setPartialUpdate(false);
		for (Directory.Group g : directory.groups(c.user.customer))
			if (g.isManager(c.user.id))
				for (Directory.Member m : g.members.values())
					if (m.status == 1)
						n.addRequest(server.describeUser(m.userId), new GroupMemberDescriptor(g.id, m.userId, m.rights()));
		c.send(n);
	}

	/** Full request lists to the online managers of the group. */
	void refreshRequests(Directory.Group g) {
		for (ServerConnection o : server.listing(g))
			if (g.isManager(o.user.id))
				sendRequests(o);
	}

	private static boolean isAdmin(ServerConnection c) {
		return c.user.rightCodes.contains(AccessRightCodes.ADMIN_USER);
	}

	/* ---- 27 group switch ---- */

	private void switchGroup(ServerConnection c, PTTPacket p) {
		int groupId = ((PTTGroupSwitchRequest) p).groupId;
		int result = 0;
		if (groupId != 0) {
			Directory.Group g = directory.group(c.user.customer, groupId);
			result = g == null ? ERROR_GROUP_NOT_FOUND : admit(c, g);
		}
		if (result == 0 && c.groupId != groupId) {
			log.info(c.user.username + " switches from group " + c.groupId + " to " + groupId);
			server.leaveGroup(c, PTTCallInterrupted.INTERRUPT_SWITCH);
			server.enterGroup(c, groupId);
		}
		c.send(PttServer.simple(28, p, result));
		if (result == 0)
			server.showGroup(c);
	}

	/** May the session enter the group? Participants may; invitees and public groups join first. */
	private int admit(ServerConnection c, Directory.Group g) {
		Directory.Member m = g.member(c.user.id);
		if (m != null && m.status == 3)
			return 0;
		if (m != null && m.status == 4)
			return ERROR_REQUEST_BANNED;
		// raw stress clients switch among any groups of their customer
		if ((m != null && m.status == 2) || g.type == 0 || c.raw) {
			boolean requested = m != null && m.status == 1;
			directory.join(g, c.user.id, 3);
			sendMyGroup(c, g);
			if (requested)
				refreshRequests(g);
			return 0;
		}
		return ERROR_PERMISSION_DENIED;
	}

	/* ---- 100 create, update, delete ---- */

	private void updateGroup(ServerConnection c, PTTPacket p) {
		PTTUpdateGroupRequest req = (PTTUpdateGroupRequest) p;
		GroupDescriptor d = req.getGroup();
		switch (req.getAction()) {
		case PTTUpdateGroupRequest.ACTION_NEW:
			createGroup(c, req, d);
			break;
		case PTTUpdateGroupRequest.ACTION_UPDATE:
			changeGroup(c, req, d);
			break;
		case PTTUpdateGroupRequest.ACTION_DELETE:
			deleteGroup(c, req, d);
			break;
		default:
			c.send(req.newResponse(ERROR_BAD_REQUEST));
		}
	}

	private void createGroup(ServerConnection c, PTTUpdateGroupRequest req, GroupDescriptor d) {
		String name = d.getGroupName() == null ? "" : d.getGroupName().trim();
		if (name.length() == 0) {
			c.send(req.newResponse(ERROR_BAD_REQUEST));
			return;
		}
		if (directory.findGroup(c.user.customer, name) != null) {
			c.send(req.newResponse(ERROR_GROUP_NAME_ALREADY_USED));
			return;
		}
		int type = d.type >= 0 && d.type <= 2 ? d.type : 0;
		Directory.Group g = directory.addGroup(c.user.customer, name, type, c.user.id);
		copyFlags(g, d);
		Directory.Member m = directory.join(g, c.user.id, 3);
		m.operator = true;
		log.info(c.user.username + " creates group " + g.id + " " + name);
		PTTUpdateGroupResponse r = req.newResponse(0);
		r.setGroup(server.describe(g));
		c.send(r);
		sendMyGroup(c, g);
	}

	private static void copyFlags(Directory.Group g, GroupDescriptor d) {
		if (d.voiceModeratedSet())
			g.voiceModerated = d.isVoiceModerated;
		if (d.textModeratedSet())
			g.textModerated = d.isTextModerated;
		if (d.positionModeratedSet())
			g.positionModerated = d.isPositionModerated;
		if (d.temporarySet())
			g.temporary = d.isTemporary;
		if (d.awesomeSet())
			g.awesome = d.isAwesome;
	}

	private void changeGroup(ServerConnection c, PTTUpdateGroupRequest req, GroupDescriptor d) {
		Directory.Group g = directory.group(c.user.customer, d.getGroupId());
		if (g == null) {
			c.send(req.newResponse(ERROR_GROUP_NOT_FOUND));
			return;
		}
		if (!g.isManager(c.user.id) && !isAdmin(c)) {
			c.send(req.newResponse(ERROR_PERMISSION_DENIED));
			return;
		}
		String name = d.getGroupName() == null ? "" : d.getGroupName().trim();
		if (name.length() > 0 && !name.equals(g.name)) {
			Directory.Group same = directory.findGroup(c.user.customer, name);
			if (same != null && same != g) {
				c.send(req.newResponse(ERROR_GROUP_NAME_ALREADY_USED));
				return;
			}
			g.name = name;
		}
		if (d.typeSet() && d.type <= 2)
			g.type = d.type;
		copyFlags(g, d);
		// the owner hands the group over to a participant
		if (d.getNewOwnerId() > 0 && d.getNewOwnerId() != g.ownerId && (g.ownerId == c.user.id || isAdmin(c))
				&& directory.isParticipant(g, d.getNewOwnerId()))
			g.ownerId = d.getNewOwnerId();
		PTTUpdateGroupResponse r = req.newResponse(0);
		// the client stores the group into its list entry, which must exist
		if (g.members.containsKey(c.user.id))
			r.setGroup(server.describe(g));
		c.send(r);
		for (ServerConnection o : server.listing(g)) {
			PTTGroupChanged changed = new PTTGroupChanged();
			changed.setGroupId(g.id);
			changed.setGroupDescriptor(server.describe(g));
			o.send(changed);
		}
	}

	private void deleteGroup(ServerConnection c, PTTUpdateGroupRequest req, GroupDescriptor d) {
		Directory.Group g = directory.group(c.user.customer, d.getGroupId());
		if (g == null) {
			c.send(req.newResponse(ERROR_GROUP_NOT_FOUND));
			return;
		}
		if (g.ownerId != c.user.id && !isAdmin(c)) {
			c.send(req.newResponse(ERROR_PERMISSION_DENIED));
			return;
		}
		log.info(c.user.username + " deletes group " + g.id + " " + g.name);
		List<ServerConnection> listing = server.listing(g);
		List<ServerConnection> inside = server.membersOf(g.id);
		for (ServerConnection o : inside) {
			server.leaveGroup(o, PTTCallInterrupted.INTERRUPT_ADMIN);
			server.enterGroup(o, 0);
		}
		directory.removeGroup(g);
		c.send(req.newResponse(0));
		for (ServerConnection o : inside)
			server.showGroup(o);
		// partial lists can't remove a group
		for (ServerConnection o : listing) {
			sendMyGroups(o);
			sendRequests(o);
		}
	}

	/* ---- 102 search, 104 one group ---- */

	private void search(ServerConnection c, PTTPacket p) {
		PTTSearchGroupRequest req = (PTTSearchGroupRequest) p;
		String text = req.getSearchText() == null ? "" : req.getSearchText().trim().toLowerCase();
		boolean owners = req.hasFlag(PTTSearchGroupRequest.FLAG_REQUEST_OWNER);
		PTTSearchGroupResponse r = new PTTSearchGroupResponse(req.getId());
		List<Directory.Group> hits = new ArrayList<Directory.Group>();
		for (Directory.Group g : directory.groups(c.user.customer)) {
			String name = g.name.toLowerCase();
			if (name.equals(text))
				hits.add(0, g);
			else if (name.contains(text))
				hits.add(g);
		}
		for (Directory.Group g : hits) {
			ClientDescriptor owner = owners && directory.user(g.ownerId) != null ? server.describeUser(g.ownerId) : null;
			r.addResult(new SearchGroupResultDescriptor(server.describe(g), owner));
		}
		c.send(r);
	}

	private void groupRequest(ServerConnection c, PTTPacket p) {
		PTTGroupRequest req = (PTTGroupRequest) p;
		Directory.Group g = directory.group(c.user.customer, req.getGroupId());
		if (g == null) {
			c.send(server.refusal(c, p, ERROR_GROUP_NOT_FOUND));
			return;
		}
		PTTGroupResponse r = new PTTGroupResponse(req.getId());
		r.setGroup(server.describe(g));
		c.send(r);
	}

	/* ---- 106 leave, request access, accept invite, settings ---- */

	private void updateMyGroup(ServerConnection c, PTTPacket p) {
		PTTUpdateMyGroupRequest req = (PTTUpdateMyGroupRequest) p;
		Directory.Group g = directory.group(c.user.customer, req.getGroupId());
		// 1 is what the clients show as failure
		int result = 1;
		if (g != null) {
			switch (req.getStatus()) {
			case 0:
				leave(c, g, req);
				return;
			case 1:
				result = requestAccess(c, g);
				break;
			case 3:
				result = acceptInvite(c, g);
				break;
			case -1:
				result = g.members.containsKey(c.user.id) ? 0 : 1;
				break;
			default:
				break;
			}
		}
		Directory.Member m = g == null ? null : g.member(c.user.id);
		GroupSettingsDescriptor settings = req.getSettings();
		if (result == 0 && m != null && settings != null && settings.favouriteSet())
			m.favourite = settings.isFavourite() ? 1 : 0;
		c.send(req.newResponse(result));
	}

	/** Leaving or refusing an invite; a ban stays on record. */
	private void leave(ServerConnection c, Directory.Group g, PTTUpdateMyGroupRequest req) {
		Directory.Member m = g.member(c.user.id);
		boolean requested = m != null && m.status == 1;
		if (m != null && m.status != 4)
			g.members.remove(c.user.id);
		boolean inside = c.groupId == g.id;
		if (inside) {
			server.leaveGroup(c, PTTCallInterrupted.INTERRUPT_SWITCH);
			server.enterGroup(c, 0);
		}
		c.send(req.newResponse(0));
		if (inside)
			server.showGroup(c);
		if (requested)
			refreshRequests(g);
	}

	private int requestAccess(ServerConnection c, Directory.Group g) {
		Directory.Member m = g.member(c.user.id);
		int status = m == null ? 0 : m.status;
		if (status == 3 || status == 1)
			return 0;
		if (status == 4 || g.type == 2)
			return 1;
		if (status == 2 || g.type == 0) {
			// nothing to ask for: invited, or the group is public
			directory.join(g, c.user.id, 3);
			sendMyGroup(c, g);
			return 0;
		}
		directory.join(g, c.user.id, 1);
		// in the list before the reply: the client updates the entry on result 0
		sendMyGroup(c, g);
		for (ServerConnection o : server.listing(g)) {
			if (!g.isManager(o.user.id))
				continue;
			PTTGroupRequestNotification n = new PTTGroupRequestNotification();
			n.setPartialUpdate(true);
			n.addRequest(c.descriptor(), new GroupMemberDescriptor(g.id, c.user.id, new GroupRightsDescriptor(1)));
			o.send(n);
		}
		return 0;
	}

	private int acceptInvite(ServerConnection c, Directory.Group g) {
		Directory.Member m = g.member(c.user.id);
		if (m != null && (m.status == 2 || m.status == 3)) {
			m.status = 3;
			return 0;
		}
		return 1;
	}

	/* ---- 109 group rights ---- */

	private void groupRights(ServerConnection c, PTTPacket p) {
		PTTGroupRightsResponse r = new PTTGroupRightsResponse();
		r.setRequestId(p.getId());
		Directory.Group g = p instanceof PTTGroupRightsRequest
				? directory.group(c.user.customer, ((PTTGroupRightsRequest) p).getGroupId()) : null;
		if (g != null && (g.members.containsKey(c.user.id) || g.type == 0 || isAdmin(c))) {
			List<Directory.Member> members = new ArrayList<Directory.Member>(g.members.values());
			ClientDescriptor[] clients = new ClientDescriptor[members.size()];
			GroupRightsDescriptor[] rights = new GroupRightsDescriptor[members.size()];
			for (int i = 0; i < clients.length; i++) {
				clients[i] = server.describeUser(members.get(i).userId);
				rights[i] = members.get(i).rights();
			}
			r.setDescriptors(clients, rights);
		}
		c.send(r);
	}

	/* ---- 111 accept/reject request, invite, ban, unban, operator/moderator/muted ---- */

	private void updateMember(ServerConnection c, PTTPacket p) {
		PTTUpdateGroupMemberRequest req = (PTTUpdateGroupMemberRequest) p;
		GroupMemberDescriptor md = req.getMember();
		GroupRightsDescriptor nr = md.getRights();
		Directory.Group g = directory.group(c.user.customer, md.getGroupId());
		Directory.User target = directory.user(md.getUserId());
		int status = nr.getStatus();
		int result = 0;
		if (g == null)
			result = ERROR_GROUP_NOT_FOUND;
		else if (!g.isManager(c.user.id) && !isAdmin(c))
			result = ERROR_PERMISSION_DENIED;
		else if (target == null || target.customer != c.user.customer)
			result = ERROR_USER_NOT_FOUND;
		else if (status < -1 || status > 4 || (status == -1 && g.member(target.id) == null))
			result = ERROR_BAD_REQUEST;
		else if (target.id == g.ownerId && (status == 0 || status == 4))
			result = ERROR_PERMISSION_DENIED;
		if (result != 0) {
			c.send(req.newResponse(result));
			return;
		}
		Directory.Member m = g.member(target.id);
		int before = m == null ? 0 : m.status;
		if (status == 0) {
			g.members.remove(target.id);
			m = null;
		} else if (status > 0 && !(status == 2 && before == 3)) {
			m = directory.join(g, target.id, status);
		}
		if (m != null) {
			if (nr.operatorSet())
				m.operator = nr.isOperator();
			if (nr.moderatorSet())
				m.moderator = nr.isModerator();
			if (nr.mutedSet())
				m.muted = nr.isMuted();
		}
		log.info(c.user.username + " sets " + target.username + " in group " + g.name + " to " + (m == null ? "none" : m.rights()));
		c.send(req.newResponse(0));

		ServerConnection t = server.online(target.id);
		if (t != null) {
			if (m == null)
				sendMyGroups(t);
			else
				sendMyGroup(t, g);
			if (t.groupId == g.id && (m == null || m.status != 3)) {
				server.moveTo(t, 0, PTTCallInterrupted.INTERRUPT_ADMIN);
			} else if (t.groupId == g.id) {
				if (m.muted)
					server.calls.interrupt(t, PTTCallInterrupted.INTERRUPT_ADMIN);
				for (ServerConnection o : server.membersOf(g.id)) {
					PTTUserChanged changed = new PTTUserChanged();
					changed.setUserId(target.id);
					changed.setRightsDescriptor(m.rights());
					o.send(changed);
				}
			}
		}
		if (before == 1 || status == 1)
			refreshRequests(g);
	}
}
