package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.stresstest.armageddon.Test;

import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.channels.ClosedByInterruptException;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.SocketChannel;
import java.util.Iterator;

/**
 * This class is responsible to handle all incoming receive()-callback.
 */
public class ChannelSelectorThread extends Thread {

    /**
     * Guarded by pauseLock; run() reads it before every select().
     */
    private boolean paused = false;

    private Object pauseLock = new Object();

    private Selector selector;

    private ByteBuffer readBuffer = null;

    public ChannelSelectorThread(Selector selector) {
        if (selector == null)
            throw new IllegalArgumentException("Selector is null");
        this.selector = selector;
        // One read takes at most 2048 bytes; anything longer arrives over later reads.
        readBuffer = ByteBuffer.allocate(2048);

        // since selector.select() is blocking we run this in an own thread

        start();
    }

    /**
     * Setting the flag alone is not enough: wakeup() makes a blocked select() return, so the loop
     * can reach pauseLock and park there before selecting again. ClientConnection.connect()
     * registers its channel while this thread is parked.
     */
    public void pause() {
        synchronized (pauseLock) {
            paused = true;
            selector.wakeup();
        }
    }

    public void unpause() {
        synchronized (pauseLock) {
            paused = false;
            pauseLock.notifyAll(); // Unblocks thread
        }
    }

    @Override
    public void run() {
        try {
            // The loop ends on interrupt; a paused thread leaves through InterruptedException
            // instead.
            while (!isInterrupted()) {
                synchronized (pauseLock) {
                    if (paused) {
                        try {
                            // After waking, continue re-checks the flag, so a wakeup while paused
                            // is still true just waits again.
                            pauseLock.wait(); // Blocks until some else wakes this thread.
                        } catch (InterruptedException e1) {
                            e1.printStackTrace();
                            return;
                        }
                        continue;
                    }
                }
                try {
                    selector.select();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                Iterator<SelectionKey> selectedKeys = this.selector.selectedKeys().iterator();
                while (selectedKeys.hasNext()) {
                    SelectionKey key = selectedKeys.next();

                    if (!key.isValid()) {
                        System.out.println("not valid");
                        continue;
                    }
                    // The selector never removes keys from the selected set itself. Without this
                    // the key would be handled again after the next select().
                    selectedKeys.remove();
                    // Check what event is available and deal with it
                    if (key.isConnectable()) {
                        try {
                            SocketChannel socketChannel = (SocketChannel) key.channel();
                            socketChannel.finishConnect();
                            // Once the connection completes, only reads are of interest; leaving
                            // OP_CONNECT set would keep the key selected.
                            key.interestOps(SelectionKey.OP_READ);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A failed connect marks the connection disconnected, closes the
                            // channel and cancels the key. continue skips the read branch for a
                            // key that is now cancelled.
                            ClientConnection attachment = (ClientConnection) key.attachment();
                            attachment.setState(attachment.disconnected);
                            try {
                                key.channel().close();
                            } catch (IOException e1) {
                                e1.printStackTrace();
                            }
                            key.cancel();
                            continue;
                        }
                    }
                    if (key.isReadable()) {
                        // Read the data
                        SocketChannel socketChannel = (SocketChannel) key.channel();

                        // Attempt to read off the channel
                        // Clear out our read buffer so it's ready for new data
                        ((Buffer) readBuffer).clear();
                        // clear() resets the position so the read fills from index 0. This keeps
                        // readBuffer.array() aligned with the received bytes.
                        int numRead;
                        try {
                            numRead = socketChannel.read(readBuffer);
                        } catch (ClosedByInterruptException e1) {
                            // Being interrupted during a read ends the thread without an error.
                            return;
                        } catch (IOException e) {
                            e.printStackTrace();
                            // A read error is handled like end of stream, so the connection is
                            // closed below.
                            numRead = -1;
                        }
                        if (numRead > 0) {
                            // Hand the received bytes to the connection
                            ClientConnection x = (ClientConnection) key.attachment();
                            try {
                                // onBytesReceived copies the bytes out, so the shared buffer can
                                // be cleared for the next key.
                                x.onBytesReceived(readBuffer.array(), numRead);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        // A read of 0 bytes does nothing; the key stays registered.
                        if (numRead == -1) {
                            // Remote entity shut the socket down cleanly. Do the
                            // same from our end and cancel the channel.
                            ClientConnection x = (ClientConnection) key.attachment();
                            x.setState(x.disconnected);
                            try {
                                key.channel().close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            key.cancel();
                        }
                    }
                }
            }
        } catch (Exception e) {
            Test.stop(false);
            e.printStackTrace();
            System.exit(1);
        }
    }

}
