// Stand-in for the PTT server, which is not part of the project and can't be had (see PttServer).
package de.zaldevex.telco.voip.standin;

import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.SearchUserResultDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTChangeNotificationSubscription;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdate;
import de.zaldevex.telco.voip.protocol.packets.PTTPositionUpdateResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTSearchUserResponse;
import de.zaldevex.telco.voip.protocol.packets.PTTUserChanged;
import de.zaldevex.telco.voip.protocol.rmi.interfaces.WaypointTO;

import java.awt.Color;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Stand-in for the PTT server, which is not part of the project and can't be had: positions,
 * stored per user and sent to the members of the sender's group that subscribed to group
 * positions; map tiles, each a plain placeholder image in one colour computed from the tile (no
 * map renderer); and the user search, which can report the last known positions.
 */
class PositionHandlers {
	private static final Log log = LogFactory.getLog(PositionHandlers.class);
	/** positions kept per user, the newest last (the waypoints of the admin calls) */
	static final int TRACK_LENGTH = 500;
	static final int TILE_SIZE = 256;

	static class Fix {
		/** server time of arrival */
		final long time;
		final PositionDescriptor position;

		Fix(long time, PositionDescriptor position) {
			this.time = time;
			this.position = position;
		}
	}

	private final PttServer server;
	private final Map<Integer, LinkedList<Fix>> tracks = new HashMap<Integer, LinkedList<Fix>>();
	/** tiles exist for zoom 0 to this, x and y 0 to 2^zoom - 1 */
	private final int maxZoom;

	PositionHandlers(PttServer server) {
		this.server = server;
		this.maxZoom = Integer.parseInt(server.settings.getProperty("map.maxzoom", "18").trim());
		server.on(32, this::subscribe);
		server.on(35, this::position);
		server.on(70, this::mapTile);
		server.on(120, this::searchUsers);
	}

	private static boolean wantsPositions(ServerConnection c) {
		return (c.subscriptions & PTTChangeNotificationSubscription.SUBSCRIBE_GROUP_POSITION) != 0;
	}

	/* ---- 32 subscription, 35 position ---- */

	private void subscribe(ServerConnection c, PTTPacket p) {
		boolean before = wantsPositions(c);
		c.subscriptions = ((PTTChangeNotificationSubscription) p).subscriptions;
		log.debug(c.user.username + " subscribes to " + c.subscriptions);
		if (!before)
			sendKnown(c);
	}

	private void position(ServerConnection c, PTTPacket p) {
		PTTPositionUpdate req = (PTTPositionUpdate) p;
		PositionDescriptor pos = req.getPosition();
		if (log.isDebugEnabled())
			log.debug("position of " + c.user.username + ": " + pos + (req.onlyForOwnUse() ? " (own use)" : ""));
		if (pos != null) {
			LinkedList<Fix> track = tracks.get(c.user.id);
			if (track == null) {
				track = new LinkedList<Fix>();
				tracks.put(c.user.id, track);
			}
			track.add(new Fix(System.currentTimeMillis(), pos));
			if (track.size() > TRACK_LENGTH)
				track.removeFirst();
			if (!req.onlyForOwnUse())
				for (ServerConnection o : server.membersOf(c.groupId))
					if (o != c && wantsPositions(o))
						o.send(positionOf(c.user.id, pos));
		}
		// the reply needs the request id: a position sent as plain packet gets none
		if (req.needsResponse() && req.hasPacketId())
			c.send(new PTTPositionUpdateResponse(req.getId(), lastPosition(c.user.id)));
	}

	private static PTTUserChanged positionOf(int userId, PositionDescriptor pos) {
		PTTUserChanged changed = new PTTUserChanged();
		changed.setUserId(userId);
		changed.setPositionDescriptor(pos);
		return changed;
	}

	/** The known positions of the others in the session's group, if it subscribed to them. */
	void sendKnown(ServerConnection c) {
		if (!wantsPositions(c))
			return;
		for (ServerConnection o : server.membersOf(c.groupId)) {
			PositionDescriptor pos = o == c ? null : lastPosition(o.user.id);
			if (pos != null)
				c.send(positionOf(o.user.id, pos));
		}
	}

	PositionDescriptor lastPosition(int userId) {
		LinkedList<Fix> track = tracks.get(userId);
		return track == null || track.isEmpty() ? null : track.getLast().position;
	}

	/** One waypoint per stored position that arrived in [from, to]; a null date leaves that end open. */
	List<WaypointTO> waypoints(int userId, Date from, Date to) {
		List<WaypointTO> r = new ArrayList<WaypointTO>();
		LinkedList<Fix> track = tracks.get(userId);
		if (track != null)
			for (Fix f : track)
				if ((from == null || f.time >= from.getTime()) && (to == null || f.time <= to.getTime()))
					r.add(new WaypointTO());
		return r;
	}

	void forget(int userId) {
		tracks.remove(userId);
	}

	/* ---- 70 map tiles ---- */

	private void mapTile(ServerConnection c, PTTPacket p) {
		PTTMapRequest req = (PTTMapRequest) p;
		// newResponse answers the request id: nothing awaits a tile asked for without one
		if (!req.hasPacketId())
			return;
		long count = req.zoom >= 0 && req.zoom <= Math.min(maxZoom, 30) ? 1L << req.zoom : 0;
		if (req.x < 0 || req.y < 0 || req.x >= count || req.y >= count) {
			c.send(req.newResponse(PTTMapResponse.CODE_ERROR));
			return;
		}
		PTTMapResponse r = req.newResponse(PTTMapResponse.CODE_OKAY);
		r.data = new ByteArrayInputStream(tileImage(req.x, req.y, req.zoom));
		c.send(r);
	}

	/** A PNG of one colour, its hue mixed from x, y and zoom. */
	static byte[] tileImage(int x, int y, int zoom) {
		int mix = (x * 73856093) ^ (y * 19349663) ^ (zoom * 83492791);
		float hue = ((mix ^ (mix >>> 16)) & 0xffff) / 65536f;
		BufferedImage img = new BufferedImage(TILE_SIZE, TILE_SIZE, BufferedImage.TYPE_INT_RGB);
		Arrays.fill(((DataBufferInt) img.getRaster().getDataBuffer()).getData(), Color.HSBtoRGB(hue, 0.3f, 0.95f));
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(img, "png", out);
			return out.toByteArray();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ---- 120 user search ---- */

	/**
	 * Users of the searcher's customer whose user name or alias contains the text (any case; ""
	 * finds all), an exact user name first; with flag 2 each with its last known position.
	 */
	private void searchUsers(ServerConnection c, PTTPacket p) {
		PTTSearchUserRequest req = (PTTSearchUserRequest) p;
		String text = req.getSearchtext() == null ? "" : req.getSearchtext().trim().toLowerCase();
		boolean positions = req.hasFlag(PTTSearchUserRequest.FLAG_REQUEST_POSITION);
		List<Directory.User> hits = new ArrayList<Directory.User>();
		for (Directory.User u : server.directory.users(c.user.customer)) {
			if (u.username.equalsIgnoreCase(text))
				hits.add(0, u);
			else if (u.username.toLowerCase().contains(text) || (u.alias != null && u.alias.toLowerCase().contains(text)))
				hits.add(u);
		}
		PTTSearchUserResponse r = new PTTSearchUserResponse(req.getId());
		for (Directory.User u : hits) {
			ClientDescriptor d = server.describeUser(u.id);
			PositionDescriptor pos = positions ? lastPosition(u.id) : null;
			r.addResult(pos == null ? new SearchUserResultDescriptor(d) : new SearchUserResultDescriptor(d, pos));
		}
		c.send(r);
	}
}
