/*
 * Holds expansion state for tree paths and lets listeners subscribe to expand and collapse
 * changes.
 */
package com.galdafen.ettp.widgets;

/**
 * Contains expansion state of tree nodes.
 */
public interface TreeStateModel {
    void addTreeStateListener (TreeStateListener listener);
    
    void removeTreeStateListener (TreeStateListener listener);
    
    boolean isExpanded (TreePath path);
    
    void expand (TreePath path);
    
    void collapse (TreePath path);
}
