/*
 * Fills a shared key/value store from a byte stream that a subclass supplies through openStream.
 * loadProperties opens that stream and hands it to parseStream, which splits it into lines of at
 * most 640 bytes and resolves backslash escapes. Each line then goes to parseLine, which stores a
 * trimmed key and value. getInstance and getProperty read the static instance, so a subclass must
 * assign it before any lookup.
 */
package app.obneza;

import exceptions.ManagerException;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public abstract class AbstractStaticProperties extends Hashtable {

	/**
	 * Single shared store; getInstance throws IllegalStateException until a subclass sets it.
	 */
	protected static AbstractStaticProperties instance;

	public static AbstractStaticProperties getInstance() {
		if (instance == null) {
			throw new IllegalStateException("AbstractStaticProperties not initialized");
		}

		return instance;
	}

	public static String getProperty(String key) {
		return (String) getInstance().get(key);
	}

	private void parseLine(byte[] line, int length) {
		String unicodeHex;
		String decimalHex;

		if (length > 640) {
			length = 640;
		}
		String s;
		try {
			s = new String(line, 0, length, "UTF-8");
		} catch (Exception e) {
			s = new String(line, 0, length);
		}
		s = s.trim();
		if (s.length() == 0 || s.charAt(0) == '#') {
			return;
		}

		// Only the first '=' splits the line, so any later ones stay in the value; a non-blank,
		// non-comment line without '=' throws, which loadProperties wraps in ManagerException.
		int index = s.indexOf('=');
		if (index == -1) {
			throw new IllegalArgumentException();
		}

		String key = s.substring(0, index).trim();
		String value = s.substring(index + 1).trim();

		StringBuffer buffer = new StringBuffer();
		do {
			index = value.indexOf("\\u");
			if (index != -1) {
				buffer.append(value.substring(0, index));
				try {
					unicodeHex = value.substring(index + 2, index + 6);
					decimalHex = "" + (char) Integer.parseInt(unicodeHex, 16);
					buffer.append(decimalHex);
					value = value.substring(index + 6);
				} catch (StringIndexOutOfBoundsException | NumberFormatException e) {
					buffer.append("\\u");
					value = value.substring(index + 2);
				}
			} else {
				buffer.append(value);
			}
		} while (index != -1);

		put(key, buffer.toString());
	}

	public void parseStream(InputStream in) throws IOException {
		byte[] line = new byte[640];
		int read = 0;
		int i;
		do {
			i = in.read();
			if (i == -1 || i == 10 || i == 13 || read >= 640) {
				parseLine(line, read);
				read = 0;
			} else if (i == 35) { // Comment
				// A '#' outside an escape discards the rest of the physical line; bytes gathered
				// before it still go to parseLine.
				do {
					i = in.read();
				} while (i != -1 && i != 13 && i != 10);
				parseLine(line, read);
				read = 0;
			} else if (i == 92 && read < 638) {
				boolean accepted = true;
				i = in.read();
				switch (i) {
				case '#':
					line[read] = 35;
					break;
				case 'n':
					line[read] = 10;
					break;
				case 'r':
					line[read] = 13;
					break;
				case 't':
					line[read] = 9;
					break;
				case 'u':
					// Unicode
					if (read < 634) {
						line[read] = 92;
						line[read + 1] = 117;
						// Copies backslash-u plus the next four raw bytes so parseLine can decode
						// them; with the read++ below this advances six slots.
						in.read(line, read + 2, 4);
						read += 5;
					}
					break;
				case 92:
					line[read] = 92;
					break;
				default:
					// Unknown escape sequences are dropped
					accepted = false;
				}
				if (accepted) {
					read++;
				}
			} else {
				line[read] = (byte) i;
				read++;
			}
		} while (i != -1);
	}

	/**
	 * Loads into the static instance rather than this object, and closes the stream even when
	 * parsing fails.
	 */
	public void loadProperties() throws ManagerException {
		InputStream in = null;
		try {
			in = instance.openStream();
			instance.parseStream(in);
		} catch (Exception e) {
			throw new ManagerException("An internal error occured", e);
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
	}

	protected abstract InputStream openStream() throws ManagerException;
}
