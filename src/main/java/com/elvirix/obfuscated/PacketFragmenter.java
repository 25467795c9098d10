package com.elvirix.obfuscated;

import de.zaldevex.telco.util.IOUtils;
import de.zaldevex.telco.voip.protocol.PTTPacket;

import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * A splitter for packets into a sequence of 
 * {@link PacketFragment}s.  Call {@link #enqueue(PTTPacket)}
 * to insert a packet into the queue.  Call 
 * {@link #nextFragment()} to retrieve fragments from the 
 * queue.
 * 
 */
public abstract class PacketFragmenter {
	
	/**
	 * State of the packet currently being split. reset() clears all of it together.
	 */
	private PTTPacket currentPacket = null;
	private InputStream currentPayload = null;
	private int currentId = -1;
	/**
	 * One byte read ahead, so the fragment that ends the payload can be flagged LAST. -1 means the
	 * payload is exhausted.
	 */
	private int lookahead = -1;
	private boolean firstFragmentPending = false;
	/**
	 * FIFO of packets. PacketConnection calls into this class only under its queueLock.
	 */
	private Vector queue = new Vector();
	private byte[] buffer = null;

	/**
	 * Supplies an id for a multi-fragment packet that has none of its own.
	 */
	public abstract int nextId();
	
	/**
	 * Enqueues a packet for sending.
	 * @param packet	the packet
	 */
	public void enqueue(PTTPacket packet) {
		queue.addElement(packet);
	}

	/**
	 * Returns the next fragment from the queue.
	 * @return	the fragment, or null if the queue is empty
	 */
	public PacketFragment nextFragment() {
		while(true) {
			// The next packet starts only after the current one is fully emitted, so one
			// fragmenter never interleaves packets.
			if(currentPacket == null) {
				if(queue.size() == 0)
					return null;
		
				currentPacket = (PTTPacket) queue.elementAt(0);
				queue.removeElementAt(0);
				
				try {
					startPayload();
				}
				catch(IOException e) {
					// If the payload cannot be opened, a response still yields one
					// FIRST|LAST|ERROR fragment so the requester learns of the failure. Any other
					// packet is dropped.
					if(currentPacket.isResponsePacket()) {
						PacketFragment fragment = new PacketFragment(	
								currentPacket.getCode(), 
								currentPacket.getPacketFlags() | PacketFragment.FLAG_ERROR | PacketFragment.FLAG_FIRST |  PacketFragment.FLAG_LAST,
								currentPacket.getId(),
								currentPacket.getRequestId(),
								null,
								0);
						reset();
						return fragment;
					}
					reset();
					continue;
				}
			}

			// Null means the packet was dropped after an error; move on to the next queued packet.
			PacketFragment fragment = readFragment();
			if(fragment != null)
				return fragment;
			
		}
	}
	
	
	public PacketFragment readFragment() {
		// Allocated once and reused; the PacketFragment constructor copies out of it.
		if(buffer == null)
			buffer = new byte[PacketFragment.getMaxFragmentLength()];

		try {
			int readLength = 0;

			// An empty payload gives one zero-byte fragment.
			if(lookahead == -1) {
				readLength = 0;
			} else {
				// The look-ahead byte goes first and the rest is filled after it. With 1024 that
				// is 1 + 1023 bytes.
				buffer[0] = (byte) lookahead;

				readLength = IOUtils.readFully(currentPayload, buffer, 1, buffer.length -  1);
				// Nothing followed the look-ahead byte, so this fragment holds one byte and ends
				// the payload.
				if(readLength == -1) {
					readLength = 1;
					lookahead = -1;
				} else {
					readLength++;
					// Reads one byte beyond the fragment to learn whether it was the last.
					lookahead = currentPayload.read();
				}	
			}
			
			boolean last = lookahead == -1;

			PacketFragment fragment = null;
			if(firstFragmentPending) {
				// The first fragment carries the packet flags and request id. If more fragments
				// follow and the packet has no id, a fresh id plus HEADER lets the continuations
				// be matched.
				int fragmentFlags = currentPacket.getPacketFlags() | PacketFragment.FLAG_FIRST;
				
				if(last)
					fragmentFlags |= PacketFragment.FLAG_LAST;
				else if(!currentPacket.hasPacketId()) {
					currentId = nextId();
					fragmentFlags |= PacketFragment.FLAG_HEADER;
				}

				fragment = new PacketFragment(
						currentPacket.getCode(), 
						fragmentFlags, 
						currentId,
						currentPacket.getRequestId(),
						buffer, 
						readLength);
				
				firstFragmentPending = false;
			}
			else {
				// Continuations always carry HEADER and the id, never the request id.
				int fragmentFlags = PacketFragment.FLAG_HEADER;

				if(last)
					fragmentFlags |= PacketFragment.FLAG_LAST;
				
				fragment = new PacketFragment(
						currentPacket.getCode(), 
						fragmentFlags, 
						currentId,
						0,
						buffer, 
						readLength);
			}
			
			// After the last fragment the state is cleared so the next call takes the next packet.
			if(lookahead == -1)
				reset();	
			
			return fragment;
		}
		catch(IOException e) {
			// An error after fragments went out ends the packet with LAST|ERROR under its id so
			// the receiver drops the partial data.
			if(!firstFragmentPending) {
				PacketFragment fragment = new PacketFragment(	
					currentPacket.getCode(), 
					PacketFragment.FLAG_LAST | PacketFragment.FLAG_ERROR,
					currentId,
					0,
					null,
					0);
				reset();
				return fragment;
			}
			
			if(currentPacket.isResponsePacket()) {
				PacketFragment fragment = new PacketFragment(	
					currentPacket.getCode(), 
					currentPacket.getPacketFlags() | PacketFragment.FLAG_ERROR | PacketFragment.FLAG_FIRST |  PacketFragment.FLAG_LAST,
					currentId,
					currentPacket.getRequestId(),
					null,
					0);
				reset();
				return fragment;
			}

			reset();	
			return null;
		}
	}
	
	/**
	 * Close errors are ignored; the payload is released either way.
	 */
	private void reset() {
		currentPacket = null;
		if(currentPayload != null) {
			try {
				currentPayload.close();
			}
			catch(IOException f) {
			}
			currentPayload = null;
		}
		lookahead = -1;
		firstFragmentPending = false;
		currentId = -1;
	}
	
	private void startPayload() throws IOException {
		currentPayload = currentPacket.getPayload();
		// Reading the first byte here means an empty or failing payload is detected before any
		// fragment is built.
		lookahead = currentPayload.read();
		firstFragmentPending = true;
		currentId = currentPacket.getId();		
	}

	/**
	 * Checks whether the queue is currently empty.
	 * @return	true if the queue is empty
	 */
	public boolean isEmpty() {
		// A packet still being split counts as not empty.
		return queue.size() == 0 && currentPacket == null;
	}
	
}
