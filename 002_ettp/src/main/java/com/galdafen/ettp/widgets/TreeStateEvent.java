/*
 * Names the model whose expansion changed as the event source, and carries the TreePath that
 * changed, which must not be null.
 */
package com.galdafen.ettp.widgets;

import java.util.EventObject;

/**
 * Represents a change in the tree state.
 */
public class TreeStateEvent extends EventObject {
    private static final long serialVersionUID = 6993150216438333261L;

    /**
     * Holds the TreePath given to the constructor, though getNode returns it as Object.
     */
    private Object node;

    public TreeStateEvent (Object source, TreePath node) {
        super (source);
        if (node == null) {
            throw new IllegalArgumentException ("node is null");
        }
        this.node = node;
    }
    
    public Object getNode () {
        return node;
    }
}
