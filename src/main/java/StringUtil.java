/*
 * Stateless text helpers: splitting on a separator, picking a MIME type from a file extension,
 * formatting a timestamp, and filling a single placeholder.
 */
import java.util.Calendar;
import java.util.Date;
import java.util.Vector;

/**
 * String helpers
 * 
 */
public final class StringUtil {

	/* keeps empty fields, leading and trailing ones too */
	public static String[] split(String text, String separator) {
		Vector parts = new Vector();
		int start = 0;
		// For example, splitting "a,,b," on "," gives "a", "", "b" and "". Text without the
		// separator comes back as a one-element array holding the whole text.
		int end = text.indexOf(separator);
		while (end != -1) {
			parts.addElement(text.substring(start, end));
			start = end + separator.length();
			end = text.indexOf(separator, start);
		}
		parts.addElement(text.substring(start));
		String[] result = new String[parts.size()];
		parts.copyInto(result);
		return result;
	}

	public static String mimeType(String fileName) {
		// With no dot, lastIndexOf gives -1, so the whole name is taken as the extension. Matching
		// ignores case, so "Tone.MP3" gives audio/mpeg.
		String ext = fileName.substring(fileName.lastIndexOf('.') + 1).toLowerCase();
		if (ext.equals("wav")) {
			return "audio/x-wav";
		} else if (ext.equals("au")) {
			return "audio/basic";
		} else if (ext.equals("mp3")) {
			return "audio/mpeg";
		} else if (ext.equals("mid") || ext.equals("midi")) {
			return "audio/midi";
		} else if (ext.equals("amr")) {
			return "audio/amr";
		} else if (ext.equals("3gp")) {
			return "video/3gpp";
		} else if (ext.equals("mp4")) {
			return "video/mp4";
		}
		return "application/octet-stream";
	}

	/* dd.MM.yyyy HH:mm */
	public static String formatDate(long time) {
		Calendar c = Calendar.getInstance();
		c.setTime(new Date(time));
		// Calendar months count from 0, hence the +1. The year is printed without padding.
		return twoDigits(c.get(Calendar.DAY_OF_MONTH)) + "." + twoDigits(c.get(Calendar.MONTH) + 1) + "."
				+ c.get(Calendar.YEAR) + " " + twoDigits(c.get(Calendar.HOUR_OF_DAY)) + ":"
				+ twoDigits(c.get(Calendar.MINUTE));
	}

	private static String twoDigits(int n) {
		// For example, 7 gives "07" and 12 gives "12".
		return n > 9 ? "" + n : "0" + n;
	}

	/* puts the text in place of the placeholder %s */
	public static String replace(String resource, String text) {
		// Only the first %s is replaced; any later one stays in the text.
		int at = resource.indexOf("%s");
		if (at == -1) {
			return resource;
		}
		return resource.substring(0, at) + text + resource.substring(at + 2);
	}
}
