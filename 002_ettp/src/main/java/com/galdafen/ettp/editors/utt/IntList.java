package com.galdafen.ettp.editors.utt;

import java.util.ArrayList;
import java.util.List;

/**
 * A simple list of integers.
 *
 */
public class IntList {

    /** An internal list of memory blocks */
    private List blocks = new ArrayList();
    /** A logical size of the list. */
    private int size = 0;


    /**
     * Returns a value at the specified index.
     *
     * @param index Integer value index
     * @return Integer value at the specified index.
     */
    public int get(int index) {
        // Values live in blocks of 256 ints; index 600 is read from block 2, slot 88 (600 / 256
        // and 600 % 256).
        if (index < 0) throw new IndexOutOfBoundsException("index < 0");
        if (index >= size) throw new IndexOutOfBoundsException("index >= size");

        // Now I have to find values
        return ((int[])  blocks.get(index/256))[index%256];
    }

    /**
     * Appends a new integer value to the list. New value index will be equal to
     * the list raw size.
     *
     * @param value New integer value
     */
    public synchronized void append(int value) {
        // An offset of 0 means the last block is full, or no block exists yet, so a new block is
        // added. For example, size 256 opens block 1. Blocks are only ever added, never released.
        int offset = size%256;

        // I have to get the position of the element
        if (offset > 0) {
            // I have reserved page
            ((int[]) blocks.get(size/256))[offset] = value; // Setting correct value
            // The slot was reserved when its block was created, so only the size moves.
            size ++; // New size
        } else {
            // Creating the new page
            int[] block = new int[256];
            // Setting value
            block[0] = value;
            // The block is ready
            blocks.add(block);
            // Incrementing size
            size ++;
        }
    }

    /**
     * Returns the list size
     *
     * @return List size in integer elements.
     */
    public int size() {
        return size;
    }
}
