/*
 * Holds program-wide settings as static fields with built-in defaults. load fills the connection
 * fields and the touch-grid flag from application properties, then reads a saved splash tick count
 * from a record store. saveTicks writes the count back as decimal text. Both methods swallow every
 * exception, so a missing store leaves splashTicks at its previous value, which is 0 before
 * anything is loaded.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

/**
 * Settings: defaults, the connection from the JAD, the splash tick count from RMS
 */
public final class Settings {

	public static int historySize = 300;

	public static int fontSize = Font.SIZE_SMALL;

	public static String charset = "UTF-8";

	public static boolean translucentSelection = true;

	public static int underlineMode = 1;

	public static int vibrateDuration = 500;

	public static String server;

	public static String port;

	public static String nick;

	public static int splashTicks;

	private static final String STORE = "jmIrc";

	public static void load(MIDlet midlet) {
		server = midlet.getAppProperty("Server");
		port = midlet.getAppProperty("Port");
		nick = midlet.getAppProperty("Nick");
		// A missing property, or any value other than exactly "true", turns the grid off.
		Controls.showTouchGrid = "true".equals(midlet.getAppProperty("TouchGrid"));
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			if (rs.getNumRecords() > 0) {
				// A non-numeric record throws NumberFormatException, which the empty catch
				// absorbs, leaving splashTicks unchanged.
				splashTicks = Integer.parseInt(new String(rs.getRecord(1)));
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}

	public static void saveTicks(int ticks) {
		byte[] data = ("" + ticks).getBytes();
		try {
			RecordStore rs = RecordStore.openRecordStore(STORE, true);
			// The first save adds the record, which gets ID 1 in a new store; later saves
			// overwrite that same record.
			if (rs.getNumRecords() > 0) {
				rs.setRecord(1, data, 0, data.length);
			} else {
				rs.addRecord(data, 0, data.length);
			}
			rs.closeRecordStore();
		} catch (Exception e) {
		}
	}
}
