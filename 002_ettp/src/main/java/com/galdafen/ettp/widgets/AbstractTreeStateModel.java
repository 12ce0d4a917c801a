/*
 * Keeps the expansion listeners for a tree state model and gives subclasses pathExpanded and
 * pathCollapsed. Each builds one event from this model and the path and delivers it to each
 * registered listener in registration order. A concrete model changes its own state and then calls
 * the matching method.
 */
package com.galdafen.ettp.widgets;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public abstract class AbstractTreeStateModel implements TreeStateModel {
    /**
     * Duplicates are allowed: a listener added twice is notified twice, and each remove call drops
     * one occurrence.
     */
    private List treeStateListeners = new LinkedList ();
    
    public void addTreeStateListener (TreeStateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException ("listener is null");
        }
        treeStateListeners.add (listener);
    }
    
    public void removeTreeStateListener (TreeStateListener listener) {
        if (listener == null) {
            throw new IllegalArgumentException ("listener is null");
        }
        treeStateListeners.remove (listener);
    }
    
    /**
     * Returns a new array, so changing it does not change the registered list.
     */
    public TreeStateListener [] getTreeStateListeners () {
        return (TreeStateListener []) treeStateListeners.toArray (
            new TreeStateListener [treeStateListeners.size ()]
        );
    }
    
    protected void pathExpanded (TreePath path) {
        TreeStateEvent event = new TreeStateEvent (this, path);
        Iterator i = treeStateListeners.iterator ();
        while (i.hasNext ()) {
            TreeStateListener listener = (TreeStateListener) i.next ();
            listener.nodeExpanded (event);
        }
    }
    
    protected void pathCollapsed (TreePath path) {
        TreeStateEvent event = new TreeStateEvent (this, path);
        Iterator i = treeStateListeners.iterator ();
        while (i.hasNext ()) {
            TreeStateListener listener = (TreeStateListener) i.next ();
            listener.nodeCollapsed (event);
        }
    }
}
