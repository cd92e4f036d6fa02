/*
 * Builds the byte frame for an outgoing text command: a ten-byte header followed by the message
 * bytes. makeSndCommand wraps the text in a TextExtension and hands it to a Header, which picks up
 * the current session id and serializes both into one array.
 */
package dranodor.taxiwifi.network;

import dranodor.taxiwifi.log.Log;
import dranodor.taxiwifi.preferences.XConfiguration;

public class Command {
	private static class Header {
		private TextExtension extension;

		/**
		 * Written low byte first, so every frame starts with 0xDD and then 0xFF.
		 */
		private final int header = 0xFFDD;
		private int length;
		private int sessId;

		private Header() {

		}

		public Header setExtension(TextExtension ext) {
			sessId = XConfiguration.sessId;
			extension = ext;
			return this;
		}

		private int getLength() {
			// The length counts the whole frame including the header, so a three-byte message
			// gives 13.
			length = extension.sizeOf() + 10;
			return length;
		}

		private byte[] getBytes() {
			// Length and session id take four bytes each, low byte first, at offsets 2 and 6. A
			// length of 13 is written as 13, 0, 0, 0.
			length = getLength();
			byte[] bytes = new byte[length];

			// set header
			bytes[0] = (byte) (header & 0xff);
			bytes[1] = (byte) ((header & 0xff00) >> 8);

			// set Length
			bytes[2] = (byte) (length & 0xff);
			bytes[3] = (byte) ((length & 0xff00) >> 8);
			bytes[4] = (byte) ((length & 0xff0000) >> 16);
			bytes[5] = (byte) ((length & 0xff000000) >> 24);

			// set Session ID
			bytes[6] = (byte) (sessId & 0xff);
			bytes[7] = (byte) ((sessId & 0xff00) >> 8);
			bytes[8] = (byte) ((sessId & 0xff0000) >> 16);
			bytes[9] = (byte) ((sessId & 0xff000000) >> 24);

			extension.getBytes(bytes, 10);

			return bytes;
		}
	}

	private static class TextExtension {
		private byte[] data;

		private TextExtension(String msg) {
			data = msg.getBytes();
		}

		private int sizeOf() {
			return data.length;
		}

		public int getBytes(byte[] dest, int startIndex) {
			System.arraycopy(data, 0, dest, startIndex, data.length);
			return (startIndex + data.length);
		}
	}

	public static byte[] makeSndCommand(String msg) {
		Header header = new Header();
		header.setExtension(new TextExtension(msg));

		Log.d("CMD", String.format("SND: L=%d, S=%d, l=%d, TEXT=%s",
				header.getLength(), header.sessId, header.extension.sizeOf(),
				new String(header.extension.data)));

		return header.getBytes();
	}
}
