// Stand-in for the SMS network: the "sms" protocol as MicroEmulator's Connector looks it up. The SMS waiting on
// "sms://:<port>" are the files of <dir>/<port>/, oldest name first, where <dir> is the system property sms.dir
// (default "sms"): a name ending in ".bin" is a BinaryMessage of its bytes, any other a TextMessage of its UTF-8
// text. send() appends the line "<address> <text>" to <dir>/sent.txt.
package org.microemu.cldc.sms;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.wireless.messaging.BinaryMessage;
import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

import org.microemu.microedition.io.ConnectionImplementation;

public class Connection implements ConnectionImplementation, MessageConnection {

	private File folder;

	private volatile MessageListener listener;

	private volatile boolean closed;

	static File dir() {
		return new File(System.getProperty("sms.dir", "sms"));
	}

	static File folder(String url) {
		return new File(dir(), url.substring(url.lastIndexOf(':') + 1));
	}

	static String[] waiting(File folder) {
		String[] names = folder.list();
		if (names == null)
			return new String[0];
		Arrays.sort(names);
		return names;
	}

	public javax.microedition.io.Connection openConnection(String name, int mode, boolean timeouts) throws IOException {
		folder = folder(name);
		folder.mkdirs();
		return this;
	}

	public Message newMessage(String type) {
		if (!"text".equals(type))
			throw new IllegalArgumentException(type);
		return new Text(null);
	}

	public void send(Message msg) throws IOException {
		OutputStream out = new FileOutputStream(new File(dir(), "sent.txt"), true);
		try {
			out.write((msg.getAddress() + " " + ((TextMessage) msg).getPayloadText() + "\n").getBytes("UTF-8"));
		} finally {
			out.close();
		}
	}

	public synchronized Message receive() throws IOException {
		while (!closed) {
			String[] names = waiting(folder);
			if (names.length > 0) {
				File file = new File(folder, names[0]);
				byte[] data = Files.readAllBytes(file.toPath());
				file.delete();
				return names[0].endsWith(".bin") ? (Message) new Binary(data) : new Text(new String(data, "UTF-8"));
			}
			try {
				wait(100);
			} catch (InterruptedException e) {
				break;
			}
		}
		throw new InterruptedIOException("connection closed");
	}

	/** Watches the folder and calls the listener once for each SMS that waits or arrives, until replaced. */
	public void setMessageListener(final MessageListener l) throws IOException {
		listener = l;
		if (l == null)
			return;
		new Thread() {
			public void run() {
				Set notified = new HashSet();
				while (listener == l && !closed) {
					String[] names = waiting(folder);
					notified.retainAll(Arrays.asList(names));
					for (int i = 0; i < names.length; i++)
						if (notified.add(names[i]))
							l.notifyIncomingMessage(Connection.this);
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) {
						return;
					}
				}
			}
		}.start();
	}

	public void close() {
		closed = true;
		listener = null;
	}

	static class Sms implements Message {

		private String address;

		public String getAddress() {
			return address;
		}

		public void setAddress(String address) {
			this.address = address;
		}
	}

	static class Text extends Sms implements TextMessage {

		private String text;

		Text(String text) {
			this.text = text;
		}

		public String getPayloadText() {
			return text;
		}

		public void setPayloadText(String text) {
			this.text = text;
		}
	}

	static class Binary extends Sms implements BinaryMessage {

		private final byte[] data;

		Binary(byte[] data) {
			this.data = data;
		}

		public byte[] getPayloadData() {
			return data;
		}
	}
}
