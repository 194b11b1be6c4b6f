/*
 * Holds the C-string zero byte and an int byte-order swap, e.g. 0x11223344 to 0x44332211.
 */
package com.zaltevia.minion.wowhead;

public class WowheadUtils {
	
	public static final byte END_OF_C_STRING = "\0".getBytes()[0];

	public static int littleEndianToBigEndian(int little) {
		return ((little & 0xFF)<<24) | (((little >> 8) & 0xFF) <<16) | (((little >> 16) & 0xFF) << 8) | ((little >> 24) & 0xFF);
	}

}
