package com.elvirix.awesome.android.gui.bluetooth;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothServerSocket;
import android.bluetooth.BluetoothSocket;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.elvirix.awesome.R;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.util.UUID;

/**
 * Serial (SPP) link to a Bluetooth PTT button. It listens for the device to connect, or connects
 * to it, and reports to the handler it was given (PTTService's Bluetooth handler):
 * <ul>
 * <li>what 1, a state change: arg1 0 none, 1 listening, 2 connecting, 3 connected;</li>
 * <li>what 2, one line the device sent, without its line end: obj the bytes, arg1 their count
 * ("+PTT=P" while the button is pressed);</li>
 * <li>what 3, the connected device's name in the data under "device_name";</li>
 * <li>what 4, a message to show in the data under "toast".</li>
 * </ul>
 */
public class PTTBluetoothService {

	public static final int STATE_NONE = 0;
	public static final int STATE_LISTEN = 1;
	public static final int STATE_CONNECTING = 2;
	public static final int STATE_CONNECTED = 3;

	public static final int MESSAGE_STATE_CHANGE = 1;
	public static final int MESSAGE_READ = 2;
	public static final int MESSAGE_DEVICE_NAME = 3;
	public static final int MESSAGE_TOAST = 4;

	private static final String TAG = PTTBluetoothService.class.getName();
	private static final String SERVICE_NAME = "PTT";
	/** Serial Port Profile */
	private static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private final BluetoothAdapter adapter;
	private final Context context;
	private final Handler handler;
	private int state = STATE_NONE;
	private BluetoothDevice currentDevice;
	private AcceptThread acceptThread;
	private ConnectThread connectThread;
	private ConnectedThread connectedThread;

	public PTTBluetoothService(Context context, Handler handler) {
		this.context = context;
		this.handler = handler;
		adapter = BluetoothAdapter.getDefaultAdapter();
	}

	/**
	 * Drops any link and waits for the device to connect.
	 */
	public synchronized void start() {
		cancelConnect();
		cancelConnected();
		if (acceptThread == null) {
			acceptThread = new AcceptThread();
			acceptThread.start();
		}
		setState(STATE_LISTEN);
	}

	/**
	 * Drops any link and stops listening.
	 */
	public synchronized void stop() {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		setState(STATE_NONE);
	}

	/**
	 * The device to connect to again when the link to it is lost.
	 */
	public synchronized void setCurrentDevice(BluetoothDevice device) {
		currentDevice = device;
	}

	/**
	 * Drops any link and connects to device.
	 */
	public synchronized void connect(BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		connectThread = new ConnectThread(device);
		connectThread.start();
		setState(STATE_CONNECTING);
	}

	private synchronized void connected(BluetoothSocket socket, BluetoothDevice device) {
		cancelConnect();
		cancelConnected();
		cancelAccept();
		connectedThread = new ConnectedThread(socket);
		connectedThread.start();

		Message msg = handler.obtainMessage(MESSAGE_DEVICE_NAME);
		Bundle data = new Bundle();
		data.putString("device_name", device.getName());
		msg.setData(data);
		handler.sendMessage(msg);
		setState(STATE_CONNECTED);
	}

	private synchronized void connectionFailed() {
		connectThread = null;
		toast(R.string.bluetooth_msg_unable_to_connect);
		start();
	}

	/**
	 * Tries the current device once more, else waits for the device to connect.
	 */
	private synchronized void connectionLost() {
		connectedThread = null;
		toast(R.string.bluetooth_connection_lost);
		if (currentDevice != null) {
			connect(currentDevice);
		} else {
			start();
		}
	}

	private void setState(int newState) {
		state = newState;
		handler.obtainMessage(MESSAGE_STATE_CHANGE, newState, -1).sendToTarget();
	}

	private void toast(int resId) {
		Message msg = handler.obtainMessage(MESSAGE_TOAST);
		Bundle data = new Bundle();
		data.putString("toast", context.getString(resId));
		msg.setData(data);
		handler.sendMessage(msg);
	}

	private void cancelAccept() {
		if (acceptThread != null) {
			acceptThread.cancel();
			acceptThread = null;
		}
	}

	private void cancelConnect() {
		if (connectThread != null) {
			connectThread.cancel();
			connectThread = null;
		}
	}

	private void cancelConnected() {
		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}
	}

	private static void close(Closeable closeable) {
		if (closeable != null) {
			try {
				closeable.close();
			} catch (IOException e) {
				Log.e(TAG, "close failed", e);
			}
		}
	}

	/**
	 * Accepts the device's connections until cancelled; the first one while not connected becomes
	 * the link.
	 */
	private class AcceptThread extends Thread {

		private final BluetoothServerSocket serverSocket;
		private volatile boolean cancelled = false;

		AcceptThread() {
			BluetoothServerSocket listening = null;
			try {
				listening = adapter.listenUsingRfcommWithServiceRecord(SERVICE_NAME, SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "listen failed", e);
			}
			serverSocket = listening;
		}

		@Override
		public void run() {
			while (serverSocket != null && !cancelled) {
				BluetoothSocket socket;
				try {
					socket = serverSocket.accept();
				} catch (IOException e) {
					break;
				}
				synchronized (PTTBluetoothService.this) {
					if (state == STATE_CONNECTED || cancelled) {
						close(socket);
					} else {
						connected(socket, socket.getRemoteDevice());
					}
				}
			}
		}

		void cancel() {
			cancelled = true;
			close(serverSocket);
		}
	}

	/**
	 * Opens the link to one device.
	 */
	private class ConnectThread extends Thread {

		private final BluetoothDevice device;
		private final BluetoothSocket socket;
		private volatile boolean cancelled = false;

		ConnectThread(BluetoothDevice device) {
			this.device = device;
			BluetoothSocket created = null;
			try {
				created = device.createRfcommSocketToServiceRecord(SPP_UUID);
			} catch (IOException e) {
				Log.e(TAG, "socket not created", e);
			}
			socket = created;
		}

		@Override
		public void run() {
			// a running discovery slows the connect down
			adapter.cancelDiscovery();
			try {
				if (socket == null) {
					throw new IOException("no socket");
				}
				socket.connect();
			} catch (IOException e) {
				close(socket);
				if (!cancelled) {
					connectionFailed();
				}
				return;
			}
			synchronized (PTTBluetoothService.this) {
				if (cancelled) {
					close(socket);
					return;
				}
				connectThread = null;
				connected(socket, device);
			}
		}

		void cancel() {
			cancelled = true;
			close(socket);
		}
	}

	/**
	 * Reads the link and hands each line (ended by CR or LF) to the handler.
	 */
	private class ConnectedThread extends Thread {

		private final BluetoothSocket socket;
		private volatile boolean cancelled = false;

		ConnectedThread(BluetoothSocket socket) {
			this.socket = socket;
		}

		@Override
		public void run() {
			byte[] buffer = new byte[256];
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			try {
				InputStream in = socket.getInputStream();
				while (true) {
					int read = in.read(buffer);
					if (read < 0) {
						throw new IOException("link closed");
					}
					for (int i = 0; i < read; i++) {
						if (buffer[i] == '\r' || buffer[i] == '\n') {
							if (line.size() > 0) {
								byte[] bytes = line.toByteArray();
								handler.obtainMessage(MESSAGE_READ, bytes.length, -1, bytes).sendToTarget();
								line.reset();
							}
						} else {
							line.write(buffer[i]);
						}
					}
				}
			} catch (IOException e) {
				close(socket);
				if (!cancelled) {
					connectionLost();
				}
			}
		}

		void cancel() {
			cancelled = true;
			close(socket);
		}
	}
}
