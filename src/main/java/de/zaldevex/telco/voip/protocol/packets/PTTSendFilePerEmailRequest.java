/*
 * Request packet asking for a file to be sent by email; it holds a target address, a file name and
 * the file content as a stream. getPayload builds an in-memory header of the two strings and a
 * zero extra-byte count, then chains it ahead of the content stream. The content stream is handed
 * on as is rather than copied into the header buffer. setPayload reads the same header, skips any
 * extra bytes and takes the rest as content, close releases the content stream, and newResponse
 * builds the matching response.
 */
package de.zaldevex.telco.voip.protocol.packets;

import com.elvirix.obfuscated.SegmentedInputStream;
import com.elvirix.obfuscated.WireReader;
import com.elvirix.obfuscated.StreamEncoder;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class PTTSendFilePerEmailRequest extends PTTPacket {
    private static final Log log = LogFactory.getLog(PTTSendFilePerEmailRequest.class);

    private String targetEmail;
    private String filename;
    private InputStream content;

    public PTTSendFilePerEmailRequest() {
    }

    public PTTSendFilePerEmailRequest(String targetEmail, String filename, InputStream content) {
        super();

        // All three values are required here, while the no-argument constructor leaves them null
        // until setPayload fills them.
        if (targetEmail == null || filename == null || content == null) {
            throw new IllegalArgumentException("wrong send per email request");
        }

        this.targetEmail = targetEmail;
        this.filename=filename;
        this.content=content;
    }

    @Override
    public int getCode() {
        return PTTProtocol.PTT_SEND_FILE_PER_EMAIL_REQUEST;
    }

    @Override
    public int getPriority() {
        return 2;
    }

    public InputStream getContent() {
        return content;
    }

    public String getFilename() {
        return filename;
    }

    public String getTargetEmail() {
        return targetEmail;
    }

    @Override
    public InputStream getPayload() throws IOException {
        ByteArrayOutputStream payload = new ByteArrayOutputStream();
        StreamEncoder.writeString(payload, targetEmail);
        StreamEncoder.writeString(payload, filename);
        StreamEncoder.writeUInt32(payload, 0); // no extra bytes before the content
        // The header is rebuilt on each call, but the content stream is the same object every
        // time, so its read position carries over from one call to the next.
        return new ChainedInputStream(new InputStream[] { new ByteArrayInputStream(payload.toByteArray()), content });
    }

    @Override
    public void setPayload(SegmentedInputStream payload) throws IOException {

        targetEmail = WireReader.readString(payload);
        filename = WireReader.readString(payload);

        // Length of an optional block between the file name and the content. The writer always
        // sends 0, but a positive value is skipped, so a longer header still lines up the content.
        int size = WireReader.readVarInt(payload);
        if (size > 0) {
            payload.skip(size);
        }

        // The stream returned by readSegment becomes the content, matching the position where
        // getPayload appends it after the header.
        content = payload.readSegment(-1);
    }

    /**
     * Closes the content at most once. The field is nulled after a successful close, so a later
     * call does nothing; if close throws, the error is logged and the field stays set.
     */
    public void close() {
        if (content != null) {
            try {
                content.close();
                content=null;
            }
            catch (IOException ignored) {
                log.error("SendFilePerEmail", ignored);
            }
        }
    }

    public PTTSendFilePerEmailResponse newResponse(int status) {
        // The response takes this request's getId() as its request id, which ties the answer to
        // this request.
        return new PTTSendFilePerEmailResponse(getId(), status);
    }

}
