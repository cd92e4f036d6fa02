/*
 * Reads framed messages from a connected socket on its own thread and writes outgoing bytes to the
 * same socket. A frame is a 2-byte header, a 4-byte total length, a 4-byte session id and a body
 * of length minus 10 bytes, the layout Command builds. Frames whose session id matches
 * XConfiguration.sessId go to ConnectionService.parseReceivedData. Any read failure ends the loop
 * and is reported through ConnectionService.connectionLost.
 */
package dranodor.taxiwifi.network;

import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.preferences.XConfiguration;
import dranodor.taxiwifi.utils.Utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class XConnectedThread extends Thread {
	private final String TAG = "CONNECTED_THREAD";

	private final Socket mmSocket;
	private final InputStream mmInStream;
	private final OutputStream mmOutStream;

	private boolean alive = false;

	public XConnectedThread(final Socket socket) {

		Log.d(TAG, "create ConnectedThread");
		mmSocket = socket;
		InputStream tmpIn = null;
		OutputStream tmpOut = null;

		// Get the socket input and output streams
		try {
			// If getting either stream fails, the error is only logged and that field stays null.
			tmpIn = socket.getInputStream();
			tmpOut = socket.getOutputStream();
		} catch (IOException e) {
			Log.e(TAG, "temp sockets not created", e);
		}

		mmInStream = tmpIn;
		mmOutStream = tmpOut;
	}

	public void run() {
		Log.i(TAG, "BEGIN mConnectedThread");
		setName("CONNECTED THREAD");

		alive = true;

		while (alive) {
			try {
				// read header
				byte[] header = new byte[Short.SIZE / 8];
				readFully(header);

				// read length
				byte[] lengthBytes = new byte[Integer.SIZE / 8];
				readFully(lengthBytes);

				int length = Utils.byteArrayToIntHack(lengthBytes);
				Log.d(TAG, "LENGTH = " + length);

				// read session ID
				byte[] id = new byte[Integer.SIZE / 8];
				readFully(id);

				int ssid = Utils.byteArrayToIntHack(id);
				Log.d(TAG, "SSID = " + ssid);

				// parse the command
				int commandLength = length
						- ((Short.SIZE / 8) + (Integer.SIZE / 8) + (Integer.SIZE / 8));

				if (commandLength < 0) {
					throw new IOException("Invalid command length: " + length);
				}

				byte[] data = new byte[commandLength];

				// must read until reach the full length
				readFully(data);

				// The body has already been read in full, so dropping a frame with another session
				// id leaves the stream at the start of the next frame.
				if (ssid != XConfiguration.sessId) {
					Log.e(TAG,
							"ERROR: Invalid session id received! Received: "
									+ ssid + "!= Actual: "
									+ XConfiguration.sessId);
					continue;
				}

				// notify service about incoming data
				ConnectionService.parseReceivedData(data);
			} catch (IOException e) {
				Log.e(TAG, "disconnected", e);
				ConnectionService.connectionLost();
				break;
			}
		}
	}

	/** Reads until the buffer is full; the end of the stream throws, as a lost connection. */
	private void readFully(final byte[] buffer) throws IOException {
		int received = 0;
		while (received < buffer.length) {
			int chunk = mmInStream.read(buffer, received, buffer.length - received);
			if (chunk == -1)
				throw new IOException("End of stream");
			received += chunk;
		}
	}

	/**
	 * Write to the connected OutStream.
	 * 
	 * @param buffer
	 *            The bytes to write
	 */
	public void write(final byte[] buffer) {
		Log.d(TAG, "ConnectionService: ConnectedThread - write()");
		try {			
			this.mmOutStream.write(buffer);
			
			// Log the sent message
			String msg = new String(buffer);
			Log.i("SCKT", "SND: "+msg);
			
		} catch (IOException e) {
			Log.e(TAG, "Exception during write", e);
			ConnectionService.connectionLost();
		}
	}

	/**
	 * Clearing alive ends the loop. Shutting down input makes a blocked read reach end of stream,
	 * so run also exits through connectionLost.
	 */
	public void cancel() {
		Log.d(TAG, "ConnectionService: ConnectedThread - cancel()");
		alive = false;

		try {
			mmSocket.shutdownInput();
			mmSocket.shutdownOutput();
		} catch (IOException e) {
			Log.e(TAG, "shutdown of connect socket failed", e);
		}
		try {
			mmSocket.close();
			interrupt();
		} catch (IOException e) {
			Log.e(TAG, "close() of connect socket failed", e);
		}
	}
}
