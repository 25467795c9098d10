package com.elvirix.obfuscated;

import de.zaldevex.telco.voip.protocol.PTTConfigure;
import de.zaldevex.telco.voip.protocol.PTTNetSocket;
import de.zaldevex.telco.voip.protocol.PTTPacket;
import de.zaldevex.telco.voip.protocol.PTTProtocol;
import de.zaldevex.telco.voip.protocol.PTTResponseCallback;
import de.zaldevex.telco.voip.protocol.packets.PTTConfigureParameter;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveRequest;
import de.zaldevex.telco.voip.protocol.packets.PTTKeepAliveResponse;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * One socket per connection. A single write thread drains three priority queues, while readPacket
 * runs on the caller's thread.
 */
public abstract class PacketConnection {
	public static final boolean DEBUG_RMI = false;
	public static final boolean DEBUG_MESSAGE_NOTIFICATION = false;
	public static final boolean DEBUG_VOICE = false;
	public static final boolean DEBUG_MAPPING = false;

	public static final String PREFIX_SEND = "SEND ";
	public static final String PREFIX_READ = "READ ";
	
	static final Log	log = LogFactory.getLog(PacketConnection.class);
	
	protected PTTNetSocket socket = null;
	protected InputStream in = null;
	protected OutputStream out = null;
	private Thread writeThread = null;
	private int requestIdCounter = 0;
	private boolean closed = false;
	
	/**
	 * Urgent is served before normal before low, one fragment at a time, so short packets can slip
	 * between the fragments of long ones.
	 */
	private PacketFragmenter urgentQueue = new ConnectionFragmenter();
	private PacketFragmenter normalQueue = new ConnectionFragmenter();
	private PacketFragmenter lowQueue = new ConnectionFragmenter();
	/**
	 * queueLock guards the fragmenters and wakes the writer; writeLock keeps the bytes of two
	 * fragments from mixing on out.
	 */
	private Object queueLock = new Object();
	private Object writeLock = new Object();
	
	/**
	 * Packets being reassembled, keyed by fragment id.
	 */
	private TransactionTable channelTable = new MemoryTransactionTable();

	/**
	 * Callbacks keyed by request id; each is removed on response, failure or close so it runs
	 * once.
	 */
	private Hashtable pendingCallbacks = new Hashtable();
	
	
	class ConnectionFragmenter extends PacketFragmenter {
		private ConnectionFragmenter() {
		}
		
		@Override
		public int nextId() {
			// Fragment ids and request ids share one counter.
			return PacketConnection.this.nextRequestId();
		}
	}
	
	/**
	 * Constructs the connection.
	 * 
	 * @param socket		the underlying socket
	 * @throws IOException  I/O Error occured 
	 */
	public PacketConnection(PTTNetSocket socket)  throws IOException{
		this.socket = socket;
		in = socket.getInputStream();
		out = socket.getOutputStream();
		
		// The writer starts with the connection; sendPacket refuses once it has died.
		writeThread = new WriteThread(this, "writeThread " + getRemoteAddress());
		writeThread.start();
	}

	/**
	 * Assigns a sequential request ID. The ID uses only 14 bits. 
	 * @return the next request ID 
	 */
	synchronized int nextRequestId() {
		requestIdCounter++;
		// Wraps within 14 bits: 16383 + 1 becomes 0.
		requestIdCounter &= 0x00003fff;

		return requestIdCounter;
	}

	/**
	 * Starts TLS (SSL) on the underlying socket. If flag is false, a
	 * configure parameter packet is written first.
	 * @param flag	passed on to the socket
	 * @throws IOException	if an I/O error occurs
	 */	
	public void startTls(boolean flag) throws IOException {
		if(!flag) {
			PTTConfigureParameter parameter = new PTTConfigureParameter(PTTConfigure.START_TLS, null);

			byte[] payloadBytes = parameter.getPayloadBytes();
			// Flags 12 are FIRST|LAST, a single complete fragment. It is written directly,
			// bypassing the queues, so it goes out before startTls.
			PacketFragment fragment = new PacketFragment(parameter.getCode(), 12, 0, 0, payloadBytes,payloadBytes.length);

			writeFragment(fragment);
		}
		
		socket.startTls(flag);
		in = socket.getInputStream();
		out = socket.getOutputStream();
		
	}
	
	/**	
	 * Logs a packet.	
	 * @param prefix	the packet prefix
	 * @param packet	the packet
	 */
	private void logPacket(String prefix, PTTPacket packet) {
		if(log.isDebugEnabled()) {
			
			// These codes are left out of the debug log.
			switch( packet.getCode() ) {
			case PTTProtocol.PTT_VOICEDATA:
			case PTTProtocol.PTT_RMI_REQUEST:
			case PTTProtocol.PTT_RMI_RESULT:
			case PTTProtocol.PTT_MAP_REQUEST:
			case PTTProtocol.PTT_MAP_RESPONSE:
			case PTTProtocol.PTT_MESSAGE_NOTIFICATION:
				break;
			default:
				logPacketLine(prefix, packet);
				break;
			}
			
		}
	}

	private void logPacketLine(String prefix, PTTPacket packet) {
		StringBuffer buffer = new StringBuffer()
		.append(prefix)
		.append(getRemoteAddress())
		.append(" ")
		.append(packet);
		
		log.debug(buffer.toString());
	}
	
	

	public void sendPacket(PTTPacket packet) throws IOException {
		if(closed)
			throw new IOException("Socket is closed");
		
		if(!writeThread.isAlive())
			throw new IOException("Write thread is closed");
		queuePacket(packet);
	}

	public void sendPacketAndWait(PTTPacket packet, boolean checkReadThread) throws IOException {
		throw new RuntimeException("Not yet implemented");
	}

	
	private void queuePacket( PTTPacket packet) {
		synchronized(queueLock) {
			// Priority 0 is urgent, 2 is low, and any other value is normal.
			switch( packet.getPriority() ) {
				case 0: 
					urgentQueue.enqueue(packet);
					break;
				case 2:
					lowQueue.enqueue(packet);
					break;
				default:
					normalQueue.enqueue(packet);
					break;
			}
			queueLock.notify();			
		}
		
		// Logged when queued, not when actually written.
		logPacket("SEND ", packet);
		onPacketQueued(packet);
	}

	protected abstract void onPacketQueued(PTTPacket packet);


	public void sendRequest(PTTPacket packet, PTTResponseCallback callback) {
		if(packet == null) throw new IllegalArgumentException("sendRequest(null)");
		
		if(closed) {
			callback.onRequestFailed(packet.getId(), 1, "socket closed");
		}
		
		// The id is set and the callback registered before queueing, so an early response finds
		// it.
		packet.setId(nextRequestId());
		
		synchronized(pendingCallbacks) {
			pendingCallbacks.put(new Integer(packet.getId()), callback);
		}
		queuePacket(packet);
	}
	
	public PTTPacket sendRequest(PTTPacket packet) throws IOException, InterruptedException {

		 // Holder for the outcome: null until a PTTPacket or an IOException arrives.
		 final Object[] responseObject = new Object[1];
		 responseObject[0] = null;

		 sendRequest(packet, new PTTResponseCallback() {
			public void onResponseReceived(PTTPacket response) {
				synchronized(responseObject) {
					responseObject[0] = response;
					responseObject.notifyAll();
				}
			}
		
			public void onRequestFailed(int requestId, int reason, String reasonstring ) {
				synchronized(responseObject) {
					// Reasons used in this class: 1 closed, 2 corrupt or unknown code, 3
					// reassembly write failed. Reason 4 from close falls to the default.
					switch(reason) {					
						case 1:
							responseObject[0] = new IOException(reasonstring);
							break;
						case 3:
							responseObject[0] = new IOException("Request aborted");
							break;
						case 2:
							responseObject[0] = new IOException("Corrupt packet");
							break;
						default:
							responseObject[0] = new IOException("Unknown Error");
					}
						
					responseObject.notifyAll();
				}	
			}			
		});

		synchronized(responseObject) {
			// The loop guards against spurious wakeups.
			while(responseObject[0] == null) {
				responseObject.wait();
			}
		}

		if(responseObject[0] instanceof PTTPacket) {
			return (PTTPacket)responseObject[0];	
		}
	
		throw (IOException)responseObject[0];
	}

	private void writeFragment(PacketFragment fragment) throws IOException {
		synchronized(writeLock) {
			fragment.writeFragment(out);
		}
		
		// Called outside writeLock so the hook cannot hold up other writers.
		onFragmentSent(fragment);
	}

	/**
	 * Loops the write thread.
	 */
	final void writeLoop()  {
		while(true) {
			PacketFragment fragment = null;
			
			// Queues are re-checked for every fragment, so urgent work takes over between
			// fragments.
			synchronized(queueLock) {
				fragment = urgentQueue.nextFragment();
				if(fragment == null) fragment = normalQueue.nextFragment();
				if(fragment == null) fragment = lowQueue.nextFragment();

				if(fragment == null) {
					try {
						// An interrupt from close ends the thread here.
						queueLock.wait();
					}
					catch(InterruptedException e) {
						log.debug("Write thread exits");
						return;
					}
				}
			}
			
			if(fragment == null) continue;
			try {
				
				writeFragment(fragment);

			} catch(IOException e) {
				// After close, socket errors are expected and are not logged; the thread ends
				// either way.
				if(!closed) {
					log.error("Write thread", e);
				}
				return;
			}
		}
	}
	

	/**
	 * Reads the next packet from the input stream of the connection.
	 * Keepalive requests are answered directly. If the packet is a 
	 * response, the callback of the pending request (if present) 
	 * will be called. 
	 * @return	the packet object
	 * @throws IOException	if the stream is not complete
	 * @throws PacketException	on packet specific errors
	 */
	public PTTPacket readPacket() throws PacketException, IOException {
		// loop for the next packet
		while(true) {
			PTTPacket packet = readNextPacket();
			onPacketRead(packet);

			// Keepalive requests are answered here and never returned to the caller.
			if(packet.getCode() == PTTProtocol.PTT_KEEPALIVE_REQUEST) {
				PTTKeepAliveRequest request = (PTTKeepAliveRequest)packet;
				sendPacket(new PTTKeepAliveResponse(request.echoData));
				continue;
			}

			// The callback is removed before it runs; the response is still returned.
			if(packet.isResponsePacket()) {
				PTTResponseCallback callback = null;

				synchronized(pendingCallbacks) {
					callback = (PTTResponseCallback) pendingCallbacks.remove(new Integer(packet.getRequestId()));
				}

				if(callback != null)
					callback.onResponseReceived(packet);
			}

			return packet;
		}
	}


	/**
	 * Reads the next complete packet without executing any callbacks.
	 * 
	 * @return		the new packet
	 * @throws IOException	if an I/O error occurs or the connection is closed
	 * @throws PacketException	on packet specific errors
	 */
	private PTTPacket readNextPacket() throws PacketException, IOException {
		while(true) {
			if(closed)
				throw new IOException("logged out");

			PTTPacket packet = null;	

			PacketFragment fragment = PacketFragment.readFragment(in);

			onFragmentRead(fragment);
	
			// A single-fragment packet bypasses the transaction table.
			if(fragment.isComplete()) {
				packet = PTTPacket.newPacket(fragment.getCode());
					
				if(packet == null) {
					log.warn("Unknown packet code " + fragment.getCode());
					if(fragment.hasFlag(PacketFragment.FLAG_REQUESTID)) {
						// Fails the waiting request so its sender is not left blocked.
						onRequestFailed(fragment.getRequestId(), 2, null);
					}
					continue;	// keep reading
				}

				packet.init(fragment.getFlags(), fragment.getId(), fragment.getRequestId());

				packet.setPayload(new ByteArrayPayload(fragment.getData()));	

				logPacket("READ ", packet);
				return packet;
			}
			
			Transaction transaction = null;

			// FIRST opens a transaction under the fragment id; continuations with an unknown id
			// get null and are dropped.
			if(fragment.isFirst()) {
				transaction = channelTable.create(fragment.getId());

				transaction.init(fragment.getCode(), fragment.getFlags(), fragment.getRequestId());
			}
			else {
				transaction = channelTable.get(fragment.getId());	
			}	

			if(transaction != null) {
				try {
					transaction.writeData(fragment.getData());
				}
				catch(IOException e) {
					if(transaction.hasFlag(PacketFragment.FLAG_REQUESTID)) {
						onRequestFailed(transaction.getRequestId(), 3, e.getMessage());
					}
					transaction.detach();
					transaction = null;
				}
			}

			if(transaction == null) continue;

			// An error fragment abandons the partial packet.
			if(fragment.hasFlag(PacketFragment.FLAG_ERROR)) {
				if(transaction.hasFlag(PacketFragment.FLAG_REQUESTID)) {
					onRequestFailed(transaction.getRequestId(), 2, null);
				}
				transaction.detach();
			}
			else if(fragment.isLast()) {
				packet = PTTPacket.newPacket(transaction.getCode());

				if(packet == null) {
					log.warn("Unknown packet code " + transaction.getCode());
					if(transaction.hasFlag(PacketFragment.FLAG_REQUESTID)) {
						onRequestFailed(transaction.getRequestId(), 2, null);
					}
					transaction.detach();
					continue; // keep reading
				}

				packet.init(transaction.getFlags(), transaction.getId(), transaction.getRequestId());
					
				SegmentedInputStream sis = transaction.buildResult();
				packet.setPayload(sis);
				sis.close();
				transaction.detach();

				logPacket("READ ", packet);
				return packet;
			}
		}
	}

	protected abstract void onPacketRead(PTTPacket packet);

	protected abstract void onFragmentRead(PacketFragment fragment);

	protected abstract void onFragmentSent(PacketFragment fragment);

	/**
	 * Removing before calling ensures each callback fires at most once.
	 */
	private void onRequestFailed(int requestId, int reason, String message) {
		PTTResponseCallback callback = null;

		synchronized(pendingCallbacks) {
			callback = (PTTResponseCallback) pendingCallbacks.remove(new Integer(requestId));
		}

		if(callback != null)
			callback.onRequestFailed(requestId, reason, message);
	}
	
	/**
	 * Closes the connection and fails all pending requests.
	 */
	public void close() {
		log.debug("PTTSocket.close() " + getRemoteAddress());
		
		// Set first so sendPacket refuses new work and write errors stay unlogged.
		closed = true;
		// Waits at most 300 ms, six 50 ms steps, for the queues to drain while the writer lives.
		for(int time = 0; time < 300; time+=50) {
			if(!writeThread.isAlive()) break;
			if(urgentQueue.isEmpty() && normalQueue.isEmpty() && lowQueue.isEmpty()) break;
			try {
				Thread.sleep(50);
			}
			catch(InterruptedException e) {
				break;
			}
		}
		try {
			writeThread.interrupt();
		}
		catch(Exception e) {
		}

		try {
			socket.close();
		}
		catch(Exception e) {
			log.debug("PTTSocket.close()", e);
		}
		
		// Callbacks are copied under the lock and called outside it, so a callback can touch
		// pendingCallbacks without deadlock. All fail with reason 4.
		Hashtable pendingCallbacks2 = new Hashtable();
		synchronized(pendingCallbacks) {
			for(Enumeration en = pendingCallbacks.keys(); en.hasMoreElements();) {
				Integer i = (Integer)en.nextElement();
				pendingCallbacks2.put(i, pendingCallbacks.get(i));
			}
			pendingCallbacks.clear();
		}

		for(Enumeration en = pendingCallbacks2.keys(); en.hasMoreElements();) {
			Integer i = (Integer)en.nextElement();
			((PTTResponseCallback)pendingCallbacks2.get(i)).onRequestFailed(i.intValue(), 4, null);
		}

		pendingCallbacks2.clear();
		
		synchronized(this) {
			notifyAll();
		}
		channelTable.close();
	}
	

	public String getRemoteAddress() {
		// String concatenation turns a null address into "null".
		return "" + socket.getRemoteSocketAddress();
	}	
}
