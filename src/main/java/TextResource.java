/*
 * Loads a text table lazily from a class resource and serves tagged strings from it. The first
 * lookup calls load, which reads lines of the form key=value: the key's bytes are taken one per
 * char up to '=' and the value is decoded as 1- to 3-byte UTF-8 up to a newline. Lookup misses and
 * load failures return either a readable error string or null, depending on alertHint. A failed
 * load is remembered, so later lookups do not reread the resource. Two static helpers give
 * vibration and alarm feedback.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UTFDataFormatException;
import java.util.Hashtable;

import javax.microedition.lcdui.AlertType;

/**
 * Textresource manager
 * 
 */
public class TextResource {

	public static void vibrate() {
		jmIrc.display.vibrate(Settings.vibrateDuration);
	}

	public static void playAlarm() {
		AlertType.ALARM.playSound(jmIrc.display);
	}

	/**
	 * Maps trimmed key to trimmed value; null until a load succeeds.
	 */
	private Hashtable table;

	/**
	 * One buffer shared by readLine and readUtfLine, reset at the start of each read.
	 */
	private StringBuffer buffer;

	private boolean eof;

	private String resourceName;

	private boolean loaded;

	/**
	 * Set on any load exception and never cleared, including by reset.
	 */
	private boolean failed;

	public TextResource() {
	}

	public TextResource(String lang) {
		buffer = new StringBuffer();
		eof = false;
		loaded = false;
		failed = false;
		resourceName = lang;
	}

	public String get(String tag) {
		return lookup(tag, null, true);
	}

	public String getFormatted(String tag, String text) {
		return lookup(tag, text, true);
	}

	public String get(String tag, boolean alertHint) {
		return lookup(tag, null, alertHint);
	}

	/**
	 * getFormatted passes the found value and text to StringUtil.replace; a null text returns the
	 * value unchanged.
	 */
	public String lookup(String tag, String text, boolean alertHint) {

		if (!loaded) {
			if (!load()) {
				/* resource file can't be loaded: no language used */
				if (alertHint) {
					return "Error read " + resourceName;
				} // END if
				return null;
			}
		}

		String value = (String) table.get(tag);
		if (value == null) {
			/* resource isn't translated: result string is NULL */
			if (alertHint) {
				return "Error " + resourceName
						+ " '" + tag + "' not found!";
			} // END if
			return null;
		}

		if (text != null) {
			return StringUtil.replace(value, text);
		}
		return value;
	}

	public void reset() {
		table = null;
		loaded = false;
		eof = true;
		buffer = null;
	}

	/**
	 * Returns false without setting failed when the resource is absent, so a later call tries
	 * again.
	 */
	public boolean load() {
		DataInputStream input = null;

		if (failed) // load failed formerly
		{
			return false;
		}

		try {
			InputStream instream = getClass()
					.getResourceAsStream(resourceName);
			if (instream == null) {
				return false;
			}
			input = new DataInputStream(instream);

			table = new Hashtable();
			eof = false;
			buffer = new StringBuffer();

			String line = readLine(input);
			while (line != null) {
				String key = line.trim();

				if (key.length() > 0) {
					String value = readUtfLine(input);
					if (value != null) {
						// The trim also drops a trailing '\r' from CRLF files.
						table.put(key, value.trim());
					}
				}

				line = readLine(input);
			}

			input.close();
			loaded = true;
			return true;
		} // END try
		catch (Exception e) {
			failed = true;
			reset();
			return false;
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException ic) {
				}
			}
		}
	}

	/**
	 * Stops at byte 0, '\n', '=' or end of stream; only end of stream returns null and sets eof.
	 */
	private String readLine(DataInputStream input) throws IOException {
		if (eof) {
			return null;
		}
		buffer.setLength(0);
		int c;
		while (true) {
			c = input.read();
			if (c <= 0 || c == '\n' || c == '=') {
				break;
			}
			buffer.append((char) c);
		}

		if (c == -1) {
			eof = true;
			return null;
		}
		return buffer.toString();
	}

	/**
	 * Decodes UTF-8 by the lead byte's high nibble, e.g. C3 A9 gives (3<<6)|0x29 = 0xE9 and E2 82
	 * AC gives 0x20AC.
	 */
	private String readUtfLine(InputStream input) throws IOException {
		if (eof) {
			return null;
		}
		buffer.setLength(0);

		int c2, c3;

		while (true) {
			int c = input.read();
			if (c <= 0 || c == '\n') {
				break;
			}
			c = c & 0xff;
			int cc = (c >> 4) & 0x0f;

			switch (cc) {
			case 0:
			case 1:
			case 2:
			case 3:
			case 4:
			case 5:
			case 6:
			case 7:
				buffer.append((char) c);
				break;

			case 12:
			case 13:
				c2 = readUtfByte(input);
				if ((c2 & 0xC0) != 0x80) {
					throw new UTFDataFormatException();
				}
				buffer.append((char) (((c & 0x1F) << 6) | (c2 & 0x3F)));
				break;

			case 14:
				c2 = readUtfByte(input);
				c3 = readUtfByte(input);
				if (((c2 & 0xC0) != 0x80) || ((c3 & 0xC0) != 0x80)) {
					throw new UTFDataFormatException();
				}

				buffer.append((char) (((c & 0x0F) << 12) | ((c2 & 0x3F) << 6) | ((c3 & 0x3F) << 0)));
				break;

			// Nibbles 8-11 (a stray continuation byte) and 15 (a 4-byte lead) are rejected; load
			// catches this and marks the load failed.
			default:
				throw new UTFDataFormatException();
			}
		}

		return buffer.toString();
	}

	/**
	 * A continuation byte cut off by end of stream or a newline ends the read with an error.
	 */
	private int readUtfByte(InputStream input) throws IOException {
		int c = input.read();
		if (c < 0 || c == '\n') {
			eof = true;
			throw new UTFDataFormatException();
		}
		return c;
	}
}
// END TextResource
