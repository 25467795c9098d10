/*
 * Requests one map tile by layer, x, y and zoom, with a params string for the tile generation
 * routine. The fields can be set directly, copied from a Tile or decoded. The payload holds the
 * four coordinates as signed ints and then params, and setPayload reads them in the same order.
 * newResponse builds the matching PTTMapResponse, and getTile turns the coordinates back into a
 * Tile.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.util.geo.Tile;
import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.IOException;
import java.io.OutputStream;

public class PTTMapRequest extends PTTPrebuiltPacket {
    public int layer, x, y, zoom;

    // some parameters for the tile generation routine.
    public String params;

    public PTTMapRequest() {
    }

    public PTTMapRequest(int layer, int x, int y, int zoom, String params) {
        this.layer = layer;
        this.x = x;
        this.y = y;
        this.zoom = zoom;
        this.params = params;
    }

    /**
     * Copies the tile's values, so later changes to the tile do not affect this request.
     */
    public PTTMapRequest(Tile tile, String params) {
        this.layer = tile.layer;
        this.x = tile.tileX;
        this.y = tile.tileY;
        this.zoom = tile.zoom;
        this.params = params;
    }


    @Override
    public int getCode() {
        return PTTProtocol.PTT_MAP_REQUEST;
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {
        layer = WireReader.readSignedVarInt(payload);
        x = WireReader.readSignedVarInt(payload);
        y = WireReader.readSignedVarInt(payload);
        zoom = WireReader.readSignedVarInt(payload);
        params = WireReader.readString(payload);
    }

    @Override
    public void writePayload(OutputStream payload) throws IOException {
        StreamEncoder.writeSInt32(payload, layer);
        StreamEncoder.writeSInt32(payload, x);
        StreamEncoder.writeSInt32(payload, y);
        StreamEncoder.writeSInt32(payload, zoom);
        StreamEncoder.writeString(payload, params);
    }

    // create a new response packet from this request.
    public PTTMapResponse newResponse(int status) {
        // The response receives the status, x, y and zoom, but not layer or params; its last
        // argument is passed as null.
        PTTMapResponse ret = new PTTMapResponse(status, x, y, zoom, null);
        // Copies this packet's id into the response's request id.
        ret.setRequestId(getId());

        return ret;
    }

    public Tile getTile() {
        // Arguments are passed as x, y, zoom, layer, which differs from the layer-first order used
        // on the wire.
        return new Tile(x, y, zoom, layer);
    }
}
