package com.selraren.mobile.jmvclibrary.utils.gif;

import android.graphics.Bitmap;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.List;

/**
 * Writes frames as an animated GIF89a: each frame gets its own colour table (its exact colours
 * when it has at most 256, else a median-cut palette with nearest-colour mapping), pixels with
 * alpha below 128 become transparent.
 */
public final class GifEncoder {

    /** Frame delay used when 0 is passed, in 1/100 s (80 ms). */
    public static final int DEFAULT_DELAY = 8;

    private GifEncoder() {
    }

    /**
     * Encodes {@code frames} in order into {@code path} (parent folders are made). Blocking.
     *
     * @param delay    delay of every frame in 1/100 s; 0 means {@link #DEFAULT_DELAY}, so 16 plays
     *                 at half and 32 at a quarter of the default speed
     * @param repeat   true loops forever (NETSCAPE2.0 block), false plays once
     * @param listener gets the percent done (0..100] after each frame, on this thread; may be null
     * @throws IOException              when the file can't be written
     * @throws IllegalArgumentException when there is no frame
     */
    public static void encode(List<Bitmap> frames, String path, int delay, boolean repeat,
                              OnProgressChangedListener listener) throws IOException {
        if (frames == null || frames.isEmpty()) {
            throw new IllegalArgumentException("no frame to encode");
        }
        File file = new File(path);
        File parent = file.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs() && !parent.exists()) {
            throw new IOException("can't create " + parent);
        }
        int frameDelay = delay > 0 ? Math.min(delay, 0xFFFF) : DEFAULT_DELAY;
        Bitmap firstFrame = frames.get(0);
        int width = firstFrame.getWidth();
        int height = firstFrame.getHeight();
        try (OutputStream out = new BufferedOutputStream(new FileOutputStream(file))) {
            writeAscii(out, "GIF89a");
            writeShort(out, width);
            writeShort(out, height);
            out.write(0x70); // no global table, 8-bit colour resolution
            out.write(0);    // background index
            out.write(0);    // aspect ratio
            if (repeat) {
                out.write(0x21);
                out.write(0xFF);
                out.write(11);
                writeAscii(out, "NETSCAPE2.0");
                out.write(3);
                out.write(1);
                writeShort(out, 0); // loop forever
                out.write(0);
            }
            int total = frames.size();
            int[] pixels = null;
            for (int i = 0; i < total; i++) {
                Bitmap frame = frames.get(i);
                int fw = Math.min(width, frame.getWidth());
                int fh = Math.min(height, frame.getHeight());
                if (pixels == null || pixels.length < fw * fh) {
                    pixels = new int[fw * fh];
                }
                frame.getPixels(pixels, 0, fw, 0, 0, fw, fh);
                writeFrame(out, GifQuantizer.quantize(pixels, fw * fh), fw, fh, frameDelay);
                if (listener != null) {
                    listener.onProgressChanged((i + 1) * 100f / total);
                }
            }
            out.write(0x3B);
        }
    }

    static void writeFrame(OutputStream out, GifQuantizer.Result q, int w, int h, int delay)
            throws IOException {
        boolean transparent = q.transparentIndex >= 0;
        // graphic control: every frame is whole, so it is cleared afterwards (disposal 2) and the
        // holes of the next frame show nothing of this one
        out.write(0x21);
        out.write(0xF9);
        out.write(4);
        out.write((2 << 2) | (transparent ? 1 : 0));
        writeShort(out, delay);
        out.write(transparent ? q.transparentIndex : 0);
        out.write(0);

        int tableBits = 1;
        while ((1 << tableBits) < q.size) {
            tableBits++;
        }
        out.write(0x2C);
        writeShort(out, 0);
        writeShort(out, 0);
        writeShort(out, w);
        writeShort(out, h);
        out.write(0x80 | (tableBits - 1)); // local table, not interlaced
        for (int i = 0; i < (1 << tableBits); i++) {
            int c = i < q.size ? q.palette[i] : 0;
            out.write((c >> 16) & 0xff);
            out.write((c >> 8) & 0xff);
            out.write(c & 0xff);
        }
        lzwEncode(out, q.indices, w * h, Math.max(2, tableBits));
    }

    /**
     * GIF LZW: writes the minimum code size, the data sub-blocks and the block terminator.
     */
    static void lzwEncode(OutputStream out, byte[] indices, int count, int minCodeSize)
            throws IOException {
        out.write(minCodeSize);
        BitWriter writer = new BitWriter(out);
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int next = clear + 2;
        // open addressing: key (prefix << 8 | byte) + 1, value code
        int[] keys = new int[8192];
        int[] values = new int[8192];

        writer.write(clear, codeSize);
        int prefix = indices[0] & 0xff;
        for (int i = 1; i < count; i++) {
            int k = indices[i] & 0xff;
            int key = ((prefix << 8) | k) + 1;
            int slot = (key * 0x9E3779B1 >>> 19);
            int found = -1;
            while (keys[slot] != 0) {
                if (keys[slot] == key) {
                    found = values[slot];
                    break;
                }
                slot = (slot + 1) & 8191;
            }
            if (found >= 0) {
                prefix = found;
                continue;
            }
            writer.write(prefix, codeSize);
            // the decoder widens its codes when its table reaches 1 << codeSize
            if (next >= (1 << codeSize) && codeSize < 12) {
                codeSize++;
            }
            if (next < 4096) {
                keys[slot] = key;
                values[slot] = next++;
            } else {
                writer.write(clear, codeSize);
                codeSize = minCodeSize + 1;
                next = clear + 2;
                Arrays.fill(keys, 0);
            }
            prefix = k;
        }
        writer.write(prefix, codeSize);
        if (next >= (1 << codeSize) && codeSize < 12) {
            codeSize++;
        }
        writer.write(end, codeSize);
        writer.finish();
    }

    /** Packs codes LSB first into sub-blocks of up to 255 bytes. */
    private static final class BitWriter {
        private final OutputStream out;
        private final byte[] block = new byte[255];
        private int blockSize;
        private int bits;
        private int datum;

        BitWriter(OutputStream out) {
            this.out = out;
        }

        void write(int code, int size) throws IOException {
            datum |= code << bits;
            bits += size;
            while (bits >= 8) {
                put(datum & 0xff);
                datum >>>= 8;
                bits -= 8;
            }
        }

        void finish() throws IOException {
            if (bits > 0) {
                put(datum & 0xff);
                bits = 0;
                datum = 0;
            }
            flush();
            out.write(0);
        }

        private void put(int b) throws IOException {
            block[blockSize++] = (byte) b;
            if (blockSize == 255) {
                flush();
            }
        }

        private void flush() throws IOException {
            if (blockSize > 0) {
                out.write(blockSize);
                out.write(block, 0, blockSize);
                blockSize = 0;
            }
        }
    }

    private static void writeShort(OutputStream out, int value) throws IOException {
        out.write(value & 0xff);
        out.write((value >> 8) & 0xff);
    }

    private static void writeAscii(OutputStream out, String s) throws IOException {
        for (int i = 0; i < s.length(); i++) {
            out.write(s.charAt(i));
        }
    }
}
