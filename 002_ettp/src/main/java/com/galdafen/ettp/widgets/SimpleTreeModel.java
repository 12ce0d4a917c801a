/*
 * Supplies a tree of strings whose children are the parent's text with the child index appended,
 * and whose parent is the text minus its last character. getChildAt, getParent and
 * getChildrenCount all read only the string itself, with no stored structure.
 */
package com.galdafen.ettp.widgets;

/**
 * This is the simple implementation of {@link TreeModel}
 * interface.
 */
public class SimpleTreeModel implements TreeModel {
    /**
     * @see com.galdafen.ettp.widgets.TreeModel#getRoot()
     */
    public Object getRoot () {
        return "";
    }
    
    /**
     * @see com.galdafen.ettp.widgets.TreeModel#getParent(java.lang.Object)
     */
    public Object getParent (Object node) {
        // Non-string nodes are rejected, and a string of length 0 has no parent.
        if (node instanceof String) {
            String string = (String) node;
            int length = string.length ();
            if (length == 0) {
                return null;
            } else {
                return string.substring (0, length - 1);
            }
        } else {
            throw new IllegalArgumentException ("Node must be string");
        }
    }
    
    /**
     * @see com.galdafen.ettp.widgets.TreeModel#getChildrenCount(java.lang.Object)
     */
    public int getChildrenCount (Object node) {
        if (node instanceof String) {
            String string = (String) node;
            int length = string.length ();
            // Strings shorter than seven characters have ten children; longer strings are leaves.
            if (length < 7) {
                return 10;
            } else {
                return 0;
            }
        } else {
            throw new IllegalArgumentException ("Node must be string");
        }
    }
    
    /**
     * @see com.galdafen.ettp.widgets.TreeModel#getChildAt(java.lang.Object, int)
     */
    public Object getChildAt (Object parent, int index) {
        // Child 3 of "12" is "123".
        return (String) parent + index;
    }
}
