/*
 * Opens a TCP connection to the configured server address and port, retrying until it succeeds or
 * is cancelled, then hands the socket to ConnectionService.
 */
package dranodor.taxiwifi.network;

import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.preferences.XConfiguration;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class XReconnectThread extends Thread {
	private final String TAG = "RECONNECT_THREAD";
	
	private final int RECONNECT_INTERVAL = 5000; //5 SECONDS
	private final int SOCKET_TIMEOUT = 30000; //30 SECONDS
	
	private boolean alive = false;
	private boolean cancel = false;
	private int delay;
	
	private Socket mmSocket;

	public XReconnectThread(final int delay) {
		this.delay = delay;
	}

	public void run() {
		setName("RECONNECT THREAD");
		alive = true;
		
		while(alive) {
			try {				
				// The delay is waited before every attempt, not only the first. With a delay of
				// 5000, a failed attempt is followed by 5000 ms in the catch plus 5000 ms here
				// before the next try.
				if(delay != 0) {
					try {
						sleep(delay);						
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}					
				}
				Log.w(TAG, "RECONNECTING...");				
				mmSocket = new Socket();
				// The connect timeout is RECONNECT_INTERVAL, so one attempt waits at most 5000 ms
				// for the server.
				mmSocket.connect(new InetSocketAddress(XConfiguration.IP, XConfiguration.port), RECONNECT_INTERVAL);
				alive = false;			
				
			} catch (Exception e) {			
				Log.e(TAG, "RECONNECT FAILED", e);

				try {
					if(mmSocket != null) mmSocket.close();
				} catch (IOException e1) {					
					Log.e(TAG, "SOCKET CLOSING FAILED");
				}					
				
				mmSocket = null;
				
				try {
					sleep(RECONNECT_INTERVAL);
				} catch (InterruptedException e1) {
					e1.printStackTrace();
				}				
			}			
		}
		
		// Clears the service's reference under the same lock that the service's synchronized
		// methods hold.
		synchronized (ConnectionService.getInstance()) {
			ConnectionService.reconnectThread = null;
		}
		
		// Hand the connected socket over to the service
		if(!cancel) {
			ConnectionService.connectionEstablished(mmSocket);					
		} else {
			// Cancelled while connecting: the socket goes nowhere, so it is closed.
			cancel();
		}
	}

	/**
	 * Closing the socket makes a connect in progress fail, and with alive cleared the loop then
	 * ends.
	 */
	public void cancel() {
		Log.w(TAG, "ReconnectThread - cancel()");
		
		cancel = true;	
		alive = false;
		if(mmSocket != null) {
			try {
				mmSocket.close();
			} catch (IOException e) {
			Log.e(TAG, "close() of connect socket failed", e);
			}
		}
	}
}
