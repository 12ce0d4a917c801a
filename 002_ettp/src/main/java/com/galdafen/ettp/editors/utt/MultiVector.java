package com.galdafen.ettp.editors.utt;

import java.lang.reflect.Array;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.ListIterator;

/**
 * This class represents a list that stores its elements in a tree of fixed size
 * pages. When the list is full, a new top level is added with the old tree as
 * its first child, so the capacity grows by the page size each time. When the
 * list shrinks enough, the top level is dropped again.
 */
public final class MultiVector extends AbstractList {

    /** List page size of it's node */
    private static final int pageSize = 256;

    /**
     * Returns a page and creates necessary pages if they are absent.
     *
     * @param pageNumber Page number
     * @return Page
     */
    private Object[] getPage(int pageNumber) {
        // np is the number of leaf pages the tree can address: 1 for a single level, 256 once
        // maxSize reaches 65536.
        int np = maxSize / pageSize;
        if (pageNumber < 0 || pageNumber >= np) {
            throw new IndexOutOfBoundsException();
        }
        Object[] node = elements;
        // Walking down the tree, one level per iteration
        while (np > 1) {
            // Each level divides the page range by 256. For example, with maxSize 256^3 and page
            // 300: np becomes 256, child 1, remainder 44; then np becomes 1, leaf 44.
            np /= pageSize;
            int index = pageNumber / np;
            // Inner and leaf pages are created lazily, so even a read can allocate pages.
            if (node[index] == null) { // Creating the absent node
                node[index] = new Object[pageSize];
            }
            node = (Object[]) node[index];
            pageNumber %= np;
        }
        return node;
    }

    /**
     * Incrementing current list elements list size.
     * This will create necessary levels.
     */
    private void incSize() {
        // When the tree is full, a new top level is added with the old tree as its first child
        if (size == maxSize) {
            // The old root becomes child 0 of a new root, so existing elements keep their indexes.
            // For example, 256 elements stay in leaf 0 while maxSize becomes 65536.
            Object[] page = new Object[pageSize];
            page[0] = elements;
            elements = page;
            // Updating the page number
            maxSize *= pageSize;
        }
        // Growth happens before the increment, so index size - 1 is always addressable.
        size ++; 
    }

    /**
     * Decrementing list size and decreasing number of levels in it's structure.
     */
    private void decSize() {
        // When only the first child of the top level is in use, the top level is dropped
        if (size == maxSize/pageSize && maxSize > pageSize) {
            // Drops the top level when the live elements fit in child 0, which already holds them.
            // For example, size 256 with maxSize 65536 returns to a single page of 256.
            elements = (Object[]) elements[0];
            // Updating the page number
            maxSize /= pageSize;
        }
        // The shrink check runs before the decrement, so it compares the size still in use.
        size --;
    }


    /** List size in the beginning */
    private int size = 0; // And no page
    /** It's maximal size */
    private int maxSize = pageSize;
    /** List elements page */
    private Object[] elements = new Object[pageSize];

    /**
     * Returns the list size. Runs in constant time.
     *
     * @return List size
     */
    public int size() {
        return size;
    }

    /**
     * Clears the list
     */
    public void clear() {
        // Discards every page and returns to a single-level tree of one page.
        size = 0;
        maxSize = pageSize;
        elements = new Object[pageSize];
    }

    /**
     * Returns all the list elements in the array.
     *
     * @return Array of elements
     */
    public Object[] toArray() {
        // Exactly sized, so the null marker in toArray(Object[]) is never written here.
        return toArray(new Object[size]);
    }

    /**
     * Returns an element by it;s index
     *
     * @param index Index in the multivector
     * @return Object, located by the specified index
     */
    public Object get(int index) {
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException();
        }
        // The leaf page is index / 256 and the slot is index % 256; index 300 is page 1, slot 44.
        return getPage(index / pageSize)[index % pageSize];
    }

    /**
     * Removes an element at specified index.
     *
     * @param index Element index
     * @return Removed element
     */
    public Object remove(int index) {
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException();
        }
        // Captured before the shift overwrites it.
        Object res = get(index);
        // Shifts the tail left one element at a time, so removal costs O(size - index).
        for (int i = index; i < size - 1; i ++) {
            // Shaking
            set(i, get(i+1));
        }
        // Size shrinks only after the shift, so set on positions up to size - 2 stays within the
        // range check.
        decSize();
        return res;
    }

    /**
     * Adds an element to the specified index
     *
     * @param index Index where the element is to be inserted
     * @param object Object to be inserted
     */
    public void add(int index, Object object) {
        // index == size is allowed and appends.
        if ((index < 0) || (index > size)) {
            throw new IndexOutOfBoundsException();
        }
        // Grows first, so set on the new last index passes the range check.
        incSize();
        // Copies from the end backwards, so no element is overwritten before it has been moved.
        for (int i = size - 1; i > index; i --) {
            // Shaking right
            set(i, get(i - 1));
        }
        set(index, object); // Setting the new element
    }

    /**
     * Returns an iterator over the list
     *
     * @return Iterator
     */
    public Iterator iterator() {
        return new MultiVectorIterator();
    }

    /**
     * Returns an list iterator over the
     *
     * @return List iterator
     */
    public ListIterator listIterator() {
        return new MultiVectorIterator();
    }

    /**
     * Returns a list iterator
     *
     * @param index Iterator index
     * @return List iterator over the element with the specified index
     */
    public ListIterator listIterator(int index) {
        return new MultiVectorIterator(index);
    }

    /**
     * Replaces an element of the list
     *
     * @param index Index
     * @param object Element to be stored
     * @return Element, previously stored in the list at the specified index
     */
    public Object set(int index, Object object) {
        if ((index < 0) || (index >= size)) {
            throw new IndexOutOfBoundsException();
        }
        // The get call also performs the range check and returns the previous value.
        Object res = get(index);

        getPage(index / pageSize)[index % pageSize] = object;
        return res;
    }

    public Object[] toArray(Object[] a) {
        // A too-short array is replaced with a new one of the same component type, as the
        // Collection contract requires.
        if (a.length < size) {
            a = (Object[]) Array.newInstance(a.getClass().getComponentType(), size);
        }
        // Whole pages are copied in one step and the partial last page separately. For example,
        // size 600 copies pages 0 and 1 (512), then 88 from page 2.
        for (int i = 0; i < size / pageSize; i ++) {
            System.arraycopy(getPage(i), 0, a, i * pageSize, pageSize);
        }
        if (size % pageSize != 0) {
            System.arraycopy(getPage(size / pageSize), 0, a, (size / pageSize) * pageSize, size % pageSize);
        }
        // A null marks the end of the elements when the caller's array is longer.
        if (a.length > size) {
            a[size] = null;
        }
        return a;
    }

    /**
     * This class is an iterator on top of the list
     *
     * @see ListIterator
     * @see MultiVector
     */
    private class MultiVectorIterator implements ListIterator {

        /** Iterator location */
        protected int index;
        /** Element that allows removing */
        protected int lastIndex;

        /**
         * Creates a Multivector iterator
         */
        MultiVectorIterator() {
            this.index = 0;
            this.lastIndex = -1;
        }

        /**
         * Creates a multivector iterator and locates it to the specified index.
         *
         * @param index Index
         */
        MultiVectorIterator(int index) {
            // The start index is not checked here; an out-of-range value surfaces on the first
            // get.
            this.index = index;
            this.lastIndex = -1;
        }

        /**
         * Returns an index of the next element.
         *
         * @return Index of the next element.
         */
        public int nextIndex() {
            return index;
        }

        /**
         * Returns an index of the previous element.
         *
         * @return Index of the previous element.
         */
        public int previousIndex() {
            return index-1;
        }

        /**
         * Removes a current element from previous call
         */
        public void remove() {
            MultiVector.this.remove(lastIndex);
            // After next the cursor moves back onto the element that shifted into its place.
            if (lastIndex < index) {
                index--;
            }
            lastIndex = -1;
        }

        /**
         * Returns an indicator of the container state.
         *
         * @return <code>true</code> if next element exists
         */
        public boolean hasNext() {
            return index < size;
        }

        /**
         * Returns an indicator of the container state
         *
         * @return <code>true</code> if previous element exists
         */
        public boolean hasPrevious() {
            return index > 0;
        }

        /**
         * Iterating to the next element.
         *
         * @return Next element object
         * @see #hasNext()
         */
        public Object next() {
            // lastIndex records the element returned so remove and set act on it. Past the end,
            // get throws IndexOutOfBoundsException.
            lastIndex = index++;
            return MultiVector.this.get(lastIndex);
        }

        /**
         * Iterating to the previous element.
         *
         * @return Previous element object
         * @see #hasPrevious
         */
        public Object previous() {
            // The cursor moves back first, so lastIndex is the element being returned.
            lastIndex = --index;
            return MultiVector.this.get(lastIndex);
        }

        /**
         * Inserts the new element object into the container at the iterator position.
         *
         * @param object Object to be added
         */
        public void add(Object object) {
            // Inserts at the cursor and steps past it, so next returns the element that followed.
            MultiVector.this.add(index ++, object);
            lastIndex = -1;
        }

        /**
         * Sets an object on a previous index of the container.
         *
         * @param object Object to be inserted
         */
        public void set(Object object) {
            // After add or remove, lastIndex is -1 and the list rejects it with
            // IndexOutOfBoundsException.
            MultiVector.this.set(lastIndex, object);
        }
    }
}
