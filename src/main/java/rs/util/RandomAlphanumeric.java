package rs.util;

import app.Config;

/**
 * Random String Generator
 */
public class RandomAlphanumeric {
	private static char[] ALPHABET = new char[62];
	static {
		int index = 0;
				
		// a to z
		for (int i = 0, c = 'a'; i < 26; ++i, ++c)
			ALPHABET[index++] = (char) c;
		
		// A to Z
		for (int i = 0, c = 'A'; i < 26; ++i, ++c)
			ALPHABET[index++] = (char) c;
		
		// 0 to 9
		for (int i = 0, c = '0'; i < 10; ++i, ++c)
			ALPHABET[index++] = (char) c;
	}

	/**
	 * Logs every character of the alphabet.
	 */
	public static final void printAlphabet() {
		for (int i = 0; i < ALPHABET.length; i++) {
			Config.logHandler.info(String.valueOf(ALPHABET[i]));
		}
	}

	/**
	 * Builds a random alphanumeric string.
	 * 
	 * @param length
	 * @return 
	 */
	public static final String randomString(int length) {
		String str = "";
		char c;
		for (int i = 0; i < length; ++i) {
			c = ALPHABET[(int) (Math.random() * ALPHABET.length)];
			str += c;
		}
		return str;
	}
}
