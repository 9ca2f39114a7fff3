/*
 * Stand-in for DataUtils of the lvrenyang printer SDK (com.lvrenyang.utils), which is not on Maven
 * Central.
 */
package com.lvrenyang.utils;

/**
 * Byte helpers for printer commands.
 */
public class DataUtils {

	/**
	 * Concatenates the arrays in order.
	 */
	public static byte[] byteArraysToBytes(byte[][] data) {
		int length = 0;
		for (byte[] bytes : data) {
			length += bytes.length;
		}
		byte[] result = new byte[length];
		int offset = 0;
		for (byte[] bytes : data) {
			System.arraycopy(bytes, 0, result, offset, bytes.length);
			offset += bytes.length;
		}
		return result;
	}
}
