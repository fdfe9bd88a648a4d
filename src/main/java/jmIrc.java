/*
 * A MIDlet that shows a splash screen while it loads its texts and builds the log window, then
 * connects to the IRC server from Settings on a second thread. That thread sends NICK and USER,
 * splits the server's bytes into lines and passes each to handle. handle logs the line, answers
 * PING and turns DCC SEND offers into a FileTransfer. The log window's commands, routed through
 * commandAction, open the file browser, send a file to a nick, copy or clear the log, and exit.
 * The connection and its two streams are static, shared by run, SendIRC and destroyApp.
 */
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.StreamConnection;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;

/**
 * jmIrc: the MIDlet. Connects to the IRC server of the settings and shows its lines in the log window.
 */
public class jmIrc extends MIDlet implements Runnable, CommandListener {

	public static Display display;

	static TextResource text;

	private static StreamConnection connection;

	private static InputStream in;

	private static OutputStream out;

	/**
	 * Built once in startApp; a non-null filesCommand is what marks a resumed start.
	 */
	private Command filesCommand, sendCommand, copyCommand, clearCommand, exitCommand, okCommand, backCommand;

	/**
	 * Kept as a field so the OK command can read the nick typed into it.
	 */
	private TextBox nickBox;

	protected void startApp() {
		// A resume calls startApp again; returning here keeps the existing connection and log
		// window instead of opening a second socket.
		if (filesCommand != null) {
			return; // resumed: connected already
		}
		display = Display.getDisplay(this);
		Settings.load(this);
		SplashCanvas splash = new SplashCanvas(Settings.splashTicks);
		display.setCurrent(splash);
		splash.startLoading();

		text = new TextResource("/ru.lang");
		Log.logger = new Log();
		filesCommand = new Command(text.get("files"), Command.SCREEN, 1);
		sendCommand = new Command(text.get("send"), Command.SCREEN, 2);
		copyCommand = new Command(text.get("copy"), Command.SCREEN, 3);
		clearCommand = new Command(text.get("clear"), Command.SCREEN, 4);
		exitCommand = new Command(text.get("exit"), Command.EXIT, 5);
		okCommand = new Command(text.get("ok"), Command.OK, 1);
		backCommand = new Command(text.get("back"), Command.BACK, 2);
		Log.logger.addCommand(filesCommand);
		Log.logger.addCommand(sendCommand);
		Log.logger.addCommand(copyCommand);
		Log.logger.addCommand(clearCommand);
		Log.logger.addCommand(exitCommand);
		Log.logger.setCommandListener(this);
		// The connection is opened on its own thread so startApp can return while the socket
		// connects.
		new Thread(this).start();
		// Stops the splash and saves the tick count it returns, for the splash of the next start.
		Settings.saveTicks(splash.stopLoading());
		display.setCurrent(Log.logger);
	}

	protected void pauseApp() {
	}

	protected void destroyApp(boolean unconditional) {
		try {
			in.close();
			out.close();
			connection.close();
		} catch (Exception e) {
		}
	}

	/**
	 * Synchronized on the class so that whole lines sent from different threads never interleave
	 * on the stream.
	 */
	public static synchronized void SendIRC(String line) {
		try {
			out.write((line + "\r\n").getBytes(Settings.charset));
			out.flush();
		} catch (IOException e) {
			Log.logger.error(e.toString());
		}
	}

	/* connects, off the lifecycle thread, and reads the server's lines */
	public void run() {
		try {
			Log.logger.log(text.getFormatted("connecting", Settings.server + ":" + Settings.port));
			connection = (StreamConnection) Connector.open("socket://" + Settings.server + ":" + Settings.port);
			out = connection.openOutputStream();
			SendIRC("NICK " + Settings.nick);
			SendIRC("USER " + Settings.nick + " 0 * :jmIrc");
		} catch (Exception e) {
			Log.logger.error(text.getFormatted("connect_error", e.toString()));
			return;
		}
		try {
			in = connection.openInputStream();
			// Collects one line's bytes; '\r' is dropped and '\n' ends the line. For example,
			// "PING :x\r\n" yields "PING :x". Bytes after the last '\n' before end of stream are
			// never handled.
			ByteArrayOutputStream line = new ByteArrayOutputStream();
			int c;
			while ((c = in.read()) != -1) {
				if (c != '\n') {
					if (c != '\r') {
						line.write(c);
					}
					continue;
				}
				// Decoded only once the whole line is in, so a multi-byte character is never
				// split.
				handle(new String(line.toByteArray(), Settings.charset));
				line.reset();
			}
		} catch (IOException e) {
			Log.logger.error(e.toString());
		}
		Log.logger.error(text.get("disconnected"));
	}

	private void handle(String line) {
		Log.logger.log(line);
		if (line.startsWith("PING")) {
			// Echoes everything after "PING", so "PING :irc.test" is answered with "PONG
			// :irc.test".
			SendIRC("PONG" + line.substring(4));
		}
		int offer = line.indexOf("\001DCC SEND ");
		if (offer != -1) {
			// :nick!user@host PRIVMSG me :\001DCC SEND name address port size\001
			String[] args = StringUtil.split(TextUtil.removeAll(line.substring(offer + 10), new String[] {"\001"}), " ");
			try {
				TextResource.vibrate();
				TextResource.playAlarm();
				// The sender's nick is the text between the leading ':' and the first '!'. Too few
				// fields or a non-numeric address or size throws a RuntimeException, which the
				// catch logs.
				new FileTransfer(display, args[0], Long.parseLong(args[1]), args[2], Integer.parseInt(args[3]),
						line.substring(1, line.indexOf('!')), Log.logger);
			} catch (RuntimeException e) {
				Log.logger.error(e.toString());
			}
		}
	}

	public void commandAction(Command c, Displayable d) {
		if (c == filesCommand) {
			new Thread(new FileTransfer(display, Log.logger)).start();
		} else if (c == sendCommand) {
			nickBox = new TextBox(text.get("nick"), "", 32, TextField.ANY);
			nickBox.addCommand(okCommand);
			nickBox.addCommand(backCommand);
			nickBox.setCommandListener(this);
			display.setCurrent(nickBox);
		} else if (c == okCommand) {
			display.setCurrent(Log.logger);
			new Thread(new FileTransfer(nickBox.getString(), display, Log.logger)).start();
		} else if (c == copyCommand) {
			String message = Log.logger.text.toText(false, false, false);
			// The copy box's capacity is the text length plus 256, so the text always fits and
			// there is room to edit.
			TextBox box = new TextBox(text.get("copy"), message, message.length() + 256, TextField.ANY);
			box.addCommand(backCommand);
			box.setCommandListener(this);
			display.setCurrent(box);
		} else if (c == clearCommand) {
			Log.logger.text.clear();
			Log.logger.repaint();
		} else if (c == exitCommand) {
			destroyApp(true);
			notifyDestroyed();
		} else {
			// Any other command, such as Back from the nick or copy box, returns to the log
			// window.
			display.setCurrent(Log.logger);
		}
	}
}
