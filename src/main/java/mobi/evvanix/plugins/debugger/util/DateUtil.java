package mobi.evvanix.plugins.debugger.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class DateUtil {

	/**
	 * Forms accepted by parse, tried in order; all-digit text is read as Unix seconds.
	 */
	private static final String[] PATTERNS = {
			"yyyy-MM-dd'T'HH:mm:ss.SSSXXX",
			"yyyy-MM-dd'T'HH:mm:ssXXX",
			"yyyy-MM-dd'T'HH:mm:ss",
			"yyyy-MM-dd HH:mm:ss",
			"yyyy-MM-dd"
	};

	public static String format(Date date, String pattern) {
		return new SimpleDateFormat(pattern, Locale.US).format(date);
	}

	public static Date parse(String text) throws ParseException {
		String s = text.trim();
		if (s.matches("\\d+")) {
			return new Date(Long.parseLong(s) * 1000);
		}
		for (String pattern : PATTERNS) {
			try {
				return new SimpleDateFormat(pattern, Locale.US).parse(s);
			} catch (Exception e) {
				// try the next form (Android before API 24 rejects the X pattern letter)
			}
		}
		throw new ParseException("Unparseable date: " + text, 0);
	}
}
