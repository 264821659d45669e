/*
 * LZW-compresses width*height one-byte palette indexes in GIF style to an OutputStream. compress
 * writes the minimum code size byte, then encode matches pixel strings against a dictionary kept
 * in an open-addressed hash. output packs codes of growing width least-significant-bit first, and
 * writeByte/flushChars split the result into length-prefixed blocks before a final 0 byte. Bit
 * accumulator, code width and block buffer are shared fields changed across these calls.
 */
package com.ralsaria.pflotsh.library_a;

import java.io.IOException;
import java.io.OutputStream;

class LzwEncoder {
	private int imgWidth;
	private int imgHeight;
	int initCodeSize;
	private int remaining;
	private int bytePos;
	private byte[] pixels;
	int curAccum;
	int curBits;
	int maxBits;
	int maxMaxCode;
	int[] hashKeys;
	int[] hashCodes;
	int hashSize;
	int maxCode;
	int freeEntry;
	int clearCode;
	int endCode;
	int[] bitMasks;
	byte[] pendingBytes;
	int pendingCount;
	int codeSize;
	private int initBits;
	boolean clearFlag;

	LzwEncoder(int width, int height, byte[] pixels_, int colorDepth) {
		this.clearFlag = false;
		this.maxBits = 12;
		this.maxMaxCode = 4096;
		this.hashKeys = new int[5003];
		this.hashCodes = new int[5003];
		this.hashSize = 5003;
		this.freeEntry = 0;
		this.curAccum = 0;
		this.curBits = 0;
		this.bitMasks = new int[]{0, 1, 3, 7, 15, 31, 63, 127, 255, 511, 1023, 2047, 4095, 8191, 16383, 32767, 65535};
		this.pendingBytes = new byte[256];
		this.imgWidth = width;
		this.imgHeight = height;
		this.pixels = pixels_;
		// At least 2, so colorDepth 1 still starts with 3-bit codes.
		this.initBits = Math.max(2, colorDepth);
	}

	private int nextPixel() {
		if (this.remaining == 0) {
			return -1;
		} else {
			--this.remaining;
			return this.pixels[this.bytePos++] & 255;
		}
	}

	void writeByte(byte c, OutputStream outs) throws IOException {
		this.pendingBytes[this.pendingCount++] = c;
		// Flushing at 254 keeps each length-prefixed block within 255 data bytes.
		if (this.pendingCount >= 254) {
			this.flushChars(outs);
		}

	}

	void resetEncoder(OutputStream outs) throws IOException {
		this.clearHash(this.hashSize);
		this.freeEntry = this.clearCode + 2;
		this.clearFlag = true;
		this.output(this.clearCode, outs);
	}

	void encode(int initCodeSize, OutputStream outs) throws IOException {
		int shiftValue = 0;
		this.initCodeSize = initCodeSize;
		this.clearFlag = false;
		this.codeSize = this.initCodeSize;
		this.maxCode = this.maxCode(this.codeSize);
		// Parsed as 1 << (initCodeSize - 1); initCodeSize 9 gives clear 256, end 257 and first
		// free code 258.
		this.clearCode = 1 << initCodeSize - 1;
		this.endCode = this.clearCode + 1;
		this.freeEntry = this.clearCode + 2;
		this.pendingCount = 0;
		int ent = this.nextPixel();

		int fcode;
		// 5003 doubles four times while under 65536, so hashShift is 4 and c << 4 ^ ent stays
		// below 4096, inside the table.
		for (fcode = this.hashSize; fcode < 65536; fcode *= 2) {
			++shiftValue;
		}

		int hashShift = 8 - shiftValue;
		int hashSizeReg = this.hashSize;
		this.clearHash(hashSizeReg);
		this.output(this.clearCode, outs);

		int c;
		outerLoop:
		while ((c = this.nextPixel()) != -1) {
			// Key for prefix ent plus pixel c; ent is under 4096 = 1 << 12, so each pair gets a
			// distinct key.
			fcode = (c << this.maxBits) + ent;
			int i = c << hashShift ^ ent;
			if (this.hashKeys[i] == fcode) {
				ent = this.hashCodes[i];
				continue;
			}

			// -1 marks an empty slot; on a collision the probe steps back by hashSize - i,
			// wrapping, until it finds the key or an empty slot.
			if (this.hashKeys[i] >= 0) {
				// secondary probe on hash collision
				int disp = hashSizeReg - i;
				if (i == 0) {
					disp = 1;
				}

				do {
					if ((i -= disp) < 0) {
						i += hashSizeReg;
					}

					if (this.hashKeys[i] == fcode) {
						ent = this.hashCodes[i];
						continue outerLoop;
					}
				} while (this.hashKeys[i] >= 0);
			}

			// No match: emit the prefix, start a new string at c, and add the pair unless all 4096
			// codes are used, in which case a clear code resets the dictionary.
			this.output(ent, outs);
			ent = c;
			if (this.freeEntry < this.maxMaxCode) {
				this.hashCodes[i] = this.freeEntry++;
				this.hashKeys[i] = fcode;
			} else {
				this.resetEncoder(outs);
			}
		}

		this.output(ent, outs);
		this.output(this.endCode, outs);
	}

	void compress(OutputStream outs) throws IOException {
		outs.write(this.initBits);
		this.remaining = this.imgWidth * this.imgHeight;
		this.bytePos = 0;
		this.encode(this.initBits + 1, outs);
		outs.write(0);
	}

	void flushChars(OutputStream outs) throws IOException {
		if (this.pendingCount > 0) {
			outs.write(this.pendingCount);
			outs.write(this.pendingBytes, 0, this.pendingCount);
			this.pendingCount = 0;
		}

	}

	void output(int code, OutputStream outs) throws IOException {
		// Keeps only the curBits pending bits and places the code above them; 3 pending plus a
		// 9-bit code makes 12, one byte is written and 4 bits remain.
		this.curAccum &= this.bitMasks[this.curBits];
		if (this.curBits > 0) {
			this.curAccum |= code << this.curBits;
		} else {
			this.curAccum = code;
		}

		for (this.curBits += this.codeSize; this.curBits >= 8; this.curBits -= 8) {
			this.writeByte((byte) (this.curAccum & 255), outs);
			this.curAccum >>= 8;
		}

		// The width grows when the next free code exceeds maxCode; at 12 bits maxCode becomes 4096
		// so it stops growing, and a clear restores the initial width.
		if (this.freeEntry > this.maxCode || this.clearFlag) {
			if (this.clearFlag) {
				this.codeSize = this.initCodeSize;
				this.maxCode = this.maxCode(this.codeSize);
				this.clearFlag = false;
			} else {
				++this.codeSize;
				if (this.codeSize == this.maxBits) {
					this.maxCode = this.maxMaxCode;
				} else {
					this.maxCode = this.maxCode(this.codeSize);
				}
			}
		}

		// The end code drains the last partial byte and flushes the final block.
		if (code == this.endCode) {
			while (this.curBits > 0) {
				this.writeByte((byte) (this.curAccum & 255), outs);
				this.curAccum >>= 8;
				this.curBits -= 8;
			}

			this.flushChars(outs);
		}

	}

	final int maxCode(int nbits) {
		return (1 << nbits) - 1;
	}

	void clearHash(int hsize) {
		for (int i = 0; i < hsize; ++i) {
			this.hashKeys[i] = -1;
		}

	}
}
