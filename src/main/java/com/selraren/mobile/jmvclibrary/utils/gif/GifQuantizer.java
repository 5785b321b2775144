/*
 * Turns a frame's ARGB pixels into a palette plus one byte index per pixel. quantize first tries
 * exact, which collects the frame's colours in a small hash set, and falls back to medianCut when
 * there are too many. Both skip pixels with alpha under 128, which quantize then points at a black
 * entry appended last. medianCut buckets colours by the top five bits of each channel, splits Box
 * ranges of the bucket list until the colour budget is used, averages each box into a palette
 * entry and maps each bucket to its nearest entry.
 */
package com.selraren.mobile.jmvclibrary.utils.gif;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Reduces ARGB pixels to an indexed image of at most 256 colours for {@link GifEncoder}.
 * Exact colours are kept when there are few enough; otherwise a median cut over a 5-bit-per-channel
 * histogram picks the palette and every colour maps to its nearest entry.
 */
final class GifQuantizer {

    /**
     * The palette has room for 256 entries so that quantize can append the transparent entry at
     * index size. indices holds one palette index per pixel, read as unsigned. transparentIndex
     * stays -1 when no pixel is transparent.
     */
    static final class Result {
        int[] palette;   // 0xRRGGBB
        int size;
        byte[] indices;
        int transparentIndex = -1;
    }

    private GifQuantizer() {
    }

    /**
     * Only the first count entries of argb are read. Any transparent pixel lowers the budget to
     * 255, so the appended entry still fits: 255 opaque colours plus transparent gives size 256.
     */
    static Result quantize(int[] argb, int count) {
        boolean hasTransparent = false;
        for (int i = 0; i < count; i++) {
            if ((argb[i] >>> 24) < 128) {
                hasTransparent = true;
                break;
            }
        }
        int maxColors = hasTransparent ? 255 : 256;
        Result result = exact(argb, count, maxColors);
        if (result == null) {
            result = medianCut(argb, count, maxColors);
        }
        if (hasTransparent) {
            // the transparent entry goes last
            result.transparentIndex = result.size;
            // Transparent pixels still hold index 0 from exact or medianCut; the loop below moves
            // them to this entry.
            result.palette[result.size++] = 0;
            // Index 255 becomes byte -1, which reads back as 255 when treated as unsigned.
            byte t = (byte) result.transparentIndex;
            for (int i = 0; i < count; i++) {
                if ((argb[i] >>> 24) < 128) {
                    result.indices[i] = t;
                }
            }
        }
        return result;
    }

    /** The frame's own colours, or null when there are more than maxColors. */
    private static Result exact(int[] argb, int count, int maxColors) {
        // open addressing set of rgb + 1 -> index
        int[] keys = new int[1024];
        // A zero key marks an empty slot, which is why black (rgb 0) is stored as key 1. 1024
        // slots for at most 256 colours keeps probe chains short.
        int[] values = new int[1024];
        int[] palette = new int[256];
        int size = 0;
        byte[] indices = new byte[count];
        // No 24-bit colour equals -1, so the first opaque pixel always hashes. Runs of one colour
        // then reuse lastIndex without probing.
        int lastRgb = -1;
        int lastIndex = 0;
        for (int i = 0; i < count; i++) {
            int c = argb[i];
            if ((c >>> 24) < 128) {
                // Skipped pixels keep index 0 until quantize overwrites them.
                continue;
            }
            int rgb = c & 0xFFFFFF;
            if (rgb != lastRgb) {
                int key = rgb + 1;
                // The multiply spreads the key, and the unsigned shift keeps its top 10 bits,
                // giving a slot from 0 to 1023.
                int slot = (key * 0x9E3779B1) >>> 22;
                while (keys[slot] != 0 && keys[slot] != key) {
                    // Linear probing wraps at the table end. It always finds an empty slot because
                    // at most 256 of the 1024 slots are filled.
                    slot = (slot + 1) & 1023;
                }
                if (keys[slot] == 0) {
                    // A new colour past the budget abandons this path; for example, the 257th
                    // colour of an opaque frame makes quantize use medianCut.
                    if (size == maxColors) {
                        return null;
                    }
                    keys[slot] = key;
                    values[slot] = size;
                    palette[size++] = rgb;
                }
                lastRgb = rgb;
                lastIndex = values[slot];
            }
            indices[i] = (byte) lastIndex;
        }
        Result result = new Result();
        result.palette = palette;
        result.size = Math.max(size, 1); // an all-transparent frame still needs one colour
        result.indices = indices;
        return result;
    }

    private static Result medianCut(int[] argb, int count, int maxColors) {
        // There is one bucket per 15-bit key. The per-bucket sums let each bucket's mean colour
        // stand for its pixels.
        int[] hist = new int[32768];
        long[] sumR = new long[32768];
        long[] sumG = new long[32768];
        long[] sumB = new long[32768];
        for (int i = 0; i < count; i++) {
            int c = argb[i];
            if ((c >>> 24) < 128) {
                continue;
            }
            int r = (c >> 16) & 0xff;
            int g = (c >> 8) & 0xff;
            int b = c & 0xff;
            int key = key(r, g, b);
            hist[key]++;
            sumR[key] += r;
            sumG[key] += g;
            sumB[key] += b;
        }
        int distinct = 0;
        for (int h : hist) {
            if (h > 0) {
                distinct++;
            }
        }
        // keys lists the non-empty buckets in ascending order. Each Box owns a disjoint range of
        // it, and split reorders entries only inside its own range.
        int[] keys = new int[distinct];
        int n = 0;
        for (int k = 0; k < 32768; k++) {
            if (hist[k] > 0) {
                keys[n++] = k;
            }
        }

        List<Box> boxes = new ArrayList<>();
        boxes.add(new Box(keys, hist, 0, distinct));
        // Each round splits the highest-scoring box, adding one box per round until maxColors is
        // reached or no box can be split.
        while (boxes.size() < maxColors) {
            Box best = null;
            long bestScore = 0;
            for (Box box : boxes) {
                long score = box.score();
                // Because the comparison is strict against a start of 0, a box that scores 0 is
                // never chosen.
                if (score > bestScore) {
                    bestScore = score;
                    best = box;
                }
            }
            if (best == null) {
                break; // every box holds a single histogram colour
            }
            // split shrinks best in place to its lower half, and the returned upper half is
            // appended.
            boxes.add(best.split(keys, hist));
        }

        Result result = new Result();
        result.palette = new int[256];
        for (Box box : boxes) {
            long r = 0;
            long g = 0;
            long b = 0;
            long total = 0;
            // Each entry is the pixel-weighted mean of its box. For example, 3 pixels with red
            // summing to 300 plus 1 pixel of red 40 give red 340 / 4 = 85.
            for (int i = box.from; i < box.to; i++) {
                int k = keys[i];
                r += sumR[k];
                g += sumG[k];
                b += sumB[k];
                total += hist[k];
            }
            result.palette[result.size++] = total == 0 ? 0
                    : (int) (r / total) << 16 | (int) (g / total) << 8 | (int) (b / total);
        }

        // nearest palette entry per histogram colour, computed once per colour in use
        int[] map = new int[32768];
        Arrays.fill(map, -1);
        result.indices = new byte[count];
        for (int i = 0; i < count; i++) {
            int c = argb[i];
            if ((c >>> 24) < 128) {
                continue;
            }
            int key = key((c >> 16) & 0xff, (c >> 8) & 0xff, c & 0xff);
            int index = map[key];
            if (index < 0) {
                int h = hist[key];
                // The bucket's mean colour is matched, not the pixel's own colour, so all pixels
                // in one bucket share an index. h is at least 1 because this pixel was counted
                // into the bucket.
                index = nearest(result.palette, result.size,
                        (int) (sumR[key] / h), (int) (sumG[key] / h), (int) (sumB[key] / h));
                map[key] = index;
            }
            result.indices[i] = (byte) index;
        }
        return result;
    }

    private static int key(int r, int g, int b) {
        // Keeps the top five bits of each channel. For example, (200, 100, 50) gives 25 << 10 | 12
        // << 5 | 6 = 25990.
        return (r >> 3) << 10 | (g >> 3) << 5 | (b >> 3);
    }

    private static int nearest(int[] palette, int size, int r, int g, int b) {
        int best = 0;
        int bestDistance = Integer.MAX_VALUE;
        for (int i = 0; i < size; i++) {
            int c = palette[i];
            int dr = ((c >> 16) & 0xff) - r;
            int dg = ((c >> 8) & 0xff) - g;
            int db = (c & 0xff) - b;
            // Squared distance weighted 2, 4 and 3 for red, green and blue. A difference of (10,
            // 5, 0) gives 200 + 100 = 300. On a tie, the strict < keeps the lower index.
            int d = dr * dr * 2 + dg * dg * 4 + db * db * 3;
            if (d < bestDistance) {
                bestDistance = d;
                best = i;
            }
        }
        return best;
    }

    /** A range [from, to) of the histogram key array. */
    private static final class Box {
        int from;
        int to;
        /**
         * population is the pixel count over the range. axis and range describe the channel with
         * the widest spread.
         */
        private long population;
        private int axis;   // 0 red, 1 green, 2 blue
        private int range;

        Box(int[] keys, int[] hist, int from, int to) {
            this.from = from;
            this.to = to;
            measure(keys, hist);
        }

        private void measure(int[] keys, int[] hist) {
            int[] min = {31, 31, 31};
            int[] max = {0, 0, 0};
            population = 0;
            for (int i = from; i < to; i++) {
                int k = keys[i];
                for (int a = 0; a < 3; a++) {
                    int v = component(k, a);
                    min[a] = Math.min(min[a], v);
                    max[a] = Math.max(max[a], v);
                }
                population += hist[k];
            }
            // range starts at -1, so the first channel is always taken. On a tie between channels,
            // the earlier one is kept.
            range = -1;
            for (int a = 0; a < 3; a++) {
                if (max[a] - min[a] > range) {
                    range = max[a] - min[a];
                    axis = a;
                }
            }
        }

        /** Split priority; 0 when the box can't be split. */
        long score() {
            // For example, 1000 pixels with range 10 score 11000, so boxes that are crowded and
            // widely spread are split first.
            return to - from < 2 ? 0 : population * (range + 1);
        }

        /** Splits at the population median along the widest axis; returns the upper half. */
        Box split(int[] keys, int[] hist) {
            final int a = axis;
            Integer[] sorted = new Integer[to - from];
            for (int i = from; i < to; i++) {
                sorted[i - from] = keys[i];
            }
            // Components are 0..31, so the subtraction in the comparator can't overflow.
            Arrays.sort(sorted, (x, y) -> component(x, a) - component(y, a));
            for (int i = from; i < to; i++) {
                keys[i] = sorted[i - from];
            }
            long half = population / 2;
            long running = 0;
            int cut = from + 1;
            // Stopping before the last entry leaves the upper box at least one bucket, and cut
            // starts at from + 1 so the lower box also keeps one. For example, populations 5, 2
            // and 9 give half 8; running reaches only 7, so cut lands after the second bucket.
            for (int i = from; i < to - 1; i++) {
                running += hist[keys[i]];
                cut = i + 1;
                if (running >= half) {
                    break;
                }
            }
            Box upper = new Box(keys, hist, cut, to);
            to = cut;
            // Re-measuring the shrunk lower half refreshes its population, axis and range.
            measure(keys, hist);
            return upper;
        }

        private static int component(int key, int a) {
            return a == 0 ? key >> 10 : a == 1 ? (key >> 5) & 31 : key & 31;
        }
    }
}
