/*
 * Keeps elements keyed by integer position in a tree sorted in descending numeric order, so each
 * lookup finds the nearest position at or below a given one. The bulk getters return their results
 * in ascending order.
 */
package com.galdafen.ettp.player;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.SortedMap;
import java.util.TreeMap;

public class PositionMap {
    private TreeMap positionToElement = new TreeMap(Collections.reverseOrder());

    /**
     * A repeated position replaces the element stored there before.
     */
    public void putElement(int position, Object element) {
        positionToElement.put(new Integer(position), element);
    }

    public Object [] getElements() {
        Collection values = positionToElement.values();
        int valueCount = values.size();
        Object [] result = new Object[valueCount];
        Iterator i = values.iterator();
        while (i.hasNext()) {
            // Values arrive largest position first, so filling from the end yields ascending
            // order: positions 10, 7, 3 come out as 3, 7, 10.
            valueCount--;
            result[valueCount] = i.next();
        }
        return result;
    }

    public int [] getPositions() {
        Collection positions = positionToElement.keySet();
        int positionCount = positions.size();
        int [] result = new int[positionCount];
        Iterator i = positions.iterator();
        while (i.hasNext()) {
            positionCount--;
            result[positionCount] = ((Integer)i.next()).intValue();
        }
        return result;
    }

    public Object getElement(int position) {
        Object result = null;
        // Under the reversed order the tail holds the keys at or below position, largest first.
        // With keys 3, 7, 10 and position 8 this gives the element at 7; a position below 3 gives
        // null.
        SortedMap tailMap = positionToElement.tailMap(new Integer(position));
        if (!tailMap.isEmpty()) {
            result = tailMap.values().iterator().next();
        }
        return result;
    }

    public int getPreviousElementLine(int line) {
        SortedMap tail = positionToElement.tailMap(new Integer(line));
        if (tail.size() < 2) {
            return -1;
        }
        Iterator i = tail.keySet().iterator();
        i.next();
        return ((Integer)i.next()).intValue();
    }

    public int getNextElementLine(int line) {
        SortedMap head = positionToElement.headMap(new Integer(line));
        if (head.isEmpty()) {
            return -1;
        }
        return ((Integer)head.lastKey()).intValue();
    }
}
