package com.brinonor.nfcshell;

/**
 * Converts between HEX strings and byte arrays, two digits a byte.
 */
public class HexUtils {

	private static final String DIGITS = "0123456789ABCDEF";

	/**
	 * Fills out from offset on; a character that is not a HEX digit throws.
	 */
	public static void HexStringToByteArray(String hex, byte[] out, int offset) {
		for (int i = 0; i < hex.length(); i++) {
			int digit = DIGITS.indexOf(Character.toUpperCase(hex.charAt(i)));
			if (digit < 0) throw new NumberFormatException(hex);
			out[offset + i / 2] = (byte) (out[offset + i / 2] << 4 | digit);
		}
	}

	/**
	 * Gives upper-case HEX, no separators.
	 */
	public static String ByteArrayToHexString(byte[] bytes) {
		StringBuilder hex = new StringBuilder();
		for (byte b : bytes) hex.append(DIGITS.charAt(b >> 4 & 15)).append(DIGITS.charAt(b & 15));
		return hex.toString();
	}
}
