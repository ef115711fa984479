/*
 * Small stand-in for the ALAC (Apple Lossless) decoder library com.beatofthedrum.alacdecoder,
 * written for this project from its caller (AlacFrameCore) and the ALAC format, with only the
 * members the caller uses: create, setAlacInfo and decodeFrame. Decodes mono (SCE) and stereo
 * (CPE) packets of 16- or 24-bit audio, compressed or uncompressed (escape) frames.
 */
package com.beatofthedrum.alacdecoder;

public final class AlacFile {
    private static final int ID_SCE = 0, ID_CPE = 1, ID_DSE = 4, ID_FIL = 6, ID_END = 7;

    private final int bitDepth;
    private final int channels;
    private int frameLength;
    private int pb, mb, kb;

    private int[][] predictor = new int[2][0];
    private int[][] residual = new int[2][0];
    private int[] shiftBuffer = new int[0];

    private byte[] in;
    private int bitPos;

    private AlacFile(int bitDepth, int channels) {
        this.bitDepth = bitDepth;
        this.channels = channels;
    }

    public static AlacFile create(int bitDepth, int channels) {
        if ((bitDepth != 16 && bitDepth != 24) || channels < 1 || channels > 2) {
            throw new IllegalArgumentException("Unsupported ALAC format");
        }
        return new AlacFile(bitDepth, channels);
    }

    /** info[24..47] holds the 24-byte ALACSpecificConfig, one byte (0-255) per entry. */
    public void setAlacInfo(int[] info) {
        int c = 24;
        frameLength = (info[c] << 24) | (info[c + 1] << 16) | (info[c + 2] << 8) | info[c + 3];
        if (info[c + 5] != bitDepth || info[c + 9] != channels || frameLength <= 0) {
            throw new IllegalArgumentException("ALAC config does not match decoder");
        }
        pb = info[c + 6];
        mb = info[c + 7];
        kb = info[c + 8];
        for (int ch = 0; ch < 2; ch++) {
            predictor[ch] = new int[frameLength];
            residual[ch] = new int[frameLength];
        }
        shiftBuffer = new int[frameLength * 2];
    }

    /**
     * Decodes one packet into interleaved samples: one sample per int for 16-bit audio, one
     * byte per int of packed little-endian 24-bit samples otherwise. Returns the PCM byte count.
     */
    public int decodeFrame(byte[] input, int[] output, int capacity) {
        in = input;
        bitPos = 0;
        int produced = -1;
        while (true) {
            int tag = read(3);
            if (tag == ID_END) break;
            if (tag == ID_SCE || tag == ID_CPE) {
                int elementChannels = tag == ID_CPE ? 2 : 1;
                if (elementChannels != channels || produced >= 0) {
                    throw new IllegalStateException("Unexpected ALAC element");
                }
                produced = decodeElement(elementChannels, output, capacity);
            } else if (tag == ID_FIL) {
                int count = read(4);
                if (count == 15) count += read(8) - 1;
                skip(count * 8);
            } else if (tag == ID_DSE) {
                read(4); // element instance tag
                boolean align = read(1) == 1;
                int count = read(8);
                if (count == 255) count += read(8);
                if (align) bitPos = (bitPos + 7) & ~7;
                skip(count * 8);
            } else {
                throw new IllegalStateException("Unsupported ALAC element " + tag);
            }
        }
        if (produced < 0) throw new IllegalStateException("ALAC packet holds no audio");
        return produced;
    }

    private int decodeElement(int chans, int[] output, int capacity) {
        read(4); // element instance tag
        if (read(12) != 0) throw new IllegalStateException("Bad ALAC frame header");
        boolean partial = read(1) == 1;
        int bytesShifted = read(2);
        boolean escape = read(1) == 1;
        int numSamples = frameLength;
        if (partial) {
            numSamples = read(32);
            if (numSamples <= 0 || numSamples > frameLength) {
                throw new IllegalStateException("Bad ALAC sample count");
            }
        }
        int bytesOut = numSamples * chans * (bitDepth / 8);
        int slots = bitDepth == 16 ? numSamples * chans : bytesOut;
        if (slots > capacity || slots > output.length) {
            throw new IllegalArgumentException("ALAC output buffer too small");
        }
        int mixBits = 0, mixRes = 0, shift = 0;
        if (!escape) {
            if (bytesShifted == 3) throw new IllegalStateException("Bad ALAC shift");
            shift = bytesShifted * 8;
            int chanBits = bitDepth - shift + chans - 1;
            mixBits = read(8);
            mixRes = (byte) read(8);
            int[] mode = new int[chans], denShift = new int[chans], pbFactor = new int[chans];
            int[][] coefs = new int[chans][];
            for (int ch = 0; ch < chans; ch++) {
                mode[ch] = read(4);
                denShift[ch] = read(4);
                pbFactor[ch] = read(3);
                coefs[ch] = new int[read(5)];
                for (int i = 0; i < coefs[ch].length; i++) coefs[ch][i] = (short) read(16);
            }
            if (shift != 0) {
                for (int i = 0; i < numSamples * chans; i++) shiftBuffer[i] = read(shift);
            }
            for (int ch = 0; ch < chans; ch++) {
                decodeResiduals(residual[ch], numSamples, (pb * pbFactor[ch]) >> 2, chanBits);
                if (mode[ch] != 0) {
                    // Second-order mode: undo the extra first-difference stage before the filter.
                    predict(residual[ch], residual[ch], numSamples, null, 31, chanBits, 0);
                }
                predict(residual[ch], predictor[ch], numSamples, coefs[ch], coefs[ch].length,
                        chanBits, denShift[ch]);
            }
        } else {
            int sign = 32 - bitDepth;
            for (int i = 0; i < numSamples; i++) {
                for (int ch = 0; ch < chans; ch++) predictor[ch][i] = (read(bitDepth) << sign) >> sign;
            }
        }
        int[] u = predictor[0], v = predictor[1];
        int bytes = bitDepth / 8;
        for (int i = 0; i < numSamples; i++) {
            for (int ch = 0; ch < chans; ch++) {
                int value;
                if (chans == 1) {
                    value = u[i];
                } else if (mixRes != 0) {
                    int left = u[i] + v[i] - ((mixRes * v[i]) >> mixBits);
                    value = ch == 0 ? left : left - v[i];
                } else {
                    value = ch == 0 ? u[i] : v[i];
                }
                if (shift != 0) value = (value << shift) | shiftBuffer[i * chans + ch];
                int index = i * chans + ch;
                if (bytes == 2) {
                    output[index] = value;
                } else {
                    output[index * 3] = value & 0xff;
                    output[index * 3 + 1] = (value >>> 8) & 0xff;
                    output[index * 3 + 2] = (value >>> 16) & 0xff;
                }
            }
        }
        return bytesOut;
    }

    /** Adaptive Golomb-Rice decoding of one channel's residuals. */
    private void decodeResiduals(int[] out, int numSamples, int pbScaled, int chanBits) {
        int history = mb;
        int zeroMode = 0;
        int c = 0;
        while (c < numSamples) {
            int k = 31 - Integer.numberOfLeadingZeros((history >>> 9) + 3);
            if (k > kb) k = kb;
            int n = readRice(k, chanBits);
            int coded = n + zeroMode;
            out[c++] = (coded & 1) != 0 ? -((coded + 1) >>> 1) : coded >>> 1;
            history = pbScaled * coded + history - ((pbScaled * history) >>> 9); // unsigned 32-bit
            if (n > 0xffff) history = 0xffff;
            zeroMode = 0;
            if (Integer.compareUnsigned(history << 2, 512) < 0 && c < numSamples) {
                k = Integer.numberOfLeadingZeros(history) - 24 + ((history + 16) >> 6);
                int run = readRice(k, 16);
                if (run > numSamples - c) throw new IllegalStateException("ALAC zero run too long");
                for (int i = 0; i < run; i++) out[c++] = 0;
                zeroMode = run < 0xffff ? 1 : 0;
                history = 0;
            }
        }
    }

    /** Unary prefix (escape after nine ones to a raw value of escapeBits), then a k-bit suffix. */
    private int readRice(int k, int escapeBits) {
        int prefix = 0;
        while (prefix < 9 && read(1) == 1) prefix++;
        if (prefix == 9) return read(escapeBits);
        if (k <= 1) return prefix;
        int m = (1 << k) - 1;
        int v = read(k - 1);
        if (v == 0) return prefix * m;
        v = (v << 1) | read(1);
        return prefix * m + v - 1;
    }

    /** Adaptive FIR predictor with sign-based coefficient update; 31 coefficients = first difference. */
    private static void predict(int[] err, int[] out, int num, int[] coefs, int numActive, int chanBits,
            int denShift) {
        int chanShift = 32 - chanBits;
        if (num == 0) return;
        out[0] = err[0];
        if (numActive == 0) {
            System.arraycopy(err, 0, out, 0, num);
            return;
        }
        if (numActive == 31) {
            int prev = out[0];
            for (int j = 1; j < num; j++) {
                prev = ((err[j] + prev) << chanShift) >> chanShift;
                out[j] = prev;
            }
            return;
        }
        int warm = Math.min(numActive + 1, num);
        for (int j = 1; j < warm; j++) out[j] = ((err[j] + out[j - 1]) << chanShift) >> chanShift;
        int denHalf = denShift == 0 ? 0 : 1 << (denShift - 1);
        for (int j = numActive + 1; j < num; j++) {
            int top = out[j - numActive - 1];
            int sum = 0;
            for (int k = 0; k < numActive; k++) sum += coefs[k] * (out[j - 1 - k] - top);
            int del = err[j];
            int del0 = del;
            del += top + ((sum + denHalf) >> denShift);
            out[j] = (del << chanShift) >> chanShift;
            if (del0 > 0) {
                for (int k = numActive - 1; k >= 0; k--) {
                    int dd = top - out[j - 1 - k];
                    int sgn = Integer.signum(dd);
                    coefs[k] -= sgn;
                    del0 -= (numActive - k) * ((sgn * dd) >> denShift);
                    if (del0 <= 0) break;
                }
            } else if (del0 < 0) {
                for (int k = numActive - 1; k >= 0; k--) {
                    int dd = top - out[j - 1 - k];
                    int sgn = Integer.signum(dd);
                    coefs[k] += sgn;
                    del0 -= (numActive - k) * ((-sgn * dd) >> denShift);
                    if (del0 >= 0) break;
                }
            }
        }
    }

    private int read(int n) {
        if (n == 0) return 0;
        if (bitPos + n > in.length * 8) throw new IllegalStateException("ALAC packet truncated");
        long acc = 0;
        int end = bitPos + n;
        int first = bitPos >>> 3, last = (end - 1) >>> 3;
        for (int i = first; i <= last; i++) acc = (acc << 8) | (in[i] & 0xff);
        acc >>>= (last + 1) * 8 - end;
        bitPos = end;
        return (int) (acc & ((1L << n) - 1));
    }

    private void skip(int n) {
        if (bitPos + n > in.length * 8) throw new IllegalStateException("ALAC packet truncated");
        bitPos += n;
    }
}
