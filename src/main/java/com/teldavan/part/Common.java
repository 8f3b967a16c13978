/*
 * Little-endian helpers for reading and writing 8-, 16- and 32-bit integers at a byte offset, plus
 * decoding of zero-terminated UTF-16LE text. The packet classes use the readers to walk their
 * buffers field by field.
 */
package com.teldavan.part;

public class Common {
	
	
	public static String charToString(byte[] arr) {
		int len = 0;
		// Scans two bytes at a time and stops at the first 00 00 pair or when fewer than two bytes
		// remain, so an odd trailing byte is dropped. For example {41 00 42 00 00 00} gives "AB",
		// and an array with no terminator is decoded whole.
		while (len + 1 < arr.length && (arr[len] != 0 || arr[len + 1] != 0)) {
			len += 2;
		}
		return new String(arr, 0, len, java.nio.charset.StandardCharsets.UTF_16LE);
	}
	
	public static final int readguint8(byte[] src, int off) {
		int value = ((src[off++] & 0xff));
		return value;
	}
	
	public static final int readgint8(byte[] src, int off) {
		return src[off++];
	}

	/**
	 * Low byte first: bytes {0x34, 0x12} give 0x1234, and both bytes are masked so the result is
	 * 0..65535.
	 */
	public static final int readguint16(byte[] src, int off) {
		int value = ((src[off++] & 0xff) | ((src[off++] & 0xff) << 8));
		return value;
	}

	/**
	 * The high byte is left unmasked so it sign-extends: {0xFF, 0xFF} gives -1.
	 */
	public static final int readgint16(byte[] src, int off) {
		return (src[off++] & 0xff) | ((src[off++]) << 8);
	}

	/**
	 * Because the result is a Java int, a top byte of 0x80 or more gives a negative value, the
	 * same bits readgint32 returns.
	 */
	public static final int readguint32(byte[] src, int off) {
		int value = (((src[off++] & 0xff)) | (((src[off++] & 0xff)) << 8) 
						| (((src[off++] & 0xff)) << 16) | (((src[off++] & 0xff))  << 24));
		return value;
	}

	public static final int readgint32(byte[] src, int off) {
		return ((src[off++] & 0xff) | ((src[off++] & 0xff) << 8) 
						| ((src[off++] & 0xff) << 16) | ((src[off++])  << 24));
	}

	/**
	 * Each writer stores the value low byte first and returns the offset just past the last byte
	 * written, so calls can be chained.
	 */
	public static final int writeguint8(byte[] src, int off, int value) {
		src[off++] = (byte) (value & 0xff);
		return off;
	}
	
	public static final int writegint8(byte[] src,int off,int value) {
		src[off++] = (byte) (value&0xff);
		return off;
	}


	/**
	 * Signed and unsigned writers produce the same bytes, since only the low bits of the value are
	 * kept.
	 */
	public static final int writeguint16(byte[] src, int off, int value) {
		src[off++] = (byte) (value & 0xff);
		src[off++] = (byte) ((value >> 8) & 0xff);
		return off;
	}

	public static final int writegint16(byte[] src, int off, int value) {
		src[off++] = (byte) (value & 0xff);
		src[off++] = (byte) ((value >> 8) & 0xff);
		return off;
	}

	public static final int writegint32(byte[] src, int off, int value) {
		src[off++] = (byte) (value & 0xff);
		src[off++] = (byte) ((value >> 8) & 0xff);
		src[off++] = (byte) ((value >> 16) & 0xff);
		src[off++] = (byte) ((value >> 24) & 0xff);
		return off;
	}

	public static final int writeguint32(byte[] src, int off, int value) {
		src[off++] = (byte) (value & 0xff);
		src[off++] = (byte) ((value >> 8) & 0xff);
		src[off++] = (byte) ((value >> 16) & 0xff);
		src[off++] = (byte) ((value >> 24) & 0xff);
		return off;
	}
}
