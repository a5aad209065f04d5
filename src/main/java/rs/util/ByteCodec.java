package rs.util;

/**
 * Number <=> Bytes codec
 */
public class ByteCodec {
	public static final int SHORT_SIZE = 2;
	public static final int INT_SIZE = 4;
	
	public static final byte[] doubleToBytes(final double v) {
		return longToBytes(Double.doubleToLongBits(v));
	}
	
	public static final byte[] doubleToBytes(final double v, byte[] buffer, int index) {
		return longToBytes(Double.doubleToLongBits(v), buffer, index);
	}
	
	public static final double bytesToDouble(byte[] bytes) {
		return Double.longBitsToDouble(bytesToLong(bytes));
	}
	
	public static final double bytesToDouble(byte[] bytes, int off) {
		return Double.longBitsToDouble(bytesToLong(bytes, off));
	}
	
	public static final byte[] intToBytes(final int integer) {
		byte[] bytes = new byte[INT_SIZE];
		bytes[0] = (byte) (integer >> 24 & 0xff);
		bytes[1] = (byte) (integer >> 16 & 0xff);
		bytes[2] = (byte) (integer >> 8 & 0xff);
		bytes[3] = (byte) (integer >> 0 & 0xff);
		return bytes;
	}
	
	public static final byte[] intToBytes(final int integer, byte[] buffer, int index) {
		buffer[index++] = (byte) (integer >> 24 & 0xff);
		buffer[index++] = (byte) (integer >> 16 & 0xff);
		buffer[index++] = (byte) (integer >> 8 & 0xff);
		buffer[index++] = (byte) (integer >> 0 & 0xff);
		return buffer;
	}
	
	public static final int bytesToInt(byte[] bytes) {
		return (0xff & bytes[0]) << 24 |
		       (0xff & bytes[1]) << 16 |
		       (0xff & bytes[2]) << 8 |
		       (0xff & bytes[3]);
	}
	public static final int bytesToInt(byte[] bytes, int off) {
		return (0xff & bytes[off]) << 24 |
	           (0xff & bytes[off + 1]) << 16 |
		       (0xff & bytes[off + 2]) << 8 |
		       (0xff & bytes[off + 3]);
	}
	
	public static final short bytesToShort(byte[] bytes) {
		 return (short)((bytes[0] << 8) | (bytes[1] & 0xff));
	}
	public static final short bytesToShort(byte[] bytes, int offset) {
		 return (short)((bytes[offset] << 8) | (bytes[offset+1] & 0xff));
	}
	
	public static final byte[] shortToBytes(short value) {
		byte[] bytes = new byte[SHORT_SIZE];
		bytes[0] = (byte)((value >> 8) & 0xff);
		bytes[1] = (byte)(value & 0xff);
		return bytes;
	}
	
	public static final byte[] shortToBytes(short value, byte[] bytes, int offset) {
		bytes[offset++] = (byte)((value >> 8) & 0xff);
		bytes[offset++] = (byte)(value & 0xff);
		return bytes;
	}

	public static final int readUnsignedShort(byte[] bytes, int offset) throws Exception {
		int ch1 = bytes[offset] & 0xff;
		int ch2 = bytes[offset + 1] & 0xff;
		return (ch1 << 8) + (ch2 << 0);
	}

	public static final byte[] putUnsignedShort(int value, byte[] bytes, int offset) {
		bytes[offset++] = (byte) ((value >>> 8) & 0xFF);
		bytes[offset++] = (byte) ((value >>> 0) & 0xFF);
		return bytes;
	}

	public static final byte[] toUnsignedShortBytes(final int value) {
		byte[] bytes = new byte[SHORT_SIZE];
		bytes[0] = (byte) ((value >>> 8) & 0xFF);
		bytes[1] = (byte) ((value >>> 0) & 0xFF);
		return bytes;
	}
	
	/**
	 * Converts long to bytes
	 * 
	 * @param v
	 * @return
	 */
	public static final byte[] longToBytes(final long v) {
		byte[] bytes = new byte[8];
		
		bytes[0] = (byte) (0xff & (v >> 56));
		bytes[1] = (byte) (0xff & (v >> 48));
		bytes[2] = (byte) (0xff & (v >> 40));
		bytes[3] = (byte) (0xff & (v >> 32));
		bytes[4] = (byte) (0xff & (v >> 24));
		bytes[5] = (byte) (0xff & (v >> 16));
		bytes[6] = (byte) (0xff & (v >> 8));
		bytes[7] = (byte) (0xff & v);

		return bytes;
	}
	
	public static final byte[] longToBytes(final long v, byte[] bytes, int offset) {
		bytes[offset++] = (byte) (0xff & (v >> 56));
		bytes[offset++] = (byte) (0xff & (v >> 48));
		bytes[offset++] = (byte) (0xff & (v >> 40));
		bytes[offset++] = (byte) (0xff & (v >> 32));
		bytes[offset++] = (byte) (0xff & (v >> 24));
		bytes[offset++] = (byte) (0xff & (v >> 16));
		bytes[offset++] = (byte) (0xff & (v >> 8));
		bytes[offset++] = (byte) (0xff & v);
		return bytes;
	}
	
	/**
	 * Converts bytes to long
	 * 
	 * @param bytes
	 * @return
	 */
	public static final long bytesToLong(byte[] bytes) {
		return
			((long) (0xff & bytes[0]) << 56) |
			((long) (0xff & bytes[1]) << 48) |
			((long) (0xff & bytes[2]) << 40) |
			((long) (0xff & bytes[3]) << 32) | 
			((long) (0xff & bytes[4]) << 24) | 
			((long) (0xff & bytes[5]) << 16) | 
			((long) (0xff & bytes[6]) << 8)  |
			(0xff & bytes[7]);
	}
	
	public static final long bytesToLong(byte[] bytes, int offset) {
		return
			((long) (0xff & bytes[offset++]) << 56) |
			((long) (0xff & bytes[offset++]) << 48) |
			((long) (0xff & bytes[offset++]) << 40) |
			((long) (0xff & bytes[offset++]) << 32) | 
			((long) (0xff & bytes[offset++]) << 24) | 
			((long) (0xff & bytes[offset++]) << 16) | 
			((long) (0xff & bytes[offset++]) << 8)  |
			(0xff & bytes[offset++]);
	}
	
	
	public static final int writeUtf(String str, byte[] bytes, int offset) throws Exception {
		int strlen = str.length();
		int utflen = 0;
		int c = 0, count = 0;

		for (int i = 0; i < strlen; i++) {
			c = str.charAt(i);
			if (c >= 0x0001 && c <= 0x007F) {
				utflen++;
			} else if (c > 0x07FF) {
				utflen += 3;
			} else {
				utflen += 2;
			}
		}

		if (utflen > 65535)
			throw new Exception("encoded string too long: " + utflen + " bytes");

		if (utflen + 2 > bytes.length - offset) {
			throw new Exception("byte array too short: needs " + (utflen + 2)
					+ " length, but remains only " + (bytes.length - offset) + " length");
		}

		bytes[offset++] = (byte) ((utflen >>> 8) & 0xFF);
		bytes[offset++] = (byte) ((utflen >>> 0) & 0xFF);

		int i = 0;
		for (i = 0; i < strlen; i++) {
			c = str.charAt(i);
			if (!((c >= 0x0001) && (c <= 0x007F)))
				break;
			bytes[offset++] = (byte) c;
		}

		for (; i < strlen; i++) {
			c = str.charAt(i);
			if ((c >= 0x0001) && (c <= 0x007F)) {
				bytes[offset++] = (byte) c;
			} else if (c > 0x07FF) {
				bytes[offset++] = (byte) (0xE0 | ((c >> 12) & 0x0F));
				bytes[offset++] = (byte) (0x80 | ((c >> 6) & 0x3F));
				bytes[offset++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			} else {
				bytes[offset++] = (byte) (0xC0 | ((c >> 6) & 0x1F));
				bytes[offset++] = (byte) (0x80 | ((c >> 0) & 0x3F));
			}
		}

		return utflen + 2;
	}
	
	public static final String readUtf(final byte[] bytes, int offset) throws Exception {
		int utflen = readUnsignedShort(bytes, offset);
		char str[] = new char[utflen];
		int c = 0, char2, char3;

		if (utflen + 2 > bytes.length - offset) {
			throw new Exception("byte array too short: needs " + (utflen + 2)
					+ " length, but remains only " + (bytes.length-offset) + " length");
		}
		
		// encoded characters follow the two length bytes
		final int start = offset + 2;
		int p, st;
		p = st = 0;
		
		while (p < utflen) {
			c = (int) bytes[start + p] & 0xff;
			if (c > 127)
				break;
			p++;
			str[st++] = (char) c;
		}
		
		while (p < utflen) {
			c = (int) bytes[start + p] & 0xff;
			
			switch (c >> 4) {
				case 0:
				case 1:
				case 2:
				case 3:
				case 4:
				case 5:
				case 6:
				case 7:
					// 0xxxxxxx
					p++;
					str[st++] = (char) c;
					break;
				case 12:
				case 13:
					// 110x xxxx 10xx xxxx
					p += 2;
					if (p > utflen)
						throw new Exception("malformed input: partial character at end");
					char2 = (int) bytes[start + p - 1];
					if ((char2 & 0xC0) != 0x80)
						throw new Exception("malformed input around byte " + p);
					str[st++] = (char) (((c & 0x1F) << 6) | (char2 & 0x3F));
					break;
				case 14:
					// 1110 xxxx 10xx xxxx 10xx xxxx
					p += 3;
					if (p > utflen) {
						throw new Exception("malformed input: partial character at end");
					}
					char2 = (int) bytes[start + p - 2];
					char3 = (int) bytes[start + p - 1];
					if (((char2 & 0xC0) != 0x80) || ((char3 & 0xC0) != 0x80)) {
						throw new Exception("malformed input around byte " + (p - 1));
					}
					str[st++] = (char) (((c & 0x0F) << 12) | ((char2 & 0x3F) << 6)
							| ((char3 & 0x3F) << 0));
					break;
				default:
					throw new Exception("malformed input around byte " + p);
			}
		}
		// The number of chars produced may be less than utflen
		return new String(str, 0, st);
	}
	
	
	/**
	 * Adds a packet length prefix field as header to given packet.
	 * The length prefix field is an unsigned short (2 bytes).
	 * 
	 * @param packet
	 */
	public static byte[] withLengthPrefix(byte[] packet) {
		if (packet == null)
			return null;
		
		int length = packet.length;
		byte[] dest = new byte[2 + length];
		
		putUnsignedShort(length, dest, 0);
		for (int i = 0; i < length; ++i)
			dest[2 + i] = packet[i];
		
		return dest;
	}
}
