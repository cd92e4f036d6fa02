/*
 * Owns the single TCP link to the server and reports its state and incoming commands to whichever
 * Handler is registered. onCreate starts an XReconnectThread. When that thread connects,
 * connectionEstablished swaps in an XConnectedThread, which reads frames and passes each body back
 * through parseReceivedData. A lost connection resets the session id and reconnects after 5000 ms
 * unless disconnectFromServer has set the shutdown flag. State, both worker threads and the
 * handler are static, so every caller sees one connection.
 */
package dranodor.taxiwifi.network;

import android.app.Service;
import android.content.Intent;
import android.os.Handler;
import android.os.IBinder;

import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.preferences.XConfiguration;

import java.net.Socket;

public class ConnectionService extends Service {
	private static final String TAG = "CONNECTION_SERVICE";

	private static ConnectionService thisPointer = null;

	/**
	 * Returns the instance recorded by onCreate; if called before the service is created, it
	 * builds a plain object instead.
	 */
	public static ConnectionService getInstance() {
		if (thisPointer == null)
			thisPointer = new ConnectionService();

		return thisPointer;
	}

	/**
	 * Messages are posted only while a handler is set; with none, state changes and received
	 * commands are dropped.
	 */
	private static Handler serviceHandler = null;

	public static void setHandler(final Handler handler) {
		serviceHandler = handler;
	}

	public static void removeHandler() {
		serviceHandler = null;
	}

	public static final int MSG_NOTIFICATION = 1;
	public static final int MSG_DATA_RECEIVED = 2;
	public static final int MSG_DATA_SENT = 3;
	public static final int MSG_STATE_CHANGE = 5;

	// Constants that indicate the current connection state
	public static final int STATE_ERROR = -1;
	public static final int STATE_NONE = 0; // we're doing nothing
	public static final int STATE_LISTEN = 1; // now listening for incoming
												// connections
	public static final int STATE_CONNECTING = 2; // now initiating an outgoing
													// connection
	public static final int STATE_CONNECTED = 3; // now connected to a remote
													// device
	private static int state;

	public static XConnectedThread connectedThread;
	public static XReconnectThread reconnectThread;

	/**
	 * disconnectFromServer sets it and onCreate clears it; connectionLost reconnects only while it
	 * is false.
	 */
	private static boolean SHUTDOWN = false;

	@Override
	public void onCreate() {
		Log.i(TAG, "Creating Connection Service");
		super.onCreate();
		thisPointer = this;

		SHUTDOWN = false;

		setState(STATE_NONE, "");
		connectToServer();
	}

	@Override
	public void onDestroy() {
		Log.i(TAG, "Destroying Connection Service");
		disconnectFromServer();
		super.onDestroy();
	}

	private void connectToServer() {
		if ("".equals(XConfiguration.IP)) {
			Log.e(TAG, "No IP address defined!");
			setState(STATE_ERROR, "No IP address specified!");
		} else {
			reconnect(0);
		}
	}

	public static void disconnectFromServer() {
		Log.d(TAG, "Disconnecting from server...");
		SHUTDOWN = true;
		getInstance().stop();
	}

	public static void connectionEstablished(final Socket socket) {
		Log.i(TAG, "Connection established!");
		getInstance().connected(socket);
	}

	private static synchronized void setState(final int aState,
			final String errMsg) {
		Log.d(TAG, "ConnectionService:setState " + aState);

		Log.d(TAG, "setState() " + state + " -> " + aState);
		state = aState;

		if (serviceHandler != null) {
			// arg1 carries the new state and obj carries the error text, which is empty except in
			// the missing-address case.
			serviceHandler.obtainMessage(MSG_STATE_CHANGE, state, -1, errMsg)
					.sendToTarget();
		}
	}

	public synchronized int getState() {
		return state;
	}

	/**
	 * Existing threads are cancelled first, so the service tracks at most one connect attempt or
	 * reader at a time. The delay is waited inside the new thread, not here.
	 */
	private synchronized void reconnect(int delay) {
		Log.i(TAG, "RECONNECT");

		if (reconnectThread != null) {
			reconnectThread.cancel();
			reconnectThread = null;
		}

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		reconnectThread = new XReconnectThread(delay);
		reconnectThread.setName("RECONNECTING THREAD");
		setState(STATE_CONNECTING, "");
		reconnectThread.start();
	}

	private synchronized void connected(final Socket socket) {
		Log.i(TAG, "CONNECTED");

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread = null;
		}

		if (reconnectThread != null) {
			reconnectThread.cancel();
			reconnectThread = null;
		}

		connectedThread = new XConnectedThread(socket);
		connectedThread.setName("CONNECTED THREAD");
		connectedThread.start();

		setState(STATE_CONNECTED, "");
	}

	public static void sendCmd(final String cmd) {
		getInstance().write(cmd.getBytes());
	}

	public static void sendCmd(final byte[] cmd) {
		getInstance().write(cmd);
	}

	/**
	 * Bytes are dropped without notice unless the state is STATE_CONNECTED. The thread reference
	 * is copied under the lock and written outside it, so a slow socket write does not hold the
	 * service lock.
	 */
	private void write(final byte[] out) {
		Log.d(TAG, "ConnectionService:write() " + out.toString());	
		XConnectedThread thread;
		synchronized (this) {
			if (state != STATE_CONNECTED)
				return;
			thread = connectedThread;
		}
		thread.write(out);
	}

	public static void connectionLost() {
		Log.w(TAG, "SHIT!!! Connection lost!!!");

		setState(STATE_NONE, "");
		// Incoming frames are checked against this id, so after a loss only frames carrying 0 are
		// accepted while it keeps this value.
		XConfiguration.sessId = 0x00;

		if (serviceHandler != null) {
			serviceHandler.obtainMessage(MSG_NOTIFICATION,
					"Device connection was lost").sendToTarget();
		}

		if (SHUTDOWN != true) {
			Log.w(TAG, "SHUTDOWN != true, reconnect");
			getInstance().reconnect(5000);
		}
	}

	public synchronized void stop() {
		Log.d(TAG, "ConnectionService:stop()");

		if (connectedThread != null) {
			connectedThread.cancel();
			connectedThread.interrupt();
			connectedThread = null;
		}

		if (reconnectThread != null) {
			reconnectThread.cancel();
			reconnectThread = null;
		}
		setState(STATE_NONE, "");
	}

	@Override
	public IBinder onBind(Intent arg0) {
		return null;
	}

	public static void parseReceivedData(final byte[] data) {
		String cmd = CommandHandler.parseData(data);

		// An empty string from CommandHandler.parseData means nothing is forwarded.
		if (!cmd.equals("") && (serviceHandler != null)) {
			serviceHandler.obtainMessage(MSG_DATA_RECEIVED, cmd).sendToTarget();
		}
	}
}
