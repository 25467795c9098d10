/*
 * Holds one received call: its metadata, kept as named values on a StoredObject, and its audio,
 * kept in part 0 of that object as a run of length-prefixed packets. A live call is built with the
 * full constructor and takes packets through addData until callFinished closes the recording. A
 * stored call is rebuilt by the two-argument constructor through loadObject. startPlayback reads
 * part 0 on a new thread and hands each packet to a DecodingPlayer; if the call is still being
 * recorded, the bytes so far are replayed first and later packets are piped in as they arrive.
 * This object's monitor guards the two writers, the player and the played flag, and listeners hear
 * when playback starts and when it completes.
 */
package de.zaldevex.telco.voip.api.calls;

import de.zaldevex.telco.util.ChainedInputStream;
import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.util.PipedInputStream;
import de.zaldevex.telco.util.PipedOutputStream;
import de.zaldevex.telco.voip.api.audio.DecodingPlayer;
import de.zaldevex.telco.voip.api.storage.StoredObject;
import de.zaldevex.telco.voip.protocol.PTTCodec;
import de.zaldevex.telco.voip.protocol.descriptors.ClientDescriptor;
import de.zaldevex.telco.voip.protocol.packets.PTTStartCallRequest;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * This class represents incoming directed or broadcasted call and it's playback state.
 */
public class IncomingCallData
{
    private static final Log log = LogFactory.getLog(IncomingCallData.class);

    /**
     * Assigned by IncomingCallHistory.addCall from its running counter and used there by getIndex
     * to work out this call's current position.
     */
    int sequenceNo;

    /**
     * Player of the playback in progress; non-null exactly while a playback runs, so it is both
     * the one-at-a-time guard in beginPlayback and the result of isPlaybackActive.
     */
    private DecodingPlayer player = null;

    /**
     * Set when a playback completes, and set at once for any call restored through loadObject.
     */
    private boolean played = false;

    /**
     * Thread running playData; cleared in notifyPlaybackCompleted and joined by stopPlayback.
     */
    private Thread playbackThread = null;

    /**
     * IncomingCallDataListener instances; notified outside this object's lock.
     */
    private Vector listeners = new Vector();

    private PlaybackController controller;

    private StoredObject storedObject;

    private ClientDescriptor originator;

    private int type;

    private PTTCodec codec;

    private String speaker;

    private long time;

    /**
     * Writes into part 0 while the call is being received; null for restored calls, when addPart
     * failed, and after callFinished closes it.
     */
    private DataOutputStream recordWriter;

    /**
     * Writing end of the pipe that feeds a playback started while the call is still recording;
     * null otherwise.
     */
    private DataOutputStream playbackWriter;

    /**
     * Restores a stored call: originator gets a fresh descriptor for loadObject to fill, and no
     * record writer is opened, so playback reads part 0 as it stands.
     */
    public IncomingCallData(PlaybackController controller, StoredObject storedObject)
    {
        if (controller == null ||
                storedObject == null)
        {
            throw new IllegalArgumentException("param is null");
        }
        this.controller = controller;
        this.storedObject = storedObject;
        originator = new ClientDescriptor();
        // Must run after storedObject and originator are assigned, since loadObject reads the one
        // and fills the other.
        loadObject();
    }

    public IncomingCallData(PlaybackController controller,
            StoredObject storedObject,
            ClientDescriptor originator,
            int type,
            PTTCodec codec)
    {
        // Passes a null speaker on to the full constructor.
        this(controller, storedObject, originator, type, codec, null);
    }

    /**
     * Starts recording a newly received call; codec must be non-null because saveObject reads
     * codec.codecNo.
     */
    public IncomingCallData(PlaybackController controller,
            StoredObject storedObject,
            ClientDescriptor originator,
            int type,
            PTTCodec codec,
            String speaker)
    {
        if (controller == null ||
                originator == null ||
                storedObject == null)
        {
            throw new IllegalArgumentException("param is null");
        }
        this.controller = controller;
        this.storedObject = storedObject;
        this.originator = originator;
        this.type = type;
        this.codec = codec;
        this.speaker = speaker;
        // Arrival time in ms since the epoch, persisted by saveObject.
        time = System.currentTimeMillis();
        try
        {
            // If addPart fails the error is only logged and recordWriter stays null, so addData
            // records nothing and playback later reads part 0 directly.
            recordWriter = new DataOutputStream(storedObject.addPart(0));
        }
        catch (IOException e)
        {
            log.error("DirectCallData", e);
        }
        playbackWriter = null;
        // Metadata is saved before any audio arrives, so storage holds it from the start.
        saveObject();
    }

    /**
     * Writes each metadata value under a fixed key that loadObject reads back; originator fields
     * are flattened under an "o." prefix. A failed save is logged, not thrown.
     */
    public void saveObject()
    {
        storedObject.setIntValue("type", type);
        storedObject.setLongValue("time", time);
        storedObject.setIntValue("o.userId", originator.userId);
        storedObject.setIntValue("o.customerId", originator.customerId);
        storedObject.setTextValue("o.username", originator.username);
        storedObject.setTextValue("o.alias", originator.alias);
        storedObject.setIntValue("codecNo", codec.codecNo);
        storedObject.setTextValue("codecParams", codec.codecParams);
        storedObject.setTextValue("speaker", speaker);

        try
        {
            storedObject.saveObject();
        }
        catch (IOException e)
        {
            log.error("call", e);
        }
    }

    /**
     * Reverses saveObject; missing numbers default to -1 for the type and ids, 0 for the codec
     * number and the current time for time.
     */
    public void loadObject()
    {
        played = true;

        type = storedObject.getIntValue("type", -1);
        time = storedObject.getLongValue("time", System.currentTimeMillis());
        originator.userId = storedObject.getIntValue("o.userId", -1);
        originator.customerId = storedObject.getIntValue("o.customerId", -1);
        originator.username = storedObject.getTextValue("o.username");
        originator.alias = storedObject.getTextValue("o.alias");
        codec = new PTTCodec(storedObject.getIntValue("codecNo", 0), storedObject.getTextValue("codecParams"));
        speaker = storedObject.getTextValue("speaker");
    }

    /**
     * @return sender's descriptor
     */
    public ClientDescriptor getOriginator()
    {
        return originator;
    }

    /**
     * @return StartCallRequest type (one of PTTStartCallRequest.TYPE_XXX)
     */
    public int getType()
    {
        return type;
    }

    /**
     * @return codec used for this call
     */
    public PTTCodec getCodec()
    {
        return codec;
    }
    
    public String getSpeaker()
    {
        return speaker;
    }

    /**
     * @return <b>true</b> if call was explicitly initiated by user
     */
    public boolean isStandalone()
    {
        // Delegates to PTTStartCallRequest.isStandaloneCall with the stored type.
        return PTTStartCallRequest.isStandaloneCall(type);
    }

    /**
     * @return "All", "Dispatchers", "You", ""
     */
    public String getRecipients()
    {
        // Both broadcast types map to "All"; any other type, such as the -1 that loadObject falls
        // back to, gives the empty string.
        String recipients;
        switch (type)
        {
            case PTTStartCallRequest.TYPE_GROUP_BROADCAST:
            case PTTStartCallRequest.TYPE_SESSION_BROADCAST:
                recipients = "All";
                break;
            case PTTStartCallRequest.TYPE_DIRECT_UNICAST:
                recipients = "You";
                break;
            case PTTStartCallRequest.TYPE_DIRECT_DISPATCHER_BROADCAST:
                recipients = "Dispatchers";
                break;
            default:
                recipients = "";
                break;
        }
        return recipients;
    }

    /**
     * @return time (System.currentTimeMillis())
     */
    public long getTime()
    {
        return time;
    }

    /**
     * Add audio data received for this call. It is used for call recording purposes.
     * @param data an audio packet
     */
    public synchronized void addData(byte[] data)
    {
        // Each packet is framed as a 4-byte big-endian length and then its bytes, so a 33-byte
        // packet adds 37 bytes; the same framing goes into the playback pipe, which lets playData
        // parse stored and live data alike. Recording errors are logged, while errors writing to
        // the pipe are dropped silently.
        try
        {
            if (recordWriter != null)
            {
                recordWriter.writeInt(data.length);
                recordWriter.write(data);
            }
        }
        catch (IOException e)
        {
            log.error("addData", e);
        }
        if (playbackWriter != null)
        {
            try
            {
                playbackWriter.writeInt(data.length);
                playbackWriter.write(data);
            }
            catch (IOException e)
            {
                // ignore
            }
        }
    }

    /**
     * Notifies call object that the call has finished.
     */
    public synchronized void callFinished()
    {
        // Ends the recording and the pipe of any playback that overlaps reception; after this,
        // startPlayback reads the finished part 0 directly.
        try
        {
            if (recordWriter != null)
            {
                recordWriter.close();
            }
            // Cleared only after a successful close; addData then skips recording.
            recordWriter = null;
        }
        catch (IOException e)
        {
            log.error("callFinished", e);
        }

        if (playbackWriter != null)
        {
            try
            {
                playbackWriter.close();
                playbackWriter = null;
            }
            catch (IOException e)
            {
                log.error("callFinished", e);
            }
        }
    }

    /**
     * Listeners hear of the start only after beginPlayback has started the thread, and outside the
     * lock; if beginPlayback throws, no one is told.
     */
    public void startPlayback(DecodingPlayer player) throws IOException
    {
        if (player == null)
        {
            throw new IllegalArgumentException();
        }
        beginPlayback(player);
        for (int i = 0; i < listeners.size(); i++)
        {
            IncomingCallDataListener l = (IncomingCallDataListener) listeners.elementAt(i);
            l.onPlaybackStarted(this);
        }
    }

    private synchronized void beginPlayback(DecodingPlayer p) throws IOException
    {
        if (p == null)
        {
            throw new IllegalArgumentException("null argument");
        }
        // Only one playback at a time. player is cleared by the finally block in playData, or
        // here when starting fails.
        if (player != null)
        {
            throw new IllegalStateException("player already running");
        }
        player = p;
        // While still recording, part 0 holds only what has arrived so far: it is flushed and
        // copied to memory, then the pipe is set up so addData forwards later packets. As both
        // this method and addData hold the lock, no packet can land between the copy and the pipe
        // setup, so none is lost or sent twice.
        if (recordWriter != null)
        {
            try
            {
                recordWriter.flush();
                InputStream ais = storedObject.getPart(0);
                ByteArrayOutputStream s = new ByteArrayOutputStream();
                try
                {
                    IOUtils.copy(ais, s);
                }
                finally
                {
                    ais.close();
                }

                PipedInputStream pipeIn = new PipedInputStream();
                PipedOutputStream pipeOut = new PipedOutputStream(pipeIn);
                playbackWriter = new DataOutputStream(pipeOut);

                // The chained stream gives the copied bytes first, then whatever arrives through
                // the pipe.
                InputStream in = new ChainedInputStream(new InputStream[]
                {
                    new ByteArrayInputStream(s.toByteArray()), pipeIn
                });
                startPlaybackThread(in);
            }
            catch (IOException e)
            {
                log.error("startPlayback", e);
                // Cleared on failure so a later startPlayback is not refused as "player already
                // running".
                player = null;
                throw e;
            }
        }
        else
        {
            try
            {
                // A finished call is read straight from storage.
                startPlaybackThread(storedObject.getPart(0));
            }
            catch (IOException e)
            {
                log.error("startPlayback", e);
                player = null;
                throw e;
            }
        }
    }

    private void startPlaybackThread(final InputStream stream)
    {
        if (stream == null) throw new IllegalArgumentException("input was null");
        // playbackThread is assigned under the lock that beginPlayback holds.
        playbackThread = new Thread()
        {
            public void run()
            {
                playData(stream);
            }
        };
        playbackThread.start();
    }

    /**
     * Cancels the player, closes the writing end of any live pipe, then joins the playback thread,
     * whose finally block clears player and notifies listeners before it ends.
     */
    public void stopPlayback() throws InterruptedException
    {
        DecodingPlayer p = player;
        if (p != null)
        {
            log.debug("Cancel player");
            p.cancelPlayer();
        }
        synchronized (this)
        {
            if (playbackWriter != null)
            {
                try
                {
                    // Only closed here; playData's finally block sets the field to null later.
                    playbackWriter.close();
                }
                catch (IOException e)
                {
                    log.error("stopPlayback", e);
                }
            }
        }

        log.debug("Wait for playback completion");
        Thread t;
        synchronized (this)
        {
            // Read under the lock because notifyPlaybackCompleted clears it; if playback has
            // already ended it is null and nothing is joined.
            t = playbackThread;
        }
        if (t != null)
        {
            t.join();
        }
        log.debug("Playback completed");
    }

    public synchronized boolean isPlaybackActive()
    {
        return player != null;
    }

    public synchronized boolean hasBeenPlayed()
    {
        return played;
    }

    public synchronized void addListener(IncomingCallDataListener listener)
    {
        // Vector.contains compares by equals, so a listener equal to one already added is skipped.
        if (!listeners.contains(listener))
        {
            listeners.addElement(listener);
        }
    }

    /**
     * Deletes the stored object, audio included; IncomingCallHistory calls this when it evicts a
     * call. Failure is logged only.
     */
    public void dispose()
    {
        try
        {
            storedObject.deleteObject();
        }
        catch (IOException e)
        {
            log.error("delete call", e);
        }
    }

    /**
     * Runs on the playback thread: reads a length and then that many bytes, and hands them to
     * processData until end of stream. The buffer starts at 200 bytes and only grows: a 320-byte
     * packet replaces it with a 320-byte array that is reused for smaller ones, so n is passed
     * because the array may be longer than the packet. Each cleanup step in finally has its own
     * try so one failure does not skip the rest.
     */
    private void playData(InputStream stream)
    {
        DataInputStream s = new DataInputStream(stream);
        try
        {
            byte[] c = new byte[200];
            while (true)
            {
                int n = s.readInt();
                if (n > c.length)
                {
                    c = new byte[n];
                }
                s.readFully(c, 0, n);
                player.processData(c, n);
            }
        }
        catch (EOFException eof)
        {
            log.debug("End of direct call data");
        }
        catch (IOException e)
        {
            log.error("playbackThread", e);
        }
        finally
        {
            try
            {
                s.close();
            }
            catch (Exception e)
            {
                log.error("playbackThread", e);
            }

            try
            {
                player.stopDecoder();
            }
            catch (Exception e)
            {
                log.error("playbackThread", e);
            }

            synchronized (this)
            {
                // Clearing the pipe here stops addData forwarding packets to a finished playback.
                if (playbackWriter != null)
                {
                    try
                    {
                        playbackWriter.close();
                    }
                    catch (IOException e)
                    {
                        log.error("playbackThread", e);
                    }
                    playbackWriter = null;
                }
            }

            try
            {
                player.waitPlayerCompleted();
            }
            catch (InterruptedException e)
            {
                // ignore
            }
            // player is cleared only after waitPlayerCompleted returns, so isPlaybackActive stays
            // true and new playbacks are refused until output has finished.
            DecodingPlayer p = player;
            player = null;
            notifyPlaybackCompleted(p);
        }
    }

    /**
     * Updates played and playbackThread under the lock, then calls listeners on the playback
     * thread with the player that finished.
     */
    private void notifyPlaybackCompleted(DecodingPlayer p)
    {
        synchronized (this)
        {
            played = true;
            playbackThread = null;
        }
        for (int i = 0; i < listeners.size(); i++)
        {
            IncomingCallDataListener l = (IncomingCallDataListener) listeners.elementAt(i);
            l.onPlaybackCompleted(this, p);
        }
    }

    public void replayCall()
    {
        // What a replay does is left to the controller.
        controller.replayCall(this);
    }

    /**
     * @see java.lang.Object#toString()
     */
    public String toString()
    {
        return "Call(" + originator.alias + " -> " + getRecipients() + ")";
    }
}
