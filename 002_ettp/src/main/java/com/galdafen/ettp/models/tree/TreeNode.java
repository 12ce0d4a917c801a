/*
 * Generic serializable tree node holding one element, an ordered child list and a parent link.
 * Every mutation fires a TreeChangeEvent on the node, delivered to its own listeners and then
 * passed up the parent chain, so a listener on the root hears changes anywhere below. Listeners
 * are not serialized, so a restored tree starts without any.
 */
package com.galdafen.ettp.models.tree;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

public class TreeNode implements Serializable {

	private static final long serialVersionUID = 8312285229228957947L;

	private Object element;

    private TreeNode parent;
    
    private List children = new ArrayList();
    
    /**
     * Created on first addListener and reset to null when the last one leaves; transient, so null
     * after deserialization.
     */
    private transient Collection listeners;
    
    public void setElement(Object element) {
        this.element = element;
        fireUpdateElementsEvent(new TreeNode [] { this }, new TreeNode [] { this });
    }
    
    public Object getElement() {
        return this.element;
    }
    
    protected void setParent(TreeNode parent) {
        this.parent = parent;
    }
    
    public TreeNode getParent() {
        return this.parent;
    }
    
    /**
     * With skipExisting, a child whose element equals one already present is not added; its slot
     * in the caller's array is replaced by the existing node, so the caller sees which node holds
     * that element. The ADD event carries that adjusted array as offered and only the new nodes as
     * affected.
     */
    public void addChildren(TreeNode [] children, boolean skipExisting) {
        Collection addedChildren = new LinkedList();
        List existingElements = null;
        if (skipExisting) {
            existingElements = Arrays.asList(getElements());
        }
        for (int i = 0; i < children.length; i++) {
            TreeNode child = children[i];
            int idx;
            if (existingElements != null && (idx = existingElements.indexOf(child.getElement())) != -1) {
                children[i] = (TreeNode) this.children.get(idx);
            } else {
                child.setParent(this);
                this.children.add(child);
                child.setParent(this);
                addedChildren.add(child);
            }
        }
        fireAddEvent(children, (TreeNode[]) addedChildren.toArray(new TreeNode[addedChildren.size()]));
    }

    /**
     * Children not present are skipped; the REMOVE event lists all offered nodes but only those
     * actually removed as affected, which may be empty.
     */
    public void removeChildren(TreeNode[] children) {
        Collection removedChildren = new LinkedList();
        for (int i = 0; i < children.length; i++) {
            TreeNode child = children[i];
            if (this.children.contains(child)) {
                this.children.remove(child);
                child.setParent(null);
                removedChildren.add(child);
            }
        }
        fireRemoveEvent(children, (TreeNode[]) removedChildren.toArray(new TreeNode[removedChildren.size()]));
    }
    
    public TreeNode [] getChildren() {
        return (TreeNode [])this.children.toArray(new TreeNode[this.children.size()]);
    }
    
    /**
     * Returns the children's elements in child order; name and duplicate checks compare against
     * this.
     */
    public Object[] getElements() {
        Object[] elements = new Object[children.size()];
        Iterator i = children.iterator();
        for (int j = 0; j < elements.length; j++) {
            elements[j] = ((TreeNode) i.next()).getElement();
        }
        return elements;
    }
    
    public boolean hasChildren() {
        return children.size() > 0;
    }

    public String toString() {
        return element.toString();
    }

    public void addListener(ITreeListener l) {
        if (listeners == null) {
            listeners = new LinkedList();
        }
        listeners.add(l);
    }

    public void removeListener(ITreeListener l) {
        if (listeners != null) {
            listeners.remove(l);
            if (listeners.isEmpty()) {
                listeners = null;
            }
        }
    }

    /**
     * Notifies this node's listeners first, then recurses to the parent, so the event reaches
     * every ancestor up to the root.
     */
    protected void fireTreeChangeEvent(TreeChangeEvent event) {
        if (listeners != null) {
            for (Iterator i = listeners.iterator(); i.hasNext(); ) {
                ((ITreeListener) i.next()).treeChanged(event);
            }
        }
        if (parent != null) {
            parent.fireTreeChangeEvent(event);
        }
    }

    protected void fireUpdateElementsEvent(TreeNode [] offeredNodes, TreeNode [] affectedNodes) {
        fireTreeChangeEvent(new TreeChangeEvent(TreeChangeEvent.UPDATE, offeredNodes, affectedNodes));
    }
    
    protected void fireRemoveEvent(TreeNode [] offeredNodes, TreeNode [] affectedNodes) {
        fireTreeChangeEvent(new TreeChangeEvent(TreeChangeEvent.REMOVE, offeredNodes, affectedNodes));
    }

    protected void fireAddEvent(TreeNode [] offeredNodes, TreeNode [] affectedNodes) {
        fireTreeChangeEvent(new TreeChangeEvent(TreeChangeEvent.ADD, offeredNodes, affectedNodes));
    }

}
