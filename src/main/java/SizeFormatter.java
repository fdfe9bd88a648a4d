/**
 * A byte count as text
 */
public final class SizeFormatter {

	public static String format(int bytes) {
		if (bytes < 1024) {
			return jmIrc.text.getFormatted("size_b", "" + bytes);
		} else if (bytes < 1024 * 1024) {
			// Integer division truncates, so 1536 bytes prints as 1 under size_kb, and 1048575
			// bytes still prints as 1023 kilobytes.
			return jmIrc.text.getFormatted("size_kb", "" + bytes / 1024);
		}
		return jmIrc.text.getFormatted("size_mb", "" + bytes / (1024 * 1024));
	}
}
