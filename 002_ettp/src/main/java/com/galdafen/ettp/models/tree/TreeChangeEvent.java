/*
 * Describes one tree change: its kind (UPDATE, ADD or REMOVE), the nodes the caller offered, and
 * the nodes the operation actually affected, which can be fewer.
 */
package com.galdafen.ettp.models.tree;

public class TreeChangeEvent {
    public static final int UPDATE = 0;

    public static final int ADD = 1;

    public static final int REMOVE = 2;

    private int type;

    private TreeNode[] offeredElements;

    /**
     * For ADD with skipExisting, only newly attached nodes.
     */
    private TreeNode[] affectedElements;

    public TreeChangeEvent(int type, TreeNode[] offeredElements,
            TreeNode[] affectedElements) {
        this.type = type;
        this.offeredElements = offeredElements;
        this.affectedElements = affectedElements;
    }

    public TreeNode[] getAffectedElements() {
        return this.affectedElements;
    }

    public TreeNode[] getOfferedElements() {
        return this.offeredElements;
    }

    public int getType() {
        return this.type;
    }

}
