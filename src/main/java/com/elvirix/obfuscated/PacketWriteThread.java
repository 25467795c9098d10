package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.LinkedList;

/**
 * This class manages write requests for channels. It is implemented to avoid blocking on channel.write()
 * since this may coast to much time in the SelectorThread occasionally.
 * 
 */
public class PacketWriteThread extends Thread {

    /**
     * Holds one entry per outgoing packet or unfinished write, so a connection may appear several
     * times. Its monitor guards the list and also carries wait/notify.
     */
    public LinkedList<ClientConnection> writeQueue = new LinkedList<ClientConnection>();

    public PacketWriteThread() {
        super("AwesomePacketWriteThread");
        start();
    }

    public void run() {
        try {
            while (!isInterrupted()) {
                synchronized (writeQueue) {
                    if (writeQueue.isEmpty()) {
                        try {
                            writeQueue.wait();
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            break;
                        }
                    }
                }
                ClientConnection connection = takeNextPacket();
                try {
                    // A buffer left over from an earlier partial write is retried first. If bytes
                    // still remain, the connection is queued again.
                    if (connection.pendingWrite != null) {
                        connection.channel.write(connection.pendingWrite);
                        if (connection.pendingWrite.remaining() > 0) {
                            synchronized (writeQueue) {
                                writeQueue.add(connection);
                            } // socket is not ready for writing, wait until it is
                        }
                    }
                    ByteArrayOutputStream os = new ByteArrayOutputStream();
                    Packet p = connection.pollOutgoing();
                    if (p != null) {
                        PacketCodec.encodePacket(p, os);
                        ByteBuffer wrap = ByteBuffer.wrap(os.toByteArray());
                        connection.channel.write(wrap);
                        if (wrap.remaining() > 0) {
                            // Bytes the channel did not accept are kept for a later turn of this
                            // thread.
                            connection.pendingWrite = wrap;
                        }
                    }
                } catch (NullPointerException e) {
                    System.out.println("WARNING: tryed to send packet over terminated connection");
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            Test.stop(false);
        	e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * LinkedList.getFirst throws NoSuchElementException when the queue is empty.
     */
    private ClientConnection takeNextPacket() {
        ClientConnection result;
        synchronized (writeQueue) {
            result = writeQueue.getFirst();
            writeQueue.removeFirst();
        }
        return result;
    }
}
