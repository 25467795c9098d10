package de.zaldevex.telco.util.geo;

import com.elvirix.obfuscated.TileMath;
import com.elvirix.obfuscated.StringUtils;

import de.zaldevex.telco.util.NoObfuscate;

import java.util.Calendar;
import java.util.Random;

/**
 * This class sets up a map tile with basic informatin based
 * typically on a Unique Tile ID as used in maps services
 * such as Bing Maps, for example Quadkeys, or simple x,y positions.
 */
public class Tile implements NoObfuscate {

	/**
	 * Tile information
	 */
	public long addressLong = Long.MIN_VALUE;

	public String addressString = null;

	public int zoom = Integer.MIN_VALUE;

	public int tileX = Integer.MIN_VALUE;

	public int tileY = Integer.MIN_VALUE;

	/**
	 * The edges start at negative infinity, the sentinel initialize uses to tell whether a point
	 * was given, but only west and north are checked.
	 */
	public double west = Double.NEGATIVE_INFINITY;

	public double north = Double.NEGATIVE_INFINITY;

	public double east = Double.NEGATIVE_INFINITY;

	public double south = Double.NEGATIVE_INFINITY;

	public int guiX;

	public int guiY;

	// Map type, defines url
	public int layer = 1; // Default is OpenStreetMap

	/**
	 * Constructor using addressLong
	 */
	public Tile(long addressLong) {
		this.addressLong = addressLong;
		initialize();
	}

	/**
	 * Constructor using addressString
	 */
	public Tile(String addressString) {
		this.addressString = addressString;
		initialize();
	}

	/**
	 * Constructor using longitude/latitude
	 */
	public Tile(double longitude, double latitude, int zoom) {
		// The given point is stored in west/north, and initialize later overwrites these with the
		// tile's own north-west corner.
		this.west = longitude;
		this.north = latitude;
		this.zoom = zoom;
		initialize();
	}

	/**
	 * Constructor using tileX/tileY
	 */
	public Tile(int tileX, int tileY, int zoom) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
		initialize();
	}

	/**
	 * Constructor using addressLong
	 */
	public Tile(long addressLong, int layer) {
		this.addressLong = addressLong;
		this.layer = layer;
		initialize();
	}

	/**
	 * Constructor using addressString
	 */
	public Tile(String addressString, int layer) {
		this.addressString = addressString;
		this.layer = layer;
		initialize();
	}

	/**
	 * Constructor using longitude/latitude
	 */
	public Tile(double longitude, double latitude, int zoom, int layer) {
		this.west = longitude;
		this.north = latitude;
		this.zoom = zoom;
		this.layer = layer;
		initialize();
	}

	/**
	 * Constructor using tileX/tileY
	 */
	public Tile(int tileX, int tileY, int zoom, int layer) {
		this.tileX = tileX;
		this.tileY = tileY;
		this.zoom = zoom;
		this.layer = layer;
		initialize();
	}

	/**
	 * Try to deduct enough information from what's known to get all information
	 */
	private void initialize() {
		// Sources are tried in this order, so a key wins over x/y or coordinates. If none is set,
		// every field keeps its sentinel value.
		if (addressLong != Long.MIN_VALUE) {
			addressString = TileMath.toQuadKey(addressLong);
			zoom = TileMath.getLevel(addressLong);
			tileX = TileMath.keyToTileX(addressLong);
			tileY = TileMath.keyToTileY(addressLong);
			west = TileMath.tileXToLon(tileX, zoom);
			north = TileMath.tileYToLat(tileY, zoom);
			east = TileMath.tileXToLon(tileX + 1, zoom);
			south = TileMath.tileYToLat(tileY + 1, zoom);
		} else if (addressString != null) {
			addressLong = TileMath.fromQuadKey(addressString);
			zoom = TileMath.getKeyLength(addressString);
			tileX = TileMath.keyToTileX(addressLong);
			tileY = TileMath.keyToTileY(addressLong);
			west = TileMath.tileXToLon(tileX, zoom);
			north = TileMath.tileYToLat(tileY, zoom);
			east = TileMath.tileXToLon(tileX + 1, zoom);
			south = TileMath.tileYToLat(tileY + 1, zoom);
		} else if (tileX != Integer.MIN_VALUE && tileY != Integer.MIN_VALUE
				&& zoom != Integer.MIN_VALUE) {
			// Negative indices wrap around. If tileCount(zoom) is 8, tileX -3 gives 3 % 8 = 3 and
			// then 8 - 3 = 5. An exact multiple such as -8 gives 8 here.
			if(tileX < 0) {
				tileX = tileX * -1 % TileMath.tileCount(zoom);
				tileX = TileMath.tileCount(zoom) - tileX;
			}
			if(tileY < 0) {
				tileY = tileY * -1 % TileMath.tileCount(zoom);
				tileY = TileMath.tileCount(zoom) - tileY;
			}
			// Brings both indices into 0..tileCount-1. This turns the 8 from the negative branch
			// into 0 and wraps a column index one past the last back to 0.
			tileX = tileX % TileMath.tileCount(zoom);  
			tileY = tileY % TileMath.tileCount(zoom);
			addressLong = TileMath.keyFromTiles(tileX, tileY, zoom);
			addressString = TileMath.quadKeyFromTiles(tileX, tileY, zoom);
			west = TileMath.tileXToLon(tileX, zoom);
			north = TileMath.tileYToLat(tileY, zoom);
			east = TileMath.tileXToLon(tileX + 1, zoom);
			south = TileMath.tileYToLat(tileY + 1, zoom);
		} else if (west != Double.NEGATIVE_INFINITY
				&& north != Double.NEGATIVE_INFINITY && zoom != -1) {
			addressLong = TileMath.keyFromCoords(west, north, zoom);
			addressString = TileMath.quadKeyFromCoords(west, north, zoom);
			tileX = TileMath.tileX(west, zoom);
			tileY = TileMath.tileY(north, zoom);
			// From here on, west/north hold the tile corner, not the original point.
			west = TileMath.tileXToLon(tileX, zoom);
			north = TileMath.tileYToLat(tileY, zoom);
			east = TileMath.tileXToLon(tileX + 1, zoom);
			south = TileMath.tileYToLat(tileY + 1, zoom);
		}
	}

	/**
	 * Retrieve the right side neighbour
	 */
	public Tile getNextXTile() {
		// No bounds check is needed here, because the constructor's call to initialize wraps an
		// index that runs past the edge.
		return new Tile(tileX + 1, tileY, zoom, layer);
	}

	/**
	 * Retrieve the left side neighbour
	 */
	public Tile getPrevXTile() {
		return new Tile(tileX - 1, tileY, zoom, layer);
	}

	/**
	 * Retrieve the lower neighbour
	 */
	public Tile getNextYTile() {
		return new Tile(tileX, tileY + 1, zoom, layer);
	}

	/**
	 * Retrieve the upper neighbour
	 */
	public Tile getPrevYTile() {
		return new Tile(tileX, tileY - 1, zoom, layer);
	}

	/**
	 * Retrieves a tile that is a displacement from the tile
	 */
	public Tile getRelativeTile(int deltaX, int deltaY) {
		return new Tile(tileX + deltaX, tileY + deltaY, zoom, layer);
	}

	public boolean equals(Object obj) {
		if (obj != null && obj instanceof Tile) {
			Tile tile = ((Tile) obj);
			if (tileX == tile.tileX && tileY == tile.tileY
					&& zoom == tile.zoom && layer == tile.layer) {
				return true;
			}
		}
		return false;
	}

	public String toString() {
		return "<Tile tileX=\"" + tileX + "\" tileY=\"" + tileY + "\" adrStr=\""
				+ addressString + "\" lon=\"" + west + "\" lat=\"" + north
				+ "\" layer=\"" + layer + "\"/>";
	}

	/**
	 * Folds the 64-bit key into 32 bits by XOR-ing its upper and lower halves. Layer plays no
	 * part, so tiles that differ only in layer share a hash.
	 */
	public int hashCode() {
		return (int) (addressLong ^ (addressLong >>> 32));
	}

	public String getUrl() {

		// A new Random on each call picks a server number, so repeated calls for the same tile can
		// return different URLs.
		Random random = new Random();
		String ret = null;

		// A layer other than 1, 2 or 3 matches no case, and the method returns null.
		switch (layer) {

		// Openstreetmaps
		case 1:
			ret = "http://tile.openstreetmap.org/" + zoom + "/" + tileX + "/"
					+ tileY + ".png";
			break;

		// Bing maps
		case 2:
			// nextDouble is below 1, so x is 1 to 6.
			int x = (int) (random.nextDouble() * 6) + 1;
			// Letters a to d in the key string are replaced with the digits 0 to 3 before the key
			// goes into the path.
			ret = "http://ecn.t" + x + ".tiles.virtualearth.net/tiles/r"
					+ StringUtils.replace(
									StringUtils.replace(
											StringUtils.replace(StringUtils
													.replace(addressString, "a",
															"0"), "b", "1"),
											"c", "2"), "d", "3") + "?g=0";
			break;

		// Google maps
		case 3:
			// The server number is 0 to 3.
			ret = "http://mt" + (int) (random.nextDouble() * 4)
					+ ".google.com/vt/lyr=m&x=" + tileX + "&y=" + tileY + "&z="
					+ zoom;
			break;
		}

		// Done
		return ret;
	}

	public String getCopyrightNotice() {
		return getCopyrightNotice(layer);
	}

	public static String getCopyrightNotice(final int layer) {
		String copyright = "";
		// The year is read on every call, so the notice follows the system clock. An unknown layer
		// gets the empty string.
		final int currentYear = Calendar.getInstance().get(Calendar.YEAR);
		switch (layer) {
		case 1:
			copyright = "Map data \u00A9 " + currentYear
					+ " by OpenStreetMap.org";
			break;
		case 2:
			copyright = "Map data \u00A9 " + currentYear + " by Microsoft / Bing";
			break;
		case 3:
			copyright = "Map data \u00A9 " + currentYear + " by Google";
			break;
		}
		return copyright;
	}

}
