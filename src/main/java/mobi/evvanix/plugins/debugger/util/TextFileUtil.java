package mobi.evvanix.plugins.debugger.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class TextFileUtil {

	/**
	 * Reads the whole file as UTF-8, without a leading BOM.
	 */
	public static String textFileToString(File file) throws IOException {
		InputStream in = getInputStreamWithoutBOM(file);
		if (in == null) {
			throw new IOException("cannot open " + file);
		}
		try {
			return APIUtil.inputStreamToString(in);
		} finally {
			in.close();
		}
	}

	/**
	 * A stream positioned after the UTF-8 BOM if the file starts with one, otherwise at the
	 * start; null when the file cannot be opened.
	 */
	public static FileInputStream getInputStreamWithoutBOM(File file) {
		try {
			FileInputStream in = new FileInputStream(file);
			byte[] head = new byte[3];
			int n = in.read(head);
			if (!(n == 3 && (head[0] & 0xff) == 0xef && (head[1] & 0xff) == 0xbb && (head[2] & 0xff) == 0xbf)) {
				in.getChannel().position(0);
			}
			return in;
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
	}
}
