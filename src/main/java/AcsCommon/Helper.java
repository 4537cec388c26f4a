package AcsCommon;

/**
 * Conversions between bytes and the hexadecimal text shown in the window and the APDU log.
 */
public class Helper {

	/**
	 * Hex text without separators to bytes, two digits a byte: "0102A0FF" gives 01 02 A0 FF.
	 */
	public static byte[] getBytes(String text) {
		// An odd last digit is dropped, so "012" gives 01. Empty text gives no bytes. A non-hex
		// pair throws NumberFormatException.
		byte[] bytes = new byte[text.length() / 2];
		for (int i = 0; i < bytes.length; i++)
			bytes[i] = (byte) Integer.parseInt(text.substring(i * 2, i * 2 + 2), 16);
		return bytes;
	}

	/**
	 * Hex bytes split by separator: "01 02 A0" with " " gives 01 02 A0.
	 */
	public static byte[] getBytes(String text, String separator) {
		return getBytes(text.replace(separator, ""));
	}

	/**
	 * Bytes to upper-case hex, two digits a byte, with one space between bytes when spaced.
	 */
	public static String byteAsString(byte[] data, boolean spaced) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < data.length; i++) {
			if (spaced && i > 0)
				text.append(' ');
			// A negative byte prints unsigned, so -1 prints as FF.
			text.append(String.format("%02X", data[i]));
		}
		return text.toString();
	}
}
