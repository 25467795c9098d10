/*
 * Keeps a map viewport as a fractional tile-space center, a zoom level and a pixel size. From
 * these, updateTiles builds an odd-sized grid of 256-pixel tiles around the center, caches one
 * image per tile and computes each tile's screen position. Subclasses supply createImage and
 * drawImage. setSize, paintMap and most coordinate queries call updateTiles first, so the grid
 * follows the latest moveTo, moveXY or zoom. Grid and cache access is guarded by one lock, and
 * waitUntilTilesAvailable blocks until the first grid exists.
 */
package de.zaldevex.telco.voip.api.map;

import com.elvirix.obfuscated.TileMath;

import de.zaldevex.telco.util.geo.Tile;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class MapViewBase {
	private static final Log log = LogFactory.getLog(MapViewBase.class);
	
	private MapSupplier mapSupplier;
	/**
	 * Center in tile units at the current zoom: the integer part selects the tile, and the
	 * fraction gives the position inside it.
	 */
	private double centerX, centerY;
	/**
	 * Pixel offset of the pane's top-left corner from the grid's top-left tile; set by
	 * updateTiles.
	 */
	private int offsetX, offsetY;
	private int height, width;
	/**
	 * zoom() keeps this within 0 to 20; moveTo assigns it as given.
	 */
	private int zoom;
	// first dimension x, second dimension y
	private Tile[][] tiles = null;
	private int layer = 1;
	/**
	 * Maps each Tile to the object from createImage; pruned to the current layout whenever the
	 * grid is rebuilt.
	 */
	private Hashtable imageCache = new Hashtable();
	private String lock="not empty!";
	
	public MapViewBase() {}
	public MapViewBase(int layer) {
		setLayer(layer);
	}
	/**
	 * Clears the image cache, so every tile's image is created again on the next update.
	 */
	public void setLayer(int layer) {
		this.layer = layer;
		synchronized (lock) {
			if (tiles!=null)
				if (tiles[0][0].layer != layer) { 
					for (int y=0; y<tilesX; y++) {
						for (int x=0; x<tilesY; x++) {
							tiles[y][x].layer = layer;
						}				
					}		
				}
		}
		clearImageCache();
	}
	public int getLayer() {
		return layer;
	}
	public void setMapSupplier(MapSupplier supplier) {
		this.mapSupplier = supplier;
	}
	/**
	 * Odd after every updateTiles, so one tile sits exactly in the middle of the grid.
	 */
	private int tilesX=3, tilesY=3;
	private void updateTiles() {
		synchronized (lock) {
			// One tile per 256 pixels plus three spare: width 600 gives 2+3 = 5, and width 256
			// gives 4, which is then bumped to 5.
			tilesX = width/256+3;
			tilesY = height/256+3;
			if (tilesX%2==0)
				tilesX++;
			if (tilesY%2==0)
				tilesY++;
			// The array is reallocated only when the dimensions change; otherwise existing entries
			// are overwritten or kept.
			if ( tiles == null || tiles.length!=tilesX || tiles[0].length!=tilesY) {
				tiles = new Tile[tilesX][tilesY];
			}
			// Starts from the truncated center and shifts by minus half the grid; for a 5-wide
			// grid that is -2, because 5/2 rounds down.
			Tile topleft = new Tile((int)centerX, (int)centerY, zoom, layer).getRelativeTile(-tilesX/2, -tilesY/2);
			// falls die mittleren Kachelkoordinaten geändert haben, haben wir noch nicht auf das neue Layout geupdatet
			// in diesem Falle wird hier die gesamte Kachelage neu berechnet:
			if (tiles[0][0] == null ||! tiles[0][0].equals(topleft) ) {
				tiles[0][0] = topleft;
				// horizontal den Rand rechts draufkleben:
				for (int x=1; x<tilesX; x++) {
					tiles[x][0] = tiles[x-1][0].getNextXTile();
				}
				// vertikal den Rand verlängern:
				for (int x=0; x<tilesX; x++) {
					for (int y=1; y<tilesY; y++) {
						tiles[x][y] = tiles[x][y-1].getNextYTile();
					}				
				}
				// LayoutChanged Event für alle Kacheln 'außen herum' absenden
				Vector inLayout = new Vector();
				// Walks rings from the outside inwards and inserts every tile at the front, so the
				// finished Vector lists inner tiles first; in a 5x5 grid the center tile comes
				// first.
				for (int i=0; i<=Math.min(tilesX, tilesY)/2; i++) {
					
					inLayout.insertElementAt(tiles[i][i],0);
					
					// Strecke am oberen Rand einfügen
					for (int x=i+1; x<tilesX-i; x++)
						inLayout.insertElementAt(tiles[x][i],0);
					
					// Strecke am rechten Rand einfügen
					for (int y=i+1; y<tilesY-i; y++)
						inLayout.insertElementAt(tiles[tilesX-1-i][y],0);
					
					if (tilesY-1-i>i)
						// Strecke am unteren Rand einfügen
						for (int x=i+1; x<tilesX-i; x++)
							inLayout.insertElementAt(tiles[tilesX-1-x][tilesY-1-i],0);

					if (i<tilesX-1-i)
						// Strecke am linken Rand einfügen
						for (int y=i+1; y<tilesY-i-1; y++)
							inLayout.insertElementAt(tiles[i][tilesY-1-y],0);
				}
				if (mapSupplier!=null)
					mapSupplier.onMapViewChanged(inLayout);
				
				// aus Image-Cache dann auch die anderen Reste entfernen
				Enumeration e=imageCache.keys();
				Vector obsolete = new Vector();
				while (e.hasMoreElements()) {
					Object key = e.nextElement();
					if ( ! inLayout.contains(key))
						obsolete.addElement(key);
				}
				for (int i=0; i<obsolete.size(); i++)
					imageCache.remove(obsolete.elementAt(i));
			}
			// Images erstellen
			for (int x=0; x<tiles.length; x++)
			{
				for (int y=0; y<tiles[x].length; y++)
				{
					Tile tile = tiles[x][y];
					// nur, falls das Kartenmaterial für die Kachel noch nicht vorliegt:
					if (! imageCache.containsKey(tile)) {
						Object img = createImage(tile);
						if (img!=null) {
							imageCache.put(tile, img);
						}
					}
				}
			}

			offsetX = TileMath.fractionToPixelX(centerX);
			offsetY = TileMath.fractionToPixelY(centerY);
			
			// Centers the oversized grid on the pane: a 5-wide grid of 1280 pixels at width 600
			// adds (1280-600)/2 = 340 pixels.
			offsetX += (tilesX*256-getWidth())/2;
			offsetY += (tilesY*256-getHeight())/2;
			
			// Subtracts half of a 256-pixel tile, because the center tile is the middle one of the
			// grid.
			offsetX -= 128;
			offsetY -= 128;
			
			for (int x=0; x<tilesX; x++) {
				for (int y=0; y<tilesY; y++) {
					// The grid's left edge sits at -offsetX, and each column is 256 pixels further
					// right.
					tiles[x][y].guiX = -offsetX + x*256;
					tiles[x][y].guiY = -offsetY + y*256;					
				}
			}
			// Wakes threads blocked in waitUntilTilesAvailable now that tiles is non-null.
			lock.notifyAll();
		}
	}
	/**
	 * Takes the lock on each pass and returns once some updateTiles call has allocated the grid.
	 */
	public void waitUntilTilesAvailable() throws InterruptedException {
		while (true)
			synchronized (lock) {
				if (tiles==null)
					lock.wait();
				else
					return;
			}
	}
	public void moveTo(int zoom, double lon, double lat) {
		this.zoom = zoom;
		centerX	= TileMath.lonToTileX(lon, zoom);
		centerY = TileMath.latToTileY(lat, zoom);
	}
	public void moveXY(int deltaX, int deltaY) {
		synchronized (lock) {
			// Dragging 256 pixels to the right moves the center one tile left, so the map follows
			// the pointer; tiles are rebuilt on the next updateTiles.
			centerX -= deltaX * 1.0/(double)256;
			centerY -= deltaY * 1.0/(double)256;
		}
	}
	public boolean zoomIn() {
		return zoom(true, 1);
	}
	public boolean zoomOut() {
		return zoom(false, 1);
	}
	/**
	 * Keeps the point under the cursor fixed: it shifts that point to the center, zooms, then
	 * shifts back by the same pixel amounts at the new scale.
	 */
	public boolean zoom(boolean zoomIn, int count, int paneMidX, int paneMidY) {
		int mx = getWidth()/2;
		int my = getHeight()/2;
		moveXY(mx-paneMidX, my-paneMidY);
		boolean ret = zoom(zoomIn, count);
		moveXY( + paneMidX-mx, +paneMidY -my);
		return ret;
	}
	public boolean zoom(boolean zoomIn, int count) {
		// zoom levels range from 0 to 20
		if (zoomIn)
			count = Math.min(20 - zoom, count);
		if (!zoomIn)
			count = Math.min(zoom - 0, count);
		
		if (count<=0)
			return false;

		synchronized (lock) {
			// Reduces the center modulo TileMath.tileCount(zoom) before scaling.
			centerX %= TileMath.tileCount(zoom);
			centerY %= TileMath.tileCount(zoom);
			// Each level doubles or halves tile coordinates, so the same geographic point stays at
			// the center.
			for (int i=0; i<count; i++) {
				if (zoomIn) {
					zoom++;
					centerX *= 2;
					centerY *= 2;
				}
				else
				{
					zoom--;
					centerX /= 2;
					centerY /= 2;
				}
			}
			return true;
		}
	}
	public int getZoom() {
		return zoom;
	}
	public double getLon() {
		return TileMath.tileXToLon(centerX, zoom); 
	}
	public double getLat() {
		return TileMath.tileYToLat(centerY, zoom);
	}
	/*  berechnet die Oberflächenkoordinaten [lon/lat] eines Bildschirm-Punktes [x/y]
	*/
	public double[] getGeoCoords(int paneX, int paneY) {
		updateTiles();
		synchronized (lock) {
			// Pane pixels become tile units counted from the top-left tile: with offsetX 100 and
			// paneX 412, the point lies (100+412)/256 = 2 tiles to its right.
			return new double[] { TileMath.tileXToLon(tiles[0][0].tileX + (offsetX + paneX)*1.0/256, zoom), TileMath.tileYToLat(tiles[0][0].tileY + (offsetY + paneY)*1.0/256, zoom) };
		}
	}
	public double[] getTilesCoords(int paneX, int paneY) {
		updateTiles();
		synchronized (lock) {
			return new double[] { tiles[0][0].tileX + (offsetX + paneX)*1.0/256, tiles[0][0].tileY + (offsetY + paneY)*1.0/256 };
		}
	}
	/* berechnet für geografische Koordinaten [lon/lat]  die X/Y-Position des Punktes im Panel
	 */
	public int[] getGuiCoords(double lon, double lat) {
		synchronized (lock) {
			// Karten-Kachel (auf X/Y-Position) bestimmen
			Tile tile = new Tile(lon, lat, zoom, layer);
			// Bildschirm-Position obere Linke Ecke der Kachel:
			int x = (tile.tileX - tiles[0][0].tileX) * 256 - offsetX;
			int y = (tile.tileY - tiles[0][0].tileY) * 256 - offsetY;
			// und relative (zur oberen linken Ecke der Kachel) Position des Punktes auf Kachel addieren
			x += TileMath.pixelOffsetX(lon, zoom);
			y += TileMath.pixelOffsetY(lat, zoom);
			return new int[] {x, y};
		}
	}
	public void paintMap(Object g) {
		// ggfs. vorhandene Daten aktualisieren:
		updateTiles();
		synchronized (lock) {
			for (int x=0; x<tilesX; x++) {
				for (int y=0; y<tilesY; y++) {
					Tile tile = tiles[x][y];
					// Draws only tiles that overlap the pane; a tile at guiX -256 or less lies
					// entirely left of it.
					if (
							tile.guiX > -256 && tile.guiX < getWidth() &&
							tile.guiY > -256 && tile.guiY < getHeight()
						) {
						// imageCache.get yields null for a tile whose image is not cached yet, and
						// that null is passed on to drawImage.
						drawImage(g, imageCache.get(tile) ,tile.guiX,tile.guiY);
					}
				}
			}
		}		
	}
	public Tile getTopLeft() {
		updateTiles();
		synchronized (lock) {
			return tiles[0][0];
		}
	}
	public Tile getBottomRight() {
		updateTiles();
		synchronized (lock) {
			return tiles[tilesX-1][tilesY-1];
		}
	}
	public double getWest() {
		updateTiles();
		synchronized (lock) {
			return tiles[0][0].west;
		}
	}
	public double getNorth() {
		updateTiles();
		synchronized (lock) {
			return tiles[0][0].north;
		}
	}
	public double getEast() {
		updateTiles();
		synchronized (lock) {
			return tiles[tilesX-1][tilesY-1].east;
		}
	}
	public double getSouth() {
		updateTiles();
		synchronized (lock) {
			return tiles[tilesX-1][tilesY-1].south;
		}
	}
	public void clearImageCache() {
		synchronized (lock) {
			imageCache.clear();
		}
	}
	public boolean isTileVisible(Tile tile)
	{
		// A tile from another zoom level is never visible; otherwise the range check uses the grid
		// corners, which include the margin tiles outside the pane.
		if (tile==null || tile.zoom != zoom)
			return false;
		updateTiles();
		synchronized (lock) {
			Tile topleft = tiles[0][0];
			Tile bottomright = tiles[tilesX-1][tilesY-1];
			return (
					tile.tileX >= topleft.tileX && tile.tileX  <= bottomright.tileX && 
					tile.tileY >= topleft.tileY && tile.tileY  <= bottomright.tileY
				   );
		}
	}
	public int getWidth() {
		return width;
	}
	public int getHeight() {
		return height;
	}
	/**
	 * Rebuilds the grid at once, which also ends waits in waitUntilTilesAvailable.
	 */
	public void setSize(int width, int height) {
		this.width = width;
		this.height = height; 
		updateTiles();
	}
	/**
	 * May return null; updateTiles then caches nothing for the tile and tries again on the next
	 * update.
	 */
	protected abstract Object createImage(Tile tile);
	protected abstract void drawImage(Object g, Object image, int x, int y);

}
