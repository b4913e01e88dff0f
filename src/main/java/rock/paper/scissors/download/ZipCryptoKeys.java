/*
 * Implements the traditional ZIP encryption key schedule: a CRC-32 lookup table built once, three
 * rolling keys updated with each byte, and a keystream byte derived from the third key.
 */
package rock.paper.scissors.download;

public final class ZipCryptoKeys {
	public static final int[] crcTable = new int[256];

	static {
		for (int i = 0; i < 256; i++) {
			int r = i;
			for (int j = 0; j < 8; j++) {
				if ((r & 1) == 1) {
					r = (r >>> 1) ^ 0xEDB88320; // Standard CRC-32 poly
				} else {
					r = r >>> 1;
				}

			}
			crcTable[i] = r;
		}
	}

	public final int[] keys = new int[3];
	public final void updateKeys(byte byteValue) {
		keys[0] = crcTable[(keys[0] ^ byteValue) & 0xff] ^ (keys[0] >>> 8);
		keys[1] += keys[0]  & 0xff;
		keys[1] = keys[1] * 134775813 + 1;
		// Feeds the high byte of keys[1] into the CRC step for keys[2].
		keys[2] = crcTable[(keys[2] ^ (byte) (keys[1] >> 24)) & 0xff] ^ (keys[2] >>> 8);
	}

	public final byte decryptByte() {
		final int temp = keys[2] | 2;
		return (byte) ((temp * (temp ^ 1)) >>> 8);
	}
}
