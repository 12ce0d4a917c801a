package com.galdafen.ettp.widgets;

/**
 * Represents a hierarchical data model. Objects which represent 
 * nodes in the tree are of the <code>Object</code> type, 
 * and are interpreted by the tree model. 
 */
public interface TreeModel  {
    /**
     * Returns root node of the tree.
     */
    public Object getRoot ();
    
    /**
     * Returns parent node of a specified node. Must return 
     * <code>null</code> if the given node is the root one.
     */
    public Object getParent (Object node);
    
    /**
     * Returns number of child nodes of a specified node. 
     */
    public int getChildrenCount (Object node);
    
    /**
     * Returns a specified child node of a specified parent node.
     * 
     * @param index zero-based index of the child node.
     * @return returned value must be non-null.
     */
    public Object getChildAt (Object parent, int index);
}
