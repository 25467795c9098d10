/*
 * Reports a change to a user: the user id plus any of five optional parts, each guarded by one bit
 * of flags. Each setter for an optional part stores its value and sets its bit. writePayload emits
 * only the parts whose bits are set, in ascending bit order, and setPayload reads the id and flags
 * and then the flagged parts in the same order. Bits are only ever added, so once a part is set it
 * stays in every later payload. The avatar travels as a length followed by raw bytes and is read
 * fully into an array.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.voip.protocol.PTTPrebuiltPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.GroupRightsDescriptor;
import de.zaldevex.telco.voip.protocol.descriptors.PositionDescriptor;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * 
 * @see PTTPrebuiltPacket
 */
public class PTTUserChanged
extends PTTPrebuiltPacket
{
    /**
     * The values are distinct powers of two, so they combine in flags; the methods below use the
     * literals 1, 2, 4, 8 and 16, which equal these constants.
     */
    public static final int FLAG_STATUS = 1;
    public static final int FLAG_CLIENTDESCRIPTOR = 2;
    public static final int FLAG_RIGHTSDESCRIPTOR = 4;
    public static final int FLAG_POSITIONDESCRIPTOR = 8;
    public static final int FLAG_AVATAR = 16;
    private ClientDescriptor clientDescriptor;
    private byte[] avatar;
    /**
     * A bit set of the parts present. setPayload replaces it with the value read from the wire.
     */
    private int flags;
    private int userId;
    private int status;
    private GroupRightsDescriptor rightsDescriptor;
    private PositionDescriptor positionDescriptor;
    
    @Override
    public int getCode() {
        return PTTProtocol.PTT_USER_CHANGED;
    }
    
    public boolean hasFlag(final int flag) {
        // True only when every bit of flag is set: with flags 6, hasFlag(2) and hasFlag(6) are
        // true but hasFlag(1) is false.
        return (this.flags & flag) == flag;
    }
    
    public void setFlag(final int flag) {
        this.flags |= flag;
    }
    
    public int getUserId() {
        return this.userId;
    }
    
    public void setUserId(final int userId) {
        this.userId = userId;
    }
    
    public int getStatus() {
        return this.status;
    }
    
    public void setStatus(final int status) {
        // Bit 1 is FLAG_STATUS, so a status of 0 is still sent once it has been set.
        this.setFlag(1);
        this.status = status;
    }
    
    public ClientDescriptor getClientDescriptor() {
        return this.clientDescriptor;
    }
    
    public void setClientDescriptor(final ClientDescriptor clientDescriptor) {
        // Null is rejected because writePayload writes the descriptor whenever its bit is set and
        // would otherwise meet a null.
        if (clientDescriptor == null) {
            throw new IllegalArgumentException("null client");
        }
        this.setFlag(2);
        this.clientDescriptor = clientDescriptor;
    }
    
    public GroupRightsDescriptor getRightsDescriptor() {
        return this.rightsDescriptor;
    }
    
    public void setRightsDescriptor(final GroupRightsDescriptor rightsDescriptor) {
        // Null is rejected for the same reason: the bit set just below makes writePayload use this
        // field.
        if (rightsDescriptor == null) {
            throw new NullPointerException("GroupRightsDescriptor is null");
        }
        this.setFlag(4);
        this.rightsDescriptor = rightsDescriptor;
    }
    
    public PositionDescriptor getPositionDescriptor() {
        return this.positionDescriptor;
    }
    
    public void setPositionDescriptor(final PositionDescriptor positionDescriptor) {
        // Null is rejected so that bit 8 never stands for a missing descriptor.
        if (positionDescriptor == null) {
            throw new NullPointerException("PositionDescriptor is null");
        }
        this.setFlag(8);
        this.positionDescriptor = positionDescriptor;
    }
    
    public byte[] getAvatar() {
        return this.avatar;
    }
    
    public void setAvatar(final byte[] avatar) {
        // Null is rejected because writePayload reads avatar.length once bit 16 is set.
        if (avatar == null) {
            throw new NullPointerException("Avatar is null");
        }
        this.setFlag(16);
        this.avatar = avatar;
    }
    
    @Override
    public void setPayload(final SegmentedInputStream input) throws IOException {
        // The read order is the signed user id, then the flags, then each flagged part by
        // increasing bit.
        this.userId = WireReader.readSignedVarInt(input);
        this.flags = WireReader.readVarInt(input);
        if (this.hasFlag(1)) {
            this.status = WireReader.readSignedVarInt(input);
        }
        if (this.hasFlag(2)) {
            // Each descriptor is read into a fresh instance, so a value from an earlier read is
            // never mixed in.
            this.clientDescriptor = (ClientDescriptor)WireReader.readDescriptor(input, new ClientDescriptor());
        }
        if (this.hasFlag(4)) {
            this.rightsDescriptor = (GroupRightsDescriptor)WireReader.readDescriptor(input, new GroupRightsDescriptor());
        }
        if (this.hasFlag(8)) {
            this.positionDescriptor = (PositionDescriptor)WireReader.readDescriptor(input, new PositionDescriptor());
        }
        if (this.hasFlag(16)) {
            // The length comes before the bytes, mirroring writePayload.
            final int length = WireReader.readVarInt(input);
            this.avatar = readAvatar(input, length);
        }
    }
    
    private static byte[] readAvatar(final SegmentedInputStream input, final int length) throws IOException {
        // A negative length is rejected before anything is allocated or read.
        if (length < 0) {
            throw new IOException("invalid avatar length: " + length);
        }
        final InputStream segment = input.readSegment(length);
        // The buffer is capped at 8192 bytes, so a large declared length is not allocated up
        // front; for length 20000 the reads ask for 8192, 8192 and then 3616 bytes.
        final byte[] buffer = new byte[Math.min(length, 8192)];
        final ByteArrayOutputStream out = new ByteArrayOutputStream(buffer.length);
        // The loop runs until exactly length bytes are gathered because one read may return fewer;
        // -1 before that means the data ended early.
        while (out.size() < length) {
            final int n = segment.read(buffer, 0, Math.min(buffer.length, length - out.size()));
            if (n < 0) {
                throw new EOFException("avatar truncated");
            }
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }
    
    @Override
    public void writePayload(final OutputStream stream) throws IOException {
        // This mirrors setPayload, and the field order must stay identical on both sides.
        StreamEncoder.writeSInt32(stream, this.userId);
        StreamEncoder.writeSInt32(stream, this.flags);
        if (this.hasFlag(1)) {
            StreamEncoder.writeSInt32(stream, this.status);
        }
        if (this.hasFlag(2)) {
            StreamEncoder.writeDescriptorBlock(stream, this.clientDescriptor);
        }
        if (this.hasFlag(4)) {
            StreamEncoder.writeDescriptorBlock(stream, this.rightsDescriptor);
        }
        if (this.hasFlag(8)) {
            StreamEncoder.writeDescriptorBlock(stream, this.positionDescriptor);
        }
        if (this.hasFlag(16)) {
            // The length is taken from the array itself, so it always matches the bytes written
            // after it.
            StreamEncoder.writeUInt32(stream, this.avatar.length);
            StreamEncoder.writeBytes(stream, this.avatar);
        }
    }
}
