package com.galdafen.ettp.editors.utt;

import java.util.Arrays;

/**
 * This class is a simple line cache. cache can be easily dropped in order to
 * decrease the meory needs.
 *
 */
public class LineCache {

    /** The number of lines in cache */
    private int size;
    /** Line numbers */
    private int[] indexes;
    /** Lines */
    private String[] lines;

    /**
     * Creates the new Line Cache
     *
     * @param size Line cache size
     */
    public LineCache(int size) {
        // A size below 1 is rejected because index % size would then divide by zero.
        if (size < 1) throw new IllegalArgumentException("size < 1");

        // Saving size
        this.size = size;
        // One slot per cache position; each slot holds a single line.
        indexes = new int[this.size];
        lines = new String[this.size];

        // Setting initial values
        Arrays.fill(indexes, -1);
        Arrays.fill(lines, null);
    }

    /**
     * Puts a line to the cache at the specified position
     *
     * @param line New line
     * @param index Line index
     */
    public synchronized void setLine(String line, int index) {
        // Calculating the position in the cache
        int i = index%size; // The rule
        // Updating arrays
        indexes[i] = index;
        // The cache is direct-mapped: in a cache of 100, lines 5 and 105 share slot 5, so storing
        // one evicts the other. A negative index gives a negative remainder and throws
        // ArrayIndexOutOfBoundsException.
        lines[i] = line;
    }

    /**
     * Returns a line with the specified index.
     *
     * @param index Line index
     * @return Line with the specified index
     */
    public synchronized String getLine(int index) {
        // Getting the position in the cache
        int i = index%size; // The same rule

        // The stored index tells a hit apart from another line in the same slot. Slots start at
        // -1, so an empty slot never matches a non-negative index. A null result means a miss, or
        // that null was stored.
        if (indexes[i] == index) {
            // We found necessary index
            return lines[i];
        } else {
            // We have not found the line in the cache
            return null;
        }
    }
}
