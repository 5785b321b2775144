/*
 * Decodes a GIF held in memory into one bitmap per image block, each a snapshot of a shared
 * logical-screen canvas. read() buffers the stream and runs a Parser over the bytes. The Parser
 * walks the header, extensions and image descriptors, LZW-decodes each image with lzwDecode and
 * draws it through the active colour table. The collected frames are published by a single
 * volatile write.
 */
package com.selraren.mobile.jmvclibrary.utils.gif;

import android.graphics.Bitmap;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Decodes a GIF (87a/89a) into full-size ARGB_8888 frames, one per image, each composited on the
 * logical screen (frame offset, global/local colour table, transparency, disposal 0-3, interlace).
 * The area no frame has painted yet is transparent. read() may run on a worker thread while the
 * getters are used elsewhere: the frames of a read are published at its end.
 */
public class GifDecoder {

    /**
     * Also returned for an error after at least one frame, and for a header followed only by the
     * trailer or the end of data.
     */
    public static final int STATUS_OK = 0;
    /** Not a GIF, or broken before the first frame. Frames decoded before an error are kept. */
    public static final int STATUS_FORMAT_ERROR = 1;
    /** The stream was null or could not be read. */
    public static final int STATUS_OPEN_ERROR = 2;

    private static final int MAX_CODES = 4096;

    /**
     * Only ever replaced as a whole, so one read of the field gives a consistent array.
     */
    private volatile Bitmap[] frames = new Bitmap[0];

    /**
     * Reads the whole stream (not closed here) and replaces the frames of any previous read.
     *
     * @return STATUS_OK, STATUS_FORMAT_ERROR or STATUS_OPEN_ERROR
     */
    public int read(InputStream in) {
        // Null and unreadable streams both clear the previous frames.
        if (in == null) {
            frames = new Bitmap[0];
            return STATUS_OPEN_ERROR;
        }
        byte[] data;
        try {
            data = readAll(in);
        } catch (IOException e) {
            frames = new Bitmap[0];
            return STATUS_OPEN_ERROR;
        }
        // Gathered locally and assigned once, so concurrent getters see either the old frames or
        // all of the new ones.
        List<Bitmap> out = new ArrayList<>();
        int status = new Parser(data).decode(out);
        frames = out.toArray(new Bitmap[0]);
        return status;
    }

    /**
     * A new array of the frames in order; callers may replace its elements freely.
     */
    public Bitmap[] getFrames() {
        return frames.clone();
    }

    /**
     * Frame {@code index}, or null when it is out of range.
     */
    public Bitmap getFrame(int index) {
        // One read of the field keeps the bounds check and the element access on the same array.
        Bitmap[] current = frames;
        return index >= 0 && index < current.length ? current[index] : null;
    }

    public int getFrameCount() {
        return frames.length;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.max(in.available(), 16 * 1024));
        byte[] buffer = new byte[16 * 1024];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /** One pass over the bytes of a GIF. */
    private static final class Parser {
        /**
         * The whole GIF file; pos is the cursor that every read helper advances.
         */
        private final byte[] data;
        private int pos;

        private int width;
        private int height;
        /**
         * Null without a global table; an image that then has no local table is a format error.
         */
        private int[] globalTable;

        // graphic control extension for the next image
        private int disposal;
        /**
         * Set by a graphic control extension and reset after each image.
         */
        private boolean transparency;
        private int transIndex;

        Parser(byte[] data) {
            this.data = data;
        }

        int decode(List<Bitmap> out) {
            // Only the signature is checked; setting pos to 6 skips the version bytes.
            if (data.length < 13 || data[0] != 'G' || data[1] != 'I' || data[2] != 'F') {
                return STATUS_FORMAT_ERROR;
            }
            pos = 6;
            width = readShort();
            height = readShort();
            int packed = readByte();
            pos += 2; // background colour index, pixel aspect ratio
            if (width <= 0 || height <= 0) {
                return STATUS_FORMAT_ERROR;
            }
            if ((packed & 0x80) != 0) {
                // The low three bits n give 2^(n+1) entries: 0 gives 2, 7 gives 256.
                globalTable = readColorTable(2 << (packed & 7));
                if (globalTable == null) {
                    return STATUS_FORMAT_ERROR;
                }
            }

            // Zero-filled, i.e. fully transparent, so areas no frame has painted stay transparent.
            int[] canvas = new int[width * height];
            int[] saved = null;
            int prevDisposal = 0;
            int[] prevRect = null;
            boolean error = false;
            loop:
            while (pos < data.length) {
                int block = readByte();
                switch (block) {
                    case 0x21:
                        if (!readExtension()) {
                            error = true;
                            break loop;
                        }
                        break;
                    case 0x2C: {
                        if (pos + 9 > data.length) {
                            error = true;
                            break loop;
                        }
                        int ix = readShort();
                        int iy = readShort();
                        int iw = readShort();
                        int ih = readShort();
                        int imagePacked = readByte();
                        int[] table = globalTable;
                        if ((imagePacked & 0x80) != 0) {
                            table = readColorTable(2 << (imagePacked & 7));
                        }
                        byte[] indices = new byte[iw * ih];
                        // A missing colour table or truncated LZW data stops decoding; frames
                        // already added are kept.
                        int count = table == null ? -1 : decodeImageData(indices);
                        if (count < 0) {
                            error = true;
                            break loop;
                        }

                        // undo the previous frame as its disposal asks
                        if (prevDisposal == 2 && prevRect != null) {
                            // Disposal 2 clears the previous image's rectangle to transparent and
                            // 3 restores the canvas saved before it was drawn; other values leave
                            // it as drawn.
                            clearRect(canvas, prevRect);
                        } else if (prevDisposal == 3 && saved != null) {
                            System.arraycopy(saved, 0, canvas, 0, canvas.length);
                        }
                        // Taken before drawing, so a later restore removes exactly this image.
                        if (disposal == 3) {
                            if (saved == null) {
                                saved = new int[canvas.length];
                            }
                            System.arraycopy(canvas, 0, saved, 0, canvas.length);
                        }
                        draw(canvas, table, indices, count, ix, iy, iw, ih, (imagePacked & 0x40) != 0);
                        out.add(Bitmap.createBitmap(canvas, width, height, Bitmap.Config.ARGB_8888));

                        prevDisposal = disposal;
                        prevRect = new int[]{ix, iy, iw, ih};
                        // An image without its own control extension thus gets disposal 0 and no
                        // transparency.
                        disposal = 0;
                        transparency = false;
                        break;
                    }
                    case 0x3B:
                        break loop;
                    default:
                        error = true;
                        break loop;
                }
            }
            // Running out of bytes without a trailer also counts as success when no error was hit.
            return error && out.isEmpty() ? STATUS_FORMAT_ERROR : STATUS_OK;
        }

        private boolean readExtension() {
            if (pos >= data.length) {
                return false;
            }
            int label = readByte();
            // The control block's packed flags, delay and transparent index follow its size byte;
            // the delay is ignored. Packed 0x09, for example, gives disposal 2 with transparency
            // on.
            if (label == 0xF9 && pos + 5 < data.length && (data[pos] & 0xff) >= 4) {
                int start = pos + 1;
                int packed = data[start] & 0xff;
                disposal = (packed >> 2) & 7;
                transparency = (packed & 1) != 0;
                transIndex = data[start + 3] & 0xff;
            }
            // pos still points at the size byte, so the control block's body is skipped as an
            // ordinary sub-block, like the body of every other extension.
            return skipSubBlocks();
        }

        private boolean skipSubBlocks() {
            while (pos < data.length) {
                int size = readByte();
                if (size == 0) {
                    return true;
                }
                pos += size;
            }
            return false;
        }

        private int[] readColorTable(int size) {
            if (pos + size * 3 > data.length) {
                return null;
            }
            // Always 256 entries, so every 8-bit index is in range; index 7 in a 4-colour table
            // reads as opaque black.
            int[] table = new int[256];
            for (int i = 0; i < 256; i++) {
                table[i] = 0xFF000000; // indices past the table show black
            }
            for (int i = 0; i < size; i++) {
                int r = data[pos++] & 0xff;
                int g = data[pos++] & 0xff;
                int b = data[pos++] & 0xff;
                table[i] = 0xFF000000 | (r << 16) | (g << 8) | b;
            }
            return table;
        }

        /**
         * LZW-decodes the image's sub-blocks into {@code out}.
         *
         * @return the number of pixels decoded (short data leaves the rest undrawn), -1 if the
         * code size is invalid or the data ends early
         */
        private int decodeImageData(byte[] out) {
            if (pos >= data.length) {
                return -1;
            }
            int minCodeSize = readByte();
            // Code size 12 would put the clear code at 4096, outside the code tables; 0 is
            // rejected too.
            if (minCodeSize < 1 || minCodeSize > 11) {
                return -1;
            }
            // join the sub-blocks
            ByteArrayOutputStream joined = new ByteArrayOutputStream();
            while (true) {
                if (pos >= data.length) {
                    return -1;
                }
                int size = readByte();
                if (size == 0) {
                    break;
                }
                // A last sub-block cut short is taken as far as it goes, but the missing
                // terminator then returns -1.
                int n = Math.min(size, data.length - pos);
                joined.write(data, pos, n);
                pos += n;
            }
            return lzwDecode(joined.toByteArray(), minCodeSize, out);
        }

        private void draw(int[] canvas, int[] table, byte[] indices, int count,
                          int ix, int iy, int iw, int ih, boolean interlaced) {
            int pass = 0;
            int step = 8;
            int row = 0;
            for (int i = 0; i < ih; i++) {
                int line = i;
                if (interlaced) {
                    // Four passes: every 8th row from 0, every 8th from 4, every 4th from 2, every
                    // 2nd from 1; passes that start past the image are skipped. For ih = 5 the
                    // rows are 0, 4, 2, 1, 3.
                    while (row >= ih && pass < 3) {
                        pass++;
                        row = pass == 1 ? 4 : pass == 2 ? 2 : 1;
                        step = pass == 1 ? 8 : pass == 2 ? 4 : 2;
                    }
                    line = row;
                    row += step;
                }
                int y = iy + line;
                if (y >= height) {
                    continue;
                }
                int src = i * iw;
                int dst = y * width;
                for (int x = 0; x < iw; x++, src++) {
                    int cx = ix + x;
                    // Pixels past the decoded count end drawing, leaving the rest of the canvas
                    // unchanged.
                    if (src >= count) {
                        return;
                    }
                    if (cx >= width) {
                        continue;
                    }
                    int index = indices[src] & 0xff;
                    // Transparent pixels keep what earlier frames left there.
                    if (transparency && index == transIndex) {
                        continue;
                    }
                    canvas[dst + cx] = table[index];
                }
            }
        }

        private void clearRect(int[] canvas, int[] rect) {
            // Clamped because an image rectangle may reach past the logical screen; offsets are
            // read unsigned, so the start is never negative.
            int right = Math.min(width, rect[0] + rect[2]);
            int bottom = Math.min(height, rect[1] + rect[3]);
            for (int y = rect[1]; y < bottom; y++) {
                for (int x = rect[0]; x < right; x++) {
                    canvas[y * width + x] = 0;
                }
            }
        }

        private int readByte() {
            // Yields 0 past the end instead of throwing; callers that need real bytes check the
            // length first.
            return pos < data.length ? data[pos++] & 0xff : 0;
        }

        private int readShort() {
            int lo = readByte();
            return lo | (readByte() << 8);
        }
    }

    /**
     * GIF-flavoured LZW (variable code size up to 12 bits, clear and end codes).
     *
     * @return pixels written to {@code out}
     */
    static int lzwDecode(byte[] in, int minCodeSize, byte[] out) {
        // For minCodeSize 8: clear is 256, end 257, the first free code 258, and codes start 9
        // bits wide.
        int clear = 1 << minCodeSize;
        int end = clear + 1;
        int codeSize = minCodeSize + 1;
        int codeMask = (1 << codeSize) - 1;
        int available = clear + 2;
        int oldCode = -1;
        int first = 0;
        short[] prefix = new short[MAX_CODES];
        byte[] suffix = new byte[MAX_CODES];
        // One slot more than the code space, because the KwKwK case pushes an extra character
        // before a chain walk.
        byte[] stack = new byte[MAX_CODES + 1];
        for (int i = 0; i < clear; i++) {
            suffix[i] = (byte) i;
        }

        int written = 0;
        int bits = 0;
        int datum = 0;
        int inPos = 0;
        while (written < out.length) {
            while (bits < codeSize) {
                if (inPos >= in.length) {
                    return written;
                }
                // New bytes go above the leftover bits, so codes are read least-significant bit
                // first.
                datum |= (in[inPos++] & 0xff) << bits;
                bits += 8;
            }
            int code = datum & codeMask;
            datum >>>= codeSize;
            bits -= codeSize;

            if (code == clear) {
                codeSize = minCodeSize + 1;
                codeMask = (1 << codeSize) - 1;
                available = clear + 2;
                oldCode = -1;
                continue;
            }
            if (code == end) {
                break;
            }
            // The first code after a clear must be a literal and is emitted directly.
            if (oldCode == -1) {
                if (code >= clear) {
                    break; // corrupt
                }
                out[written++] = suffix[code];
                oldCode = code;
                first = code;
                continue;
            }
            int inCode = code;
            int top = 0;
            // A code equal to the next free slot (KwKwK) means the previous string plus its own
            // first character, pushed first so it comes out last; any higher code is corrupt.
            if (code >= available) {
                if (code > available) {
                    break; // corrupt
                }
                stack[top++] = (byte) first;
                code = oldCode;
            }
            while (code >= clear) {
                stack[top++] = suffix[code];
                code = prefix[code];
            }
            first = suffix[code] & 0xff;
            stack[top++] = (byte) first;

            if (available < MAX_CODES) {
                // The new entry is the previous string plus the first character of the current
                // one.
                prefix[available] = (short) oldCode;
                suffix[available] = (byte) first;
                available++;
                // Widens when the next free code reaches a power of two: at 9 bits, available
                // becoming 512 gives codeSize 10 and codeMask 1023. At 4096 entries the table
                // stops growing until a clear.
                if ((available & codeMask) == 0 && available < MAX_CODES) {
                    codeSize++;
                    codeMask += available;
                }
            }
            oldCode = inCode;
            while (top > 0 && written < out.length) {
                out[written++] = stack[--top];
            }
        }
        // Under out.length when the input runs out or an end or corrupt code stops decoding.
        return written;
    }
}
