/*
 * Runs one DCC file exchange with an IRC peer on a background thread, in one of three modes fixed
 * by the constructor used: receive an offered file, send a file the user picks, or open the file
 * browser. The receive constructor shows a yes/no alert, and commandAction starts a thread only
 * when the OK command is chosen; run then switches on mode. Sending opens a listening socket,
 * announces its IP, port and size through jmIrc.SendIRC, waits for one connection and streams the
 * file in 512-byte chunks. Both transfer directions report through timed alerts, the log and
 * TransferStats.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.io.Connector;
import javax.microedition.io.ServerSocketConnection;
import javax.microedition.io.SocketConnection;
import javax.microedition.io.StreamConnection;
import javax.microedition.io.file.FileConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;

public final class FileTransfer implements Runnable, CommandListener {

	/**
	 * commandAction compares the command by identity, so only this instance starts a transfer
	 * thread.
	 */
	private Command okCommand = new Command("Да", Command.OK, 1);

	private Command cancelCommand = new Command("Нет", Command.CANCEL, 1);

	private String fileName;

	/**
	 * Peer IPv4 address packed as an unsigned 32-bit number, as carried in a DCC offer; run splits
	 * it into dotted form.
	 */
	private long address;

	private int fileSize;

	private String port;

	/**
	 * 0 = receive, 1 = send, 2 = browse; set once per constructor and read only by run.
	 */
	private int mode;

	private String recipient;

	private Display display;

	private Displayable previousScreen;

	public FileTransfer(Display disp, Displayable previous) {
		display = disp;
		previousScreen = previous;
		mode = 2;
	}

	public FileTransfer(String recipient, Display disp, Displayable previous) {
		this.recipient = recipient;
		display = disp;
		previousScreen = previous;
		mode = 1;
	}

	/**
	 * The offered name is cut to its base name before it is shown or stored, so the received file
	 * is written under that name only; the alert's answer arrives in commandAction.
	 */
	public FileTransfer(Display disp, String fileName, long address,
			String port, int size, String recipient, Displayable previous) {
		fileName = baseName(fileName);
		this.fileName = fileName;
		this.address = address;
		this.port = port;
		this.fileSize = size;
		display = disp;
		this.recipient = recipient;
		previousScreen = previous;
		mode = 0; // setup for receiving
		Alert al = new Alert("", "\u0425\u043e\u0442\u0438\u0442\u0435 \u043f\u0440\u0438\u043d\u044f\u0442\u044c \u0444\u0430\u0439\u043b " + fileName + " ("
				+ (size / 1024) + "" + recipient + " ?",
				null, AlertType.CONFIRMATION);
		al.addCommand(okCommand);
		al.addCommand(cancelCommand);
		al.setCommandListener(this);
		disp.setCurrent(al);
	}

	/**
	 * Cuts after the last '/' or '\\', e.g. "dir/sub\\a.txt" gives cut 7 and "a.txt"; with no
	 * separator cut is -1 and the whole name stays; "." and ".." become "" and null passes
	 * through.
	 */
	private static String baseName(String name) {
		if (name == null) {
			return null;
		}
		int cut = Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\'));
		String base = name.substring(cut + 1);
		if (base.equals(".") || base.equals("..")) {
			return "";
		}
		return base;
	}

	/**
	 * Every command, including the dismiss of a timed-out alert that uses this listener, returns
	 * to the previous screen; only OK also starts run on a new thread.
	 */
	public final void commandAction(Command c, Displayable d) {
		if (c == okCommand) {
			new Thread(this).start();
		}
		display.setCurrent(previousScreen);
	}

	private void serveFile() throws IOException {

		int b;
		int totalBytes = 0;
		int offset = 0;
		long ipnum = 0L;
		int myport;
		DataInputStream in;
		DataOutputStream sockOut;
		FileConnection FC;
		ServerSocketConnection server;
		SocketConnection client;
		// Port 0 lets the platform choose a free port, which is read back later for the offer.
		server = (ServerSocketConnection) Connector
				.open("socket://:0");
		System.out.println("LOCALADDRESS: " + server.getLocalAddress()
				+ ":" + server.getLocalPort());

		// create IP number (ipnum) from Local IP address as a Long integer
		String myip = server.getLocalAddress();
		String[] s = StringUtil.split(myip, ".");
		ipnum = 256 * 256 * 256 * Long.parseLong(s[0]) + 256 * 256
				* Long.parseLong(s[1]) + 256 * Long.parseLong(s[2])
				+ Long.parseLong(s[3]);

		// A null or empty choice skips the transfer and just closes the listener.
		fileName = new FileBrowser(display, previousScreen).browse(false);
		if (fileName != null && fileName.length() >= 1) {
			FC = (FileConnection) Connector.open("file://" + fileName,
					Connector.READ);

			// Drops everything up to each '/' so the peer only sees the base name.
			while (fileName.indexOf("/") != -1) {
				fileName = fileName.substring(fileName.indexOf("/") + 1);
			}

			fileSize = (int) FC.fileSize();
			myport = server.getLocalPort();

			Log.logger
					.log("" //$NON-NLS-1$
							+ fileName + "" + recipient //$NON-NLS-1$ //$NON-NLS-2$
							+ "" + myip + ""); //$NON-NLS-1$ //$NON-NLS-2$

			Alert al = new Alert("", "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 " + fileName
					+ " " + recipient + "" + myip, null,
					AlertType.CONFIRMATION);
			al.setCommandListener(this);
			al.setTimeout(3000);
			display.setCurrent(al);

			// The CTCP message, framed by \001, carries name, numeric IP, port and size, which the
			// peer needs to connect and know when to stop.
			jmIrc.SendIRC("NOTICE " + recipient + " :DCC Send " + fileName + " ("
					+ myip + ")");
			jmIrc.SendIRC("PRIVMSG " + recipient + " :\001DCC SEND " + fileName + " "
					+ ipnum + " " + myport + " " + fileSize + "\001");

			// Blocks until the peer connects; closing the listener afterwards means only this one
			// connection is served.
			client = (SocketConnection) server.acceptAndOpen();
			server.close();
			sockOut = client.openDataOutputStream();

			System.out.println(""); //$NON-NLS-1$

			in = FC.openDataInputStream();
			b = 512;

			// send in 512-byte chunks; the last chunk is shorter and ends the loop
			while (b == 512) {
				System.out.println("Sending: " + b); //$NON-NLS-1$
				if (b + offset > fileSize) {
					b = fileSize - offset;
				}
				offset = offset + b;
				byte[] d = new byte[b];
				in.readFully(d);
				sockOut.write(d);
				totalBytes = totalBytes + d.length;
				sockOut.flush();
			}

			System.out.println(""); //$NON-NLS-1$

			// Close the stream
			try {
				in.close();
				FC.close();
				sockOut.close();
				client.close();
				System.gc();
			} // END try
			catch (Exception e) {
				al = new Alert("", "\u041e\u0448\u0438\u0431\u043a\u0430 \u043e\u0442\u043f\u0440\u0430\u0432\u043a\u0438 " + fileName + " "
						+ recipient + ".\n" + e.toString(), null,
						AlertType.CONFIRMATION);
				al.setCommandListener(this);
				al.setTimeout(3000);
				display.setCurrent(al);
				Log.logger.log("" + e.toString()); //$NON-NLS-1$
				return;
			} // END catch

			al = new Alert("", "\u041e\u0442\u043f\u0440\u0430\u0432\u043a\u0430 " + fileName + " "
					+ recipient + " \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u0430", null,
					AlertType.CONFIRMATION);
			al.setCommandListener(this);
			al.setTimeout(3000);
			display.setCurrent(al);

			// Counts the bytes actually written to the socket.
			TransferStats.bytesSent += totalBytes;
			Log.logger.log("" //$NON-NLS-1$
					+ SizeFormatter.format(totalBytes));
			return;
		}
		server.close();
		Log.logger.log(""); //$NON-NLS-1$
	}

	public final void run() {
		try {
			switch (mode) {
			case 0: // receiving
				String ip = ((address & 0xff000000) >> 24) + "." //$NON-NLS-1$
						+ ((address & 0xff0000) >> 16) + "." //$NON-NLS-1$
						+ ((address & 0xff00) >> 8) + "." //$NON-NLS-1$
						+ (address & 0xff);

				System.out.println("" + ip + ":" + port); //$NON-NLS-1$ //$NON-NLS-2$
				Log.logger.log("" //$NON-NLS-1$
						+ fileName + "" + recipient + "" //$NON-NLS-1$ //$NON-NLS-2$
						+ ip + ":" + port + ""); //$NON-NLS-1$ //$NON-NLS-2$

				StreamConnection conn = (StreamConnection) Connector
						.open("socket://" + ip + ":" + port, Connector.READ_WRITE); //$NON-NLS-1$ //$NON-NLS-2$
				DataInputStream in = conn.openDataInputStream();
				FileBrowser fb = new FileBrowser(this.display,
						this.previousScreen);

				// On a failed write the streams are closed first, then the exception is rethrown
				// to the outer handler, which logs it.
				try {
					fb.writeStream(in, this.fileSize, this.fileName);
				} catch (Exception e) {
					in.close();
					conn.close();
					throw e;
				}
				try {
					in.close();
					conn.close();
				} // END try
				catch (Exception e) {
					Log.logger.log("" + recipient); //$NON-NLS-1$
					Alert al = new Alert("", //$NON-NLS-1$
							"\u041e\u0448\u0438\u0431\u043a\u0430 \u043f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u044f " + fileName + "" //$NON-NLS-1$
									+ recipient + ".\n" + e.toString(), null, //$NON-NLS-1$
							AlertType.CONFIRMATION);
					al.setCommandListener(this);
					al.setTimeout(3000);
					display.setCurrent(al);
					return;
				} // END catch
				// Adds the announced size, not a measured byte count.
				TransferStats.bytesReceived += fileSize;
				Log.logger.log("" //$NON-NLS-1$
						+ SizeFormatter.format(fileSize));

				Alert al = new Alert("", "\u041f\u043e\u043b\u0443\u0447\u0435\u043d\u0438\u0435 " //$NON-NLS-1$
						+ fileName + "" + recipient //$NON-NLS-1$
						+ " \u0437\u0430\u0432\u0435\u0440\u0448\u0435\u043d\u043e", null, AlertType.CONFIRMATION); //$NON-NLS-1$
				al.setCommandListener(this);
				al.setTimeout(3000);
				display.setCurrent(al);

				return;
			case 1: // sending
				this.serveFile();
				break;
			case 2: // browsing files
				FileBrowser browser = new FileBrowser(display, previousScreen);
				// Set before browse so the browser starts in select-only mode.
				browser.selectOnly = true;
				browser.browse(false);
				return;
			default:
				return;
			}// END switch
		} // END try
		catch (Exception e) {
			Log.logger.log("" + e.toString()); //$NON-NLS-1$
			return;
		}
	} // END run
}
// END FileTransfer
