package com.galdafen.ettp.widgets;

/**
 * Identifies particular position in the tree structure.
 * This is immutable class, many objects of which can point 
 * to the same target.
 * <p>
 * Tree path is this path from the root of the tree to the
 * particular node. It is based on nodes position within
 * children of its parents.
 */
public class TreePath {
    /**
     * Path to the root of the tree.
     */ 
    public static final TreePath ROOT = new TreePath ();
    
    /**
     * zero-based indexes of nodes on the path to the root.
     * empty array for the root.
     */
    private int [] positions;

    /**
     * Creates root tree path (path with depth of 0).
     */
    public TreePath () {
        positions = new int [0];
    }
    
    /**
     * Creates tree path from an array of positions. Depth of 
     * the result is equal to positions.length.
     */
    public TreePath (int [] positions) {
        if (positions == null) {
            throw new IllegalArgumentException ("positions is null");
        }
        int l = positions.length;
        for (int i = 0; i < l; i++) {
            if (positions [i] < 0) {
                throw new IllegalArgumentException ("positions [" + i + "] is negative");
            }
        }
        // Copies the array, so later changes by the caller cannot alter this immutable path.
        this.positions = new int [l];
        System.arraycopy (positions, 0, this.positions, 0, l);
    }
    
    /**
     * Creates tree path from tree path and position at the next
     * level. Depth of the result is parentPath.getDepth () + 1.
     */
    public TreePath (TreePath parentPath, int childPosition) {
        if (parentPath == null) {
            throw new IllegalArgumentException ("parentPath is null");
        }
        if (childPosition < 0) {
            throw new IllegalArgumentException ("childPosition is null");
        }
        int l = parentPath.positions.length;
        positions = new int [l + 1];
        System.arraycopy (parentPath.positions, 0, positions, 0, l);
        positions [l] = childPosition;
    }
    
    /**
     * Creates tree path from the first depth elements of the array 
     * of positions. Result depth = depth.
     */
    private TreePath (int [] positions, int depth) {
        if (positions == null) {
            throw new IllegalArgumentException ("positions is null");
        }
        if (depth < 0) {
            throw new IllegalArgumentException ("depth < 0");
        }
        if (depth > positions.length) {
            throw new IllegalArgumentException ("depth > positions.length");
        }
        this.positions = new int [depth];
        System.arraycopy (positions, 0, this.positions, 0, depth);
    }

    /**
     * Tells if tree path represents the root of the tree.
     */
    public boolean isRoot () {
        return getDepth () == 0;
    }
    
    /**
     * Returns depth of the path. Depth of 
     * the root node is 0. For the node at the upper level 
     * depth is 1.
     */
    public int getDepth () {
        return positions.length;
    }
    
    /**
     * Returns zero-based position of a node at a specified level. 
     * Specified level must be not less then 0 and less then 
     * tree path depth.
     */
    public int getPositionAtLevel (int level) {
        if (level < 0) {
            throw new IllegalArgumentException ("level is negative");
        }
        if (level >= getDepth ()) {
            throw new IllegalArgumentException ("level >= depth");
        }
        return positions [level];
    }

    /**
     * Returns tree path pointing to a parent node at a 
     * specified depth. Specified depth must not be greater than
     * current tree path depth and must not be negative. 
     * Depth of the result equals to depth.
     */
    public TreePath getParentPath (int depth) {
        if (depth < 0) {
            throw new IllegalArgumentException ("depth < 0");
        }
        if (depth > getDepth ()) {
            throw new IllegalArgumentException ("depth > getDepth ()");
        }
        return new TreePath (positions, depth);
    }

    /**
     * Zero means not computed yet.
     */
    private int hashCode = 0;
    
    public int hashCode () {
        if (hashCode == 0) {
            for (int i = 0; i < getDepth (); i++) {
                // Example: 1.4 gives 1 * 17 + 4 = 21.
                hashCode = hashCode * 17 + getPositionAtLevel (i);
            }
            // A computed value of 0, as for the root, is stored as 1, so it is not recomputed on
            // every call.
            if (hashCode == 0) {
                hashCode = 1;
            }
        }
        return hashCode;
    }
    
    /**
     * Element-wise comparison, consistent with hashCode. Paths are used as keys in maps and sets.
     */
    public boolean equals (Object object) {
        if (object instanceof TreePath) {
            TreePath treePath = (TreePath) object;
            int d = getDepth ();
            if (d != treePath.getDepth ()) {
                return false;
            }
            for (int i = 0; i < d; i++) {
                if (getPositionAtLevel (i) != treePath.getPositionAtLevel (i)) {
                    return false;
                }
            }
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Positions are joined with dots, for example 1.4.2.
     */
    public String toString () {
        StringBuffer sb = new StringBuffer ();
        int d = getDepth ();
        for (int i = 0; i < d; i++) {
            if (i > 0) {
                sb.append ('.');
            }
            sb.append (getPositionAtLevel (i));
        }
        return sb.toString ();
    }
}
