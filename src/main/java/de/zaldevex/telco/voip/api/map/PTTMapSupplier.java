/*
 * Keeps a bounded on-disk cache of map tiles fetched from the server, held in the "tiles" object
 * store and indexed in memory by Tile. When the view changes, tiles that are already stored or
 * pending are skipped. New requests start only while fewer than eight are pending, and the
 * remaining tiles wait in a queue. Each finished or failed request, and each new connection, takes
 * the next queued tile, so the queue drains one request at a time. Received data is written to the
 * store, with the oldest entries evicted once cacheSize is reached, and the MapView is notified.
 */
package de.zaldevex.telco.voip.api.map;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.api.PTTClientSocket;
import de.zaldevex.telco.voip.api.PTTConnector;
import de.zaldevex.telco.voip.api.PTTConnectorListener;
import de.zaldevex.telco.voip.api.storage.ObjectStore;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTMapRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTMapResponse;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * MapSupplier that retrieves tiles from Server and stores them.
 * 
 */
public class PTTMapSupplier implements MapSupplier {
	final static Log log=LogFactory.getLog(PTTMapSupplier.class);
	
	private PTTConnector client=null;
	private ObjectStore store=null;
	private MapView mapView=null;
	/**
	 * Parsed from the connector property "ptt.geo.layer", defaulting to 1; a non-numeric value
	 * makes the constructor throw NumberFormatException.
	 */
	private int layer=1;

	/**
	 * Maps each Tile to the StoredObject holding its image. This is the only index consulted by
	 * getTile and by the "already stored" check.
	 */
	private Hashtable storedTiles=new Hashtable();
	/**
	 * Tiles with a request in flight; entries are removed in onTileFinished on success or failure.
	 */
	private Vector pendingRequests=new Vector();
	private Vector queuedTiles=new Vector();
	private int cacheSize;

	public PTTMapSupplier( PTTConnector client, int cacheSize ) {
		this.client=client;
		layer = Integer.parseInt( client.getProperty( "ptt.geo.layer", "1" ) );
		this.cacheSize=cacheSize;
		try {
			loadCachedTiles();
		}
		catch( IOException e ) {
			log.error("map supplier", e);
		}
		
		client.addConnectorListener( new PTTConnectorListener() {

			public void onPTTConnected(PTTClientSocket socket,
					ClientDescriptor descriptor) {
				// Passing null removes nothing from pending and only starts the next queued tile,
				// resuming downloads after a reconnect.
				onTileFinished( null );
			}
		});
	}

	private void loadCachedTiles() throws IOException {
		synchronized( storedTiles ) {
			store = client.getStore( "tiles" );
			// At most cacheSize entries are indexed, in the order sortedListAll(false) returns
			// them; every later object is deleted from the store.
			Vector sorted=store.sortedListAll( false );
			for (int i = 0; i < sorted.size(); i++) {
				StoredObject storedObject = (StoredObject) sorted.elementAt(i);
				if ( storedTiles.size() < cacheSize ) {
					storedTiles.put( readTileOf( storedObject ), storedObject );
				}
				else {
					storedObject.deleteObject();
				}
			}
			log.info("Loaded "+storedTiles.size()+" tiles from StoredObjects");
		}
	}

	public void setMapView( MapView mapView ) {
		this.mapView=mapView;
	}

	/**
	 * Returns the bytes of part 0 of the stored tile, or null when the tile is not cached or
	 * reading fails.
	 */
	public byte[] getTile( Tile tile ) {
		StoredObject object=(StoredObject) storedTiles.get( tile );
		if ( object==null ) return null;

		try {
			InputStream in=object.getPart( 0 );
			ByteArrayOutputStream bout=new ByteArrayOutputStream();
			IOUtils.copyNclose( in, bout );
			return bout.toByteArray();
		} catch (IOException e) {
			log.warn("map supplier", e);
		}

		return null;
	}

	public void onMapViewChanged( Vector tiles ) {
		// Clearing first stops onTileFinished from taking stale tiles while this method is still
		// filtering the new list.
		synchronized( queuedTiles ) {
			// If we're still busy loading old tiles, throw those requests and load new ones
			queuedTiles.removeAllElements();
		}

		// Copy tiles from Vector, remove all we already have
		Vector tilesLeft=new Vector();
		{
			for (int i = 0; i < tiles.size(); i++) {
				Tile tile=(Tile) tiles.elementAt(i);
				tilesLeft.addElement( tile );
			}
		}

		for (int i = 0; i < tilesLeft.size(); i++) {
			Tile tile=(Tile) tilesLeft.elementAt(i);

			// See if we already have it stored
			synchronized( storedTiles ) {
				if ( storedTiles.get(tile) != null ) {
					tile=null;
					tilesLeft.removeElementAt( i );
					i--;
					continue;
				}
			}
			
			if ( tile != null ) {
				// See if we already have it queued
				synchronized( pendingRequests ) {
					if ( pendingRequests.contains( tile ) ) {
						tilesLeft.removeElementAt( i );
						i--;
						continue;
					}
					
					// Requests start directly only while fewer than eight are pending and the
					// client is connected; other tiles are handled through the queue.
					if ( pendingRequests.size() < 8 && client.isConnected() ) {
						requestTile( tile );
					}
				}
			}
		}

		// The queue is replaced, not appended to, by the tiles left after the filtering above.
		synchronized( queuedTiles ) {
			queuedTiles.removeAllElements();
			for (int i = 0; i < tilesLeft.size(); i++) {
				queuedTiles.addElement( tilesLeft.elementAt(i) );
			}
		}
	}

	private void requestTile( final Tile tile ) {
		synchronized( pendingRequests ) {
			pendingRequests.addElement( tile );
		}
		client.sendRequest(new PTTMapRequest( tile, null ), new PTTResponseCallback() {

			public void onRequestFailed(int errorCode, int subCode, String textualCause) {
				log.warn("Request map tile failed: "+textualCause);
				onTileFinished( tile );
			}

			public void onResponseReceived(PTTPacket response) {
				final PTTMapResponse mapResponse=(PTTMapResponse) response;
				try {
					// Runs before storing, so the pending entry is cleared and the next queued
					// tile is requested even when storing fails; the finally block closes the data
					// stream in either case.
					onTileFinished( tile );
					if ( mapResponse.data != null )
						storeTile( tile, mapResponse.data );
				}
				finally {
					if ( mapResponse.data != null ) 
						try { mapResponse.data.close(); } catch( IOException ignore ) {}
				}

			}
			
		});
	}
	/**
	 * Eviction removes entries in the order sortedListAll(true) returns them, element 0 first. For
	 * example, with cacheSize 100 and 100 tiles stored, one entry is dropped from both the index
	 * and the store before the new tile is written.
	 */
	private void storeTile(Tile tile, InputStream data) {
		// Clean out old files beyond cacheSize
		if ( storedTiles.size() >= cacheSize ) {
			Vector sortedTiles=store.sortedListAll( true );
			while( storedTiles.size() >= cacheSize ) {
				StoredObject oldestObject=(StoredObject) sortedTiles.elementAt(0);
				Tile oldestTile=readTileOf( oldestObject );
				storedTiles.remove( oldestTile );
				sortedTiles.removeElementAt( 0 );

				try {
					oldestObject.deleteObject();
				}
				catch( IOException e ) {
					log.warn("map supplier", e);
				}
			}
		}
		
		// Open or create file
		StoredObject object=null;
		OutputStream os=null;
		try {
			object=(StoredObject) storedTiles.get( tile );
			if ( object==null ) {
				object=store.newObject();
			}

			setTileAttributes( object, tile );
			IOUtils.copyNclose( data, object.addPart( 0 ) );

			object.saveObject();

			// The tile is indexed only after saveObject succeeds. On IOException the tile is
			// dropped from the index and its object is deleted.
			storedTiles.put( tile, object );

			mapView.onMapTileReceived( tile );
		}
		catch( IOException e ) {
			log.warn("map supplier", e);

			storedTiles.remove( tile );

			if ( os != null )
				try { os.close(); } catch( IOException ignore ) {}
			
			if ( object != null ) 
				try { object.deleteObject(); } catch( IOException ignore ) {}			

		}
	}

	/**
	 * The attribute keys must match those read in readTileOf, because the tile identity is rebuilt
	 * from them when the cache is loaded and during eviction.
	 */
	private void setTileAttributes(StoredObject object, Tile tile) {
		object.setLongValue( "addrLong", tile.addressLong );
		object.setIntValue( "layer", tile.layer );
	}

	private Tile readTileOf(StoredObject object) {
		// Missing attributes fall back to address 0 and layer 1.
		long addrLong=object.getLongValue( "addrLong", 0 );
		int layer=object.getIntValue( "layer", 1 );
		return new Tile( addrLong, layer );
	}

	final void onTileFinished(Tile tile) { // Called when a tile is received or permanently rejected.
		if ( tile != null ) { // remove tile from pending
			synchronized( pendingRequests ) {
				pendingRequests.removeElement( tile );
			}
		}
	
		// Start on the next request if available
		Tile nextTile=null;
		synchronized( queuedTiles ) {
			if ( queuedTiles.size() > 0 ) { 
				nextTile=((Tile) queuedTiles.elementAt(0));
				queuedTiles.removeElementAt( 0 );
			}
		}
		if ( nextTile != null ) requestTile( nextTile );

	}

	/**
	 * Pending and queued requests are left untouched, so tiles already in flight are stored again
	 * when their responses arrive.
	 */
	public void clearCache() {
		storedTiles.clear();
		store.deleteAll();
	}
}
